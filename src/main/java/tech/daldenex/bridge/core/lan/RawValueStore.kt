package tech.daldenex.bridge.core.lan

// Хранилище одного строкового значения.
interface RawValueStore {
    /**
     * Null means there is no stored value to read.
     */
    fun read(): String?
    // false = сохранение не прошло.
    fun write(value: String): Boolean
}

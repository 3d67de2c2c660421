package tech.daldenex.bridge.core.updates

/**
 * Канал обновлений.
 *
 * [wire] — строковое имя канала; [Companion.of] находит канал по нему
 * или возвращает null, если такого нет.
 */
enum class Channel(val wire: String) {
    STABLE("stable"),
    BETA("beta");

    companion object {
        /**
         * Exact, case-sensitive match: "Stable" or " beta" give null.
         */
        fun of(wire: String): Channel? = entries.firstOrNull { it.wire == wire }
    }
}

package tech.daldenex.bridge.core.updates

/** Для какой архитектуры собран файл обновления. */
enum class Arch(
    val wire: String,
) {
    UNIVERSAL("universal"),
    ;

    companion object {
        fun of(wire: String): Arch? = entries.firstOrNull { it.wire == wire }
    }
}

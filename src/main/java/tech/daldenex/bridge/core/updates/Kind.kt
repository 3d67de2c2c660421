/*
 * Maps a manifest's wire string to one of three app kinds, or null.
 */
package tech.daldenex.bridge.core.updates

/** Какое приложение описывает манифест. */
enum class Kind(
    val wire: String,
) {
    TEACHER("teacher"),
    STUDENT("student"),
    ANDROID("android"),
    ;

    companion object {
        fun of(wire: String): Kind? = entries.firstOrNull { it.wire == wire }
    }
}

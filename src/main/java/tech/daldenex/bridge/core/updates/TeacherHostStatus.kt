package tech.daldenex.bridge.core.updates

/**
 * What the update-source line on the screen should say — a function of the
 * pinned address and the last automatically found one, not something carried
 * around by the UI.
 */
object TeacherHostStatus {
    fun line(pinned: String?, found: String?): String = when {
        // Both addresses are shown only when they differ; a found address equal to the pin adds
        // nothing.
        pinned != null && found != null && found != pinned ->
            "pinned: $pinned; found automatically: $found"
        pinned != null -> "pinned: $pinned"
        found != null -> "found automatically: $found"
        else -> "no teacher address yet"
    }
}

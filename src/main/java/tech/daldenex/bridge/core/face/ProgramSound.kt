package tech.daldenex.bridge.core.face

/**
 * The protocol's sounds: {beep, ошибка/error, радость/joy, бум/boom,
 * сирена/alarm}. Beep is the fallback.
 */
internal enum class ProgramSound {
    /**
     * of() accepts each sound's Russian or English name in any letter case.
     */
    BEEP, ERROR, JOY, BOOM, ALARM;

    companion object {
        /** Any other sound degrades to BEEP — never to silence. */
        fun of(kind: String): ProgramSound = when (kind.lowercase()) {
            "сирена", "alarm" -> ALARM
            "бум", "boom" -> BOOM
            "радость", "joy" -> JOY
            "ошибка", "error" -> ERROR
            else -> BEEP
        }
    }
}

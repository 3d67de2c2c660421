package tech.daldenex.bridge.core.motion

/** Dirección lógica. Los alias (UP/FWD, DOWN/BACK) se normalizan acá; lo desconocido es STOP. */
enum class MotionDirection {
    FORWARD, BACKWARD, LEFT, RIGHT, STOP;

    /** Giros: el trim de balance no se aplica a ellos. */
    val isTurn: Boolean get() = this == LEFT || this == RIGHT

    companion object {
        /**
         * Matching trims and ignores case, so " fwd " gives FORWARD. Null, blank or unknown
         * strings give STOP.
         */
        fun parse(s: String?): MotionDirection = when (s?.trim()?.uppercase()) {
            "FORWARD", "UP", "FWD" -> FORWARD
            "BACKWARD", "DOWN", "BACK" -> BACKWARD
            "LEFT" -> LEFT
            "RIGHT" -> RIGHT
            else -> STOP
        }
    }
}

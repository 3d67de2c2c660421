package tech.daldenex.bridge.core.motion

enum class MotionSource {
    PROGRAM,
    UI_BUTTON,
    IDE_PAD,
    VOICE,
    ADMIN_RAW,
    EMERGENCY;

    /** True for the sources that drive the motors continuously. */
    val isContinuous: Boolean
        get() = this == PROGRAM || this == UI_BUTTON

    /**
     * The lowercase enum name, used as the source label in trace entries.
     */
    val tag: String
        get() = name.lowercase()
}

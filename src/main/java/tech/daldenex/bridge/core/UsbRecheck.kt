package tech.daldenex.bridge.core

/** What a recheck of the attached board asks the connect controller to do. */
enum class UsbRecheck {
    /** Nothing to do. */
    NOTHING,

    /** Open the board. */
    OPEN,

    /** Ask for permission. */
    ASK,
}

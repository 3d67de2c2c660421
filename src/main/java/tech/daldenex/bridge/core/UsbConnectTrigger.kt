package tech.daldenex.bridge.core

/** What started this connect attempt. */
enum class UsbConnectTrigger {
    /** The system handed the device over as the default handler for the board. */
    SYSTEM_HANDOFF,
    /** A board was attached. */
    ATTACH_BROADCAST,
    /** The service started and found a board that was already there. */
    SERVICE_START,
    /** The user opened the screen. */
    SCREEN_OPENED,
    /** The user pressed CONNECT themselves. */
    USER_CONNECT,
}

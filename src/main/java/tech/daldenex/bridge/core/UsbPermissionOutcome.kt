package tech.daldenex.bridge.core

/** What an answered USB permission request means for the connect in hand. */
enum class UsbPermissionOutcome {
    /** The answer is for the requested board and it has permission: open. */
    OPEN,

    /** The answer is for the requested board and it has no permission. */
    REFUSED,

    /** The answer names a device that is not the one requested. */
    STALE,
}

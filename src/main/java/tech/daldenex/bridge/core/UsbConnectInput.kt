package tech.daldenex.bridge.core

/**
 * Probes describing one connect attempt. Each names an outcome the connect path already has in
 * hand, so building one is a field copy, not a fresh scan or framework call.
 */
data class UsbConnectInput(
    val trigger: UsbConnectTrigger,
    /** Vendor id of the device to open. */
    val vendorId: Int,
    /** `UsbManager.hasPermission(device)`. */
    val hasPermission: Boolean,

    /** The device the event names is the board we are opening. */
    val eventIsBoard: Boolean = true,

    /** The system permission prompt is up right now but nobody has answered it. */
    val systemPromptPending: Boolean = false,

    /** A second connection is open alongside the one to [vendorId]. */
    val otherLinkConnected: Boolean = false,

    /** A program or the monitor is running. */
    val runLive: Boolean = false,
)

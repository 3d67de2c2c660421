package tech.daldenex.bridge.core

/** How [UsbReplaceGate.awaitRunEnd] ends. */
sealed interface UsbReplaceOutcome {
    /** Replace the pending device's link; false when the slot did not free up inside the timeout. */
    data class Replace(val slotFreed: Boolean) : UsbReplaceOutcome

    /** The replace is no longer pending for this device; touch nothing. */
    data object Cancelled : UsbReplaceOutcome
}

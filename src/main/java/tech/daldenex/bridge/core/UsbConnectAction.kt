/*
 * Results of UsbBoardPickup.onConnect; Await is true only when a new system-prompt wait began,
 * asking the caller to schedule a recheck.
 */
package tech.daldenex.bridge.core

sealed interface UsbConnectAction {
    data object Open : UsbConnectAction
    data object StopRunThenOpen : UsbConnectAction
    data object Ask : UsbConnectAction
    data object Ignore : UsbConnectAction
    data class Await(val scheduleRecheck: Boolean) : UsbConnectAction
}

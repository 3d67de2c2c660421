package tech.daldenex.bridge.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/**
 * Forwards USB attach/detach broadcasts to the running [BridgeService]
 * via a service-targeted action.
 */
class UsbAttachReceiver(
    // When set, events are handed here instead of being forwarded to
    // BridgeService.
    private val onEvent: ((action: String, device: UsbDevice?) -> Unit)? = null,
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // Only attach and detach go further; every other action is ignored.
        if (action != UsbManager.ACTION_USB_DEVICE_ATTACHED &&
            action != UsbManager.ACTION_USB_DEVICE_DETACHED
        ) return
        // Device may be null and is passed on as is.
        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        // With a callback set, nothing is forwarded to BridgeService.
        if (onEvent != null) {
            onEvent.invoke(action, device)
            return
        }
        // Maps the system action onto the service's own action name.
        val forwarded = if (action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            "tech.daldenex.bridge.action.USB_ATTACHED"
        } else {
            "tech.daldenex.bridge.action.USB_DETACHED"
        }
        forwardToService(context, forwarded, device)
    }

    companion object {
        /** Starts [BridgeService] with [serviceAction], attaching [device] when present; shared with [UsbAttachActivity]. */
        fun forwardToService(context: Context, serviceAction: String, device: UsbDevice?) {
            val forward = Intent(context, BridgeService::class.java).apply {
                action = serviceAction
                // With no device the intent carries no EXTRA_DEVICE, so the service sees it as
                // absent.
                if (device != null) putExtra(UsbManager.EXTRA_DEVICE, device)
            }
            BridgeServiceStarter.startFromBackground(context, forward)
        }
    }
}

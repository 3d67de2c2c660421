package tech.daldenex.bridge.android

import android.app.Activity
import android.hardware.usb.UsbManager
import android.os.Bundle

/**
 * A transparent trampoline for `USB_DEVICE_ATTACHED`: forwards the
 * device reference to [BridgeService] as a USB handoff and finishes
 * immediately — no UI.
 */
class UsbAttachActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any other launch intent just finishes without forwarding.
        if (intent?.action == "android.hardware.usb.action.USB_DEVICE_ATTACHED") {
            // Sends the handoff action, not USB_ATTACHED; a null device is forwarded without the
            // extra.
            UsbAttachReceiver.forwardToService(
                this,
                "tech.daldenex.bridge.action.USB_HANDOFF",
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE),
            )
        }
        // Runs in every case so this activity never stays on screen.
        finish()
    }
}

package tech.daldenex.bridge

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import java.io.PipedInputStream
import java.io.PipedOutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers
import tech.daldenex.stubs.BoardStandIn

/**
 * Android's side of the USB port, for the start command and the tests: it plugs a device in
 * and out, answers the permission prompt, and puts the board stand-in behind the connection
 * that the app opens.
 */
object UsbBoard {
    @Volatile var board: BoardStandIn? = null
        private set
    @Volatile var device: UsbDevice? = null
        private set
    @Volatile internal var asked: Pair<UsbDevice, PendingIntent>? = null

    private val app get() = RuntimeEnvironment.getApplication()
    private val usb get() = app.getSystemService(Context.USB_SERVICE) as UsbManager

    /** A CP2102N (10C4:EA60) with one bulk interface, or another vendor's device. */
    fun device(name: String = "/dev/bus/usb/001/002", vendorId: Int = 0x10C4, productId: Int = 0xEA60): UsbDevice {
        val iface = UsbInterface(0, 0, "data", 0xFF, 0, 0).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        }
        val config = UsbConfiguration(1, "serial", 0x80, 50).apply { setInterfaces(arrayOf(iface)) }
        return UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Test", "USB serial", "1.0", arrayOf(config), "0001",
            false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "0001"
        })
    }

    /** The cable goes in: the device appears and the attach broadcast goes out. */
    fun plug(device: UsbDevice = device(), permission: Boolean = false) {
        this.device = device
        shadowOf(usb).addOrUpdateUsbDevice(device, permission)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** The person answers the permission prompt; allowing also hands the device to the app. */
    fun answer(allow: Boolean) {
        val device = this.device ?: return
        if (allow) shadowOf(usb).addOrUpdateUsbDevice(device, true)
        val request = asked
        asked = null
        if (request != null) {
            request.second.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, request.first).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow))
        } else if (allow) {
            app.startActivity(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setClassName(app, "tech.daldenex.bridge.android.UsbAttachActivity")
                .putExtra(UsbManager.EXTRA_DEVICE, device).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    fun unplug() {
        val device = this.device ?: return
        this.device = null
        shadowOf(usb).removeUsbDevice(device)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        board?.close()
        board = null
    }

    /** The app opened [device]: the board stand-in answers on that connection. */
    internal fun opened(device: UsbDevice, connection: UsbDeviceConnection) {
        if (device.vendorId != 0x10C4) return
        val shadow = shadowOf(connection)
        val standIn = BoardStandIn({ bytes ->
            shadow.writeIncomingData(bytes)
            // A pipe wakes its reader only on flush.
            val request = ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(shadow, "dataListener"), "this$0")
            ReflectionHelpers.getField<PipedOutputStream>(request, "incomingDataPipedOutputStream").flush()
        })
        board?.close()
        board = standIn
        Thread({
            // The connection's pipe exists once the app has claimed the interface.
            var input: PipedInputStream? = null
            while (board === standIn) {
                input = input ?: ReflectionHelpers.getField<PipedInputStream?>(shadow, "outgoingDataPipedInputStream")
                val n = input?.available() ?: 0
                if (n > 0) standIn.receive(ByteArray(n).also { input!!.read(it) }) else Thread.sleep(2)
            }
        }, "usb-board-pump").apply { isDaemon = true }.start()
    }

    fun reset() {
        board?.close()
        board = null
        device = null
        asked = null
    }
}

/** UsbManager's shadow with the system's part of a permission request and the board behind an open. */
@Implements(UsbManager::class)
class ShadowBoardUsbManager : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection =
        super.openDevice(device).also { UsbBoard.opened(device, it) }

    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        UsbBoard.asked = device to pi
    }
}

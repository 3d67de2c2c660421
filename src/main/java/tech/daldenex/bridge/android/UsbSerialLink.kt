package tech.daldenex.bridge.android

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.Cp21xxSerialDriver
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager
import java.io.IOException
import java.util.Locale
import kotlin.collections.ArrayDeque
import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.LinkChangeListeners
import tech.daldenex.bridge.core.NoOpBridgeLog
import tech.daldenex.bridge.core.SerialLink
import tech.daldenex.bridge.core.UsbPermissionAnswer

/**
 * [SerialLink] over a USB serial device (usb-serial-for-android): a CP2102N, an ESP32-S3,
 * an STM32 VCP, or any standard CDC-ACM class device.
 *
 * Lifecycle is `find → permit → open → close`, each a separate step.
 *
 * Reading is asynchronous and the polling [readAvailable] is served from an internal buffer,
 * because that is the [SerialLink] contract. Bytes flow: the usb-serial library's reader thread →
 * the [SerialInputOutputManager.Listener] → [inbox] → whoever calls [readAvailable].
 *
 * Any I/O failure drops [isConnected] and fires the [onLinkChange] callbacks.
 */
class UsbSerialLink private constructor(
    private val port: UsbSerialPort,
    private val connection: UsbDeviceConnection,
    override val name: String,
    private val log: BridgeLog,
    val vidPid: String,
) : SerialLink {

    /**
     * Starts true because an instance only exists after open and configure have succeeded. It is
     * volatile because the reader thread and callers on other threads both read and change it.
     */
    @Volatile override var isConnected: Boolean = true
        private set

    @Volatile private var closed = false

    private val lock = Any()

    /** Bytes the reader thread has received and [readAvailable] has not yet handed out. */
    private val inbox = ArrayDeque<Byte>()

    private var ioManager: SerialInputOutputManager? = null

    private val listeners = LinkChangeListeners("UsbSerialLink[$name]", log)

    /** Start the async reader. Done after a successful open, before anything reads. */
    private fun startReader() {
        val listener = object : SerialInputOutputManager.Listener {
            override fun onNewData(data: ByteArray) {
                // Runs on the library's reader thread. It takes the same lock as readAvailable, so
                // a chunk is never seen half-appended.
                synchronized(lock) { for (b in data) inbox.addLast(b) }
            }

            override fun onRunError(e: Exception) {
                log.error("UsbSerialLink[$name]: SerialInputOutputManager error", e)
                setConnected(false)
            }
        }
        val mgr = SerialInputOutputManager(port, listener)
        mgr.readTimeout = READER_TIMEOUT_MS
        mgr.writeTimeout = WRITE_TIMEOUT_MS
        ioManager = mgr
        mgr.start()
    }

    /**
     * maxBytes must be zero or more. Bytes come out oldest first. With 10 queued and maxBytes 64,
     * the result has 10 bytes; with an empty inbox it is an empty array.
     */
    override fun readAvailable(maxBytes: Int): ByteArray {
        synchronized(lock) {
            val n = minOf(maxBytes, inbox.size)
            val out = ByteArray(n)
            for (i in 0 until n) out[i] = inbox.removeFirst()
            return out
        }
    }

    override fun write(data: ByteArray): Int {
        // After close, writes report 0 bytes and never touch the port.
        if (closed) return 0
        return try {
            port.write(data, WRITE_TIMEOUT_MS)
            // Success reports the whole buffer as written; a failure reports 0 and drops the link.
            data.size
        } catch (e: IOException) {
            log.error("UsbSerialLink[$name]: write failed", e)
            setConnected(false)
            0
        }
    }

    override fun close() {
        // A second close, or notifyDetached after close, does nothing.
        if (closed) return
        closed = true
        // The reader is stopped before the port and connection it reads from are closed.
        ioManager?.stop()
        try {
            port.close()
        } catch (e: IOException) {
            log.warn("UsbSerialLink[$name]: port.close() failed: ${e.message}")
        }
        // The device connection is closed separately from the port.
        try {
            connection.close()
        } catch (_: Exception) {
            // ignored
        }
        // This fires the listeners with false, unless an earlier I/O error already did.
        setConnected(false)
    }

    override fun onLinkChange(callback: (Boolean) -> Unit): AutoCloseable = listeners.add(callback)

    /** The USB device went away (cable yank, OS detach). Same outcome as [close] from our side. */
    fun notifyDetached() {
        close()
    }

    private fun setConnected(value: Boolean) {
        // The flag is flipped under the lock, but listeners are called after it is released. Only
        // a real transition dispatches, so repeated I/O errors, or close() after an error, notify
        // just once.
        val changed = synchronized(lock) {
            if (isConnected == value) false else {
                isConnected = value
                true
            }
        }
        if (changed) listeners.dispatch(value)
    }

    companion object {
        /** Espressif vendor ID (ESP32-S3). */
        const val VID_ESPRESSIF = 0x303a

        /** Silicon Labs vendor ID (CP2102N). */
        const val VID_SILABS = 0x10C4

        /** STMicroelectronics vendor ID (STM32). */
        const val VID_ST = 0x0483

        /**
         * Open + configure the device behind [driver] at 115200 8N1. Returns null when permission is
         * missing, the device can't be opened, the driver has no ports, or open/configure failed —
         * after logging why.
         */
        fun open(
            context: Context,
            usbManager: UsbManager,
            driver: UsbSerialDriver,
            log: BridgeLog = NoOpBridgeLog,
        ): UsbSerialLink? {
            val device = driver.device
            if (!usbManager.hasPermission(device)) {
                // Permission is asked for through requestPermission, not here.
                log.warn("UsbSerialLink.open: no USB permission for ${describe(device)}")
                return null
            }

            val connection = usbManager.openDevice(device)
            if (connection == null) {
                log.error("UsbSerialLink.open: UsbManager.openDevice() returned null for ${describe(device)}")
                return null
            }

            // Only the first port is used, even on drivers that expose several.
            val port = driver.ports.firstOrNull()
            if (port == null) {
                connection.close()
                log.error("UsbSerialLink.open: driver for ${describe(device)} exposes no ports")
                return null
            }

            return try {
                // The port must be opened on the connection before setParameters can configure it.
                port.open(connection)
                port.setParameters(BAUD_RATE, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
                UsbSerialLink(port, connection, "usb:${describe(device)}", log, vidPidOf(device))
                    .also { link ->
                        link.startReader()
                        log.info("UsbSerialLink.open: opened ${link.name} at $BAUD_RATE 8N1")
                    }
            } catch (e: IOException) {
                log.error("UsbSerialLink.open: failed to open/configure port for ${describe(device)}", e)
                // On failure both the port and the connection are released, so a null return
                // leaves nothing open.
                try { port.close() } catch (_: IOException) {}
                connection.close()
                null
            }
        }

        /**
         * Scan for a supported device. Tries the explicit probe table first, then the upstream default
         * prober, then a CDC-ACM class match. Returns null when nothing matches.
         */
        fun findDevice(usbManager: UsbManager, log: BridgeLog = NoOpBridgeLog): UsbSerialDriver? {
            val table = buildProbeTable()
            val prober = UsbSerialProber(table)
            val devices = usbManager.deviceList.values
            log.debug("UsbSerialLink.findDevice: ${devices.size} USB device(s) present")
            val defaultProber = UsbSerialProber.getDefaultProber()
            // Devices are the outer loop, so the first device in deviceList order that matches any
            // of the three tiers wins. A later device never gets a chance even if it would match
            // an earlier tier.
            for (device in devices) {
                // 1. Explicit CP2102N (CP210x) by VID:PID.
                prober.probeDevice(device)?.let {
                    log.info("UsbSerialLink.findDevice: matched ${describe(device)} via probe table")
                    return it
                }
                // 2. usb-serial-for-android's own built-in table.
                defaultProber.probeDevice(device)?.let {
                    log.info("UsbSerialLink.findDevice: matched ${describe(device)} via the library's default prober (${it.javaClass.simpleName})")
                    return it
                }
                // 3. Generic CDC-ACM class fallback.
                if (CdcAcmSerialDriver.probe(device)) {
                    log.info("UsbSerialLink.findDevice: matched ${describe(device)} via CDC-ACM class probe")
                    return CdcAcmSerialDriver(device)
                }
            }
            log.warn("UsbSerialLink.findDevice: no supported device found among ${devices.size}")
            // Only reached when nothing matched. Every present device is dumped with its interface
            // classes.
            for (device in devices) log.warn("  unmatched: ${describeVerbose(device)}")
            return null
        }

        /**
         * Like [describe] but also dumps the device's interface classes — useful for
         * diagnostics when a USB device is present but `findDevice` can't match it.
         */
        fun describeVerbose(device: UsbDevice): String {
            val sb = StringBuilder()
            sb.append(describe(device))
            sb.append(" interfaces=")
            for (i in 0 until device.interfaceCount) {
                val iface = device.getInterface(i)
                if (i > 0) sb.append(",")
                sb.append("[cls=${iface.interfaceClass}/sub=${iface.interfaceSubclass}/proto=${iface.interfaceProtocol}]")
            }
            return sb.toString()
        }

        /**
         * Ask the user for permission to reach [device].
         *
         * Returns the registered receiver, so its caller can unregister it with [cancelPermissionRequest],
         * or null when permission is already held and [onAnswered] has run.
         */
        fun requestPermission(
            context: Context,
            device: UsbDevice,
            log: BridgeLog = NoOpBridgeLog,
            onAnswered: () -> Unit,
        ): BroadcastReceiver? {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            if (usbManager.hasPermission(device)) {
                log.debug("UsbSerialLink.requestPermission: already granted for ${describe(device)}")
                // When permission is already held, onAnswered runs synchronously on the calling
                // thread and no receiver is registered.
                onAnswered()
                return null
            }
            // The answer is matched against this device and no other.
            val requestedName = device.deviceName

            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    if (intent.action != ACTION_USB_PERMISSION) return
                    val answeredName = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)?.deviceName

                    // An answer for another device leaves this receiver registered and keeps
                    // waiting.
                    if (!UsbPermissionAnswer.isFor(requestedName, answeredName)) {
                        log.info(
                            "UsbSerialLink.requestPermission: answer for $answeredName, asked for $requestedName — skipped",
                        )
                        return
                    }
                    // The receiver unregisters on the first matching answer, so onAnswered runs at
                    // most once per request.
                    cancelPermissionRequest(ctx, this, log)
                    log.info(
                        "UsbSerialLink.requestPermission: answered for $requestedName " +
                            "(extra=${intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)})",
                    )
                    // The grant flag is only logged, not acted on.
                    onAnswered()
                }
            }

            val filter = IntentFilter(ACTION_USB_PERMISSION)
            if (Build.VERSION.SDK_INT >= 33) {
                // On API 33+ the receiver must declare whether it is exported; here it only takes
                // broadcasts from this app.
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(receiver, filter)
            }

            // Request code 0 with FLAG_UPDATE_CURRENT means every request reuses one
            // PendingIntent. On API 31+ it must be mutable so the system can add the device and
            // grant extras.
            val pi = PendingIntent.getBroadcast(
                context, 0, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                // The broadcast carries the device, so this needs no extras of its own.
                PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0,
            )
            usbManager.requestPermission(device, pi)
            return receiver
        }

        /** Release a request that will not be answered this run, so nothing leaks. */
        fun cancelPermissionRequest(context: Context, receiver: BroadcastReceiver, log: BridgeLog = NoOpBridgeLog) {
            try {
                // Unregistering twice throws IllegalArgumentException, which is swallowed. That
                // makes this safe to call after the receiver has already removed itself.
                context.unregisterReceiver(receiver)
            } catch (e: IllegalArgumentException) {
                // Already unregistered — nothing left to do.
                log.debug("UsbSerialLink.cancelPermissionRequest: already unregistered (${e.message})")
            }
        }

        private fun buildProbeTable(): ProbeTable = ProbeTable().apply {
            // Only Silicon Labs VID with CP210X_PID is matched here; other CP210x product IDs fall
            // through to the later tiers.
            addProduct(VID_SILABS, CP210X_PID, Cp21xxSerialDriver::class.java)
            // CDC-ACM devices are matched by the CDC-class fallback in findDevice().
        }

        /** The device's vendor and product IDs as lowercase hex, `vvvv:pppp`. */
        fun vidPidOf(device: UsbDevice): String = String.format(Locale.ROOT, "%04x:%04x", device.vendorId, device.productId)

        fun describe(device: UsbDevice): String {
            // The label depends on the vendor ID alone, so any Silicon Labs device shows as
            // CP2102N.
            val vendor = when (device.vendorId) {
                VID_SILABS -> "CP2102N"
                VID_ST -> "STM32"
                VID_ESPRESSIF -> "ESP32-S3"
                else -> "unknown"
            }
            // Uppercase, zero-padded hex, for example "CP2102N(10C4:EA60)". vidPidOf gives
            // lowercase "10c4:ea60" for the same device.
            return "$vendor(${device.vendorId.toString(16).uppercase().padStart(4, '0')}:" +
                "${device.productId.toString(16).uppercase().padStart(4, '0')})"
        }

        private const val ACTION_USB_PERMISSION = "tech.daldenex.bridge.action.USB_PERMISSION"
        private const val BAUD_RATE = 115200
        /**
         * The reader's read timeout. On each read, the reader waits up to this long for data.
         */
        private const val READER_TIMEOUT_MS = 250
        private const val WRITE_TIMEOUT_MS = 500

        private const val CP210X_PID = 0xEA60
    }
}

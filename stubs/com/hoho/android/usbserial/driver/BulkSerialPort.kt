// Stand-in for the usb-serial-for-android library (not served by a registry). See README.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import java.io.IOException
import java.nio.ByteBuffer

/**
 * A port on the first interface of [device] that has a bulk IN and a bulk OUT endpoint. Writes
 * are bulk transfers; reads are one-byte [UsbRequest]s, each completed when a byte has arrived.
 * Drivers add their line settings in [configure].
 */
abstract class BulkSerialPort(private val device: UsbDevice) : UsbSerialPort {
    protected var connection: UsbDeviceConnection? = null
    protected lateinit var dataInterface: UsbInterface
    private lateinit var outEndpoint: UsbEndpoint
    private var request: UsbRequest? = null

    override fun open(connection: UsbDeviceConnection) {
        if (this.connection != null) throw IOException("already open")
        val found = (0 until device.interfaceCount).map(device::getInterface).firstNotNullOfOrNull { iface ->
            val eps = (0 until iface.endpointCount).map(iface::getEndpoint).filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            val inEp = eps.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
            val outEp = eps.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
            if (inEp != null && outEp != null) Triple(iface, inEp, outEp) else null
        } ?: throw IOException("no bulk interface on ${device.deviceName}")
        dataInterface = found.first
        outEndpoint = found.third
        if (!connection.claimInterface(dataInterface, true)) throw IOException("cannot claim the data interface")
        this.connection = connection
        request = UsbRequest().apply {
            if (!initialize(connection, found.second)) throw IOException("cannot set up the IN request")
        }
    }

    override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) =
        configure(connection ?: throw IOException("not open"), baudRate, dataBits, stopBits, parity)

    protected abstract fun configure(connection: UsbDeviceConnection, baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    override fun write(src: ByteArray, timeout: Int) {
        val c = connection ?: throw IOException("not open")
        var offset = 0
        while (offset < src.size) {
            val n = c.bulkTransfer(outEndpoint, src, offset, src.size - offset, timeout)
            if (n <= 0) throw IOException("write failed after $offset of ${src.size} bytes")
            offset += n
        }
    }

    override fun read(dest: ByteArray, timeout: Int): Int {
        val c = connection ?: throw IOException("not open")
        val r = request ?: throw IOException("not open")
        val buffer = ByteBuffer.allocate(1)
        if (!r.queue(buffer)) throw IOException("the USB read failed")
        if (c.requestWait(timeout.toLong()) !== r) return 0
        dest[0] = buffer.get(0)
        return buffer.position()
    }

    override fun close() {
        val c = connection ?: return
        connection = null
        request?.close()
        request = null
        c.releaseInterface(dataInterface)
    }
}

// Stand-in for the usb-serial-for-android library (not served by a registry). See README.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import java.io.IOException

/** A Silicon Labs CP210x bridge: vendor requests enable the interface and set the line. */
class Cp21xxSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(Port())

    private inner class Port : BulkSerialPort(device) {
        override fun configure(connection: UsbDeviceConnection, baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            val index = dataInterface.id
            val baud = byteArrayOf(baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte())
            // The low bits follow the same rule: anything but STOPBITS_1 is sent as 2 stop bits.
            // So 1.5 stop bits (STOPBITS_1_5) come out as 2 here, while the library sends the
            // CP210x code for 1.5.
            val lineCtl = (dataBits shl 8) or (parity shl 4) or (if (stopBits == UsbSerialPort.STOPBITS_1) 0 else 2)
            val ok = connection.controlTransfer(REQUEST_TYPE, IFC_ENABLE, 1, index, null, 0, TIMEOUT_MS) >= 0 &&
                connection.controlTransfer(REQUEST_TYPE, SET_BAUDRATE, 0, index, baud, baud.size, TIMEOUT_MS) >= 0 &&
                connection.controlTransfer(REQUEST_TYPE, SET_LINE_CTL, lineCtl, index, null, 0, TIMEOUT_MS) >= 0
            if (!ok) throw IOException("CP210x configuration refused")
        }
    }

    private companion object {
        const val REQUEST_TYPE = 0x41
        const val IFC_ENABLE = 0x00
        const val SET_LINE_CTL = 0x03
        const val SET_BAUDRATE = 0x1E
        const val TIMEOUT_MS = 500
    }
}

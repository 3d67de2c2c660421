// Stand-in for the usb-serial-for-android library (not served by a registry). See README.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import java.io.IOException

/** A CDC-ACM class device: line coding and control lines through class requests. */
class CdcAcmSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(Port())

    private inner class Port : BulkSerialPort(device) {
        override fun configure(connection: UsbDeviceConnection, baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            // Any stop-bits value other than STOPBITS_1 is sent as the CDC code for 2 stop bits.
            // So the library's STOPBITS_1_5 becomes 2 stop bits in this stub, while the library
            // sends the CDC code for 1.5 stop bits.
            val stop = if (stopBits == UsbSerialPort.STOPBITS_1) 0 else 2
            val coding = byteArrayOf(
                baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
                stop.toByte(), parity.toByte(), dataBits.toByte(),
            )
            val control = controlInterface()
            if (connection.controlTransfer(REQUEST_TYPE, SET_LINE_CODING, 0, control, coding, coding.size, TIMEOUT_MS) < 0) {
                throw IOException("SET_LINE_CODING refused")
            }
            connection.controlTransfer(REQUEST_TYPE, SET_CONTROL_LINE_STATE, DTR_RTS, control, null, 0, TIMEOUT_MS)
        }

        private fun controlInterface(): Int = (0 until device.interfaceCount).map(device::getInterface)
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }?.id ?: dataInterface.id
    }

    companion object {
        private const val REQUEST_TYPE = 0x21
        private const val SET_LINE_CODING = 0x20
        private const val SET_CONTROL_LINE_STATE = 0x22
        private const val DTR_RTS = 0x3
        private const val TIMEOUT_MS = 500

        /** A device with a CDC communication or data interface. */
        fun probe(device: UsbDevice): Boolean = (0 until device.interfaceCount).any {
            val cls = device.getInterface(it).interfaceClass
            cls == UsbConstants.USB_CLASS_COMM || cls == UsbConstants.USB_CLASS_CDC_DATA
        }
    }
}

// Stand-in for the usb-serial-for-android library (not served by a registry). See README.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import java.io.IOException

/** One serial port of a [UsbSerialDriver]. */
interface UsbSerialPort {
    @Throws(IOException::class)
    fun open(connection: UsbDeviceConnection)

    @Throws(IOException::class)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    @Throws(IOException::class)
    fun write(src: ByteArray, timeout: Int)

    /** Reads what has arrived into [dest]; returns the byte count. */
    @Throws(IOException::class)
    fun read(dest: ByteArray, timeout: Int): Int

    @Throws(IOException::class)
    fun close()

    companion object {
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}

// Stand-in for the usb-serial-for-android library (not served by a registry). See README.
package com.hoho.android.usbserial.util

import com.hoho.android.usbserial.driver.UsbSerialPort
import java.io.IOException

/** Reads [port] on its own thread and hands what arrives to [listener]. */
class SerialInputOutputManager(
    private val port: UsbSerialPort,
    private val listener: Listener,
) {
    interface Listener {
        fun onNewData(data: ByteArray)
        fun onRunError(e: Exception)
    }

    var readTimeout = 0
    var writeTimeout = 0

    @Volatile private var running = false
    private var thread: Thread? = null

    fun start() {
        if (running) return
        running = true
        thread = Thread({ run() }, "SerialInputOutputManager").apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        thread?.interrupt()
    }

    private fun run() {
        val buffer = ByteArray(4096)
        try {
            while (running) {
                val n = port.read(buffer, readTimeout)
                if (n > 0) listener.onNewData(buffer.copyOf(n))
            }
        } catch (e: IOException) {
            if (running) listener.onRunError(e)
        } finally {
            running = false
        }
    }
}

package tech.daldenex.bridge.android

import tech.daldenex.bridge.core.SerialLink
import tech.daldenex.bridge.core.motion.MotionBridge

/**
 * Program channel over the serial link: reads come from [SerialLink],
 * writes go line by line to [MotionBridge.programWrite].
 */
class ProgramLink(
    private val serial: SerialLink,
    private val motion: MotionBridge,
) {
    /** Returns up to [maxBytes] bytes currently available on the link. */
    fun readAvailable(maxBytes: Int): ByteArray = serial.readAvailable(maxBytes)

    /** Same as [readAvailable]. */
    fun read(maxBytes: Int): ByteArray = serial.readAvailable(maxBytes)

    /**
     * Splits [data] into ASCII lines and sends every non-blank, trimmed line
     * to the board. Returns the number of bytes consumed (always `data.size`).
     */
    fun write(data: ByteArray): Int {
        val text = data.toString(Charsets.US_ASCII)
        for (line in text.split('\n')) {
            // Trimming also drops a trailing '\r', so CRLF and LF input send the same lines.
            if (line.trim().isNotEmpty()) motion.programWrite(line.trim())
        }
        // Blank lines count as consumed though nothing is sent.
        return data.size
    }

    /** Renews the program session on the board. */
    fun renew(): Boolean = motion.programRenew()

    /** Stops the robot, then closes the serial link. */
    fun close() {
        // Closing sits in finally so the link closes even if the stop throws; that exception still
        // reaches the caller.
        try { motion.emergencyStop() } finally { serial.close() }
    }

    fun onLinkChange(cb: (connected: Boolean) -> Unit) = serial.onLinkChange(cb)

    val isConnected: Boolean get() = serial.isConnected
}

/*
 * Splits a byte stream into newline-ended UTF-8 lines across feed calls, keeping an unfinished
 * line in pending until a later call brings its newline.
 */
package tech.daldenex.bridge.core

import java.io.ByteArrayOutputStream

class NdjsonReader {

    companion object {
        const val MAX_LINE_BYTES = 256 * 1024

        private const val NEWLINE: Byte = 0x0A
        private const val CARRIAGE_RETURN: Byte = 0x0D
    }

    private var pending = ByteArrayOutputStream()
    /**
     * Once set, bytes are ignored until the next newline, which clears it and counts one dropped
     * line.
     */
    private var overflowing = false
    private var droppedCount = 0L

    val overflowCount: Long get() = droppedCount

    /**
     * Only the first len bytes are read, so len must not exceed bytes.size.
     */
    fun feed(bytes: ByteArray, len: Int): List<String> {
        val complete = mutableListOf<String>()
        for (i in 0 until len) {
            val b = bytes[i]
            if (b == NEWLINE) {
                if (overflowing) {
                    overflowing = false
                    droppedCount += 1
                    pending.reset()
                } else {
                    val raw = pending.toByteArray()
                    pending.reset()
                    // Drops one trailing carriage return so CRLF and LF lines match. An empty line
                    // or a lone CR produces nothing.
                    val end = if (raw.isNotEmpty() && raw[raw.size - 1] == CARRIAGE_RETURN) raw.size - 1 else raw.size
                    if (end > 0) complete.add(String(raw, 0, end, Charsets.UTF_8))
                }
            } else if (!overflowing) {
                if (pending.size() >= MAX_LINE_BYTES) {
                    overflowing = true
                    pending.reset()
                } else {
                    pending.write(b.toInt())
                }
            }
        }
        return complete
    }
}

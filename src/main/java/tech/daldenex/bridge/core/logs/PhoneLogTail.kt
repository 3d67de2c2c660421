package tech.daldenex.bridge.core.logs

import java.security.MessageDigest

/**
 * The shared data model for the «Логи телефона» (phone logs) tab: the tail policy
 * (512 KiB cap, cut to a whole-line boundary), the 96 KiB chunk count, and the lowercase-hex
 * SHA-256 of the shipped bytes.
 */
object PhoneLogTail {

    /** Hard cap on one log ship. */
    const val MAX_TAIL_BYTES = 512 * 1024

    /** Target payload bytes per `phone.getLogs` chunk. */
    const val CHUNK_BYTES = 96 * 1024

    /** The total chunk count for a tail of [size] bytes — always at least 1 (an empty log
     * still ships one empty chunk). */
    fun chunkCount(size: Int): Int = maxOf(1, (size + CHUNK_BYTES - 1) / CHUNK_BYTES)

    private const val NEWLINE = '\n'.code.toByte()

    /**
     * The last [maxBytes] bytes of [text] as UTF-8, starting at a whole-line boundary when
     * the cut fell mid-line: a trivially valid opening tail, never a garbled first line.
     */
    fun tail(text: String, maxBytes: Int): ByteArray {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // Index of the first kept byte: 10 bytes with maxBytes 4 give start 6.
        val start = bytes.size - maxBytes
        if (start <= 0) return bytes // the whole text already fits
        // The byte before the cut is a newline, so the cut already sits on a line start and
        // exactly maxBytes bytes are kept.
        if (bytes[start - 1] == NEWLINE) return bytes.copyOfRange(start, bytes.size)
        // Mid-line cut: drop up to and including the first newline after the cut.
        val firstNewline = (start until bytes.size).firstOrNull { bytes[it] == NEWLINE }
        // With no newline after the cut, the window is one partial line and the result is empty. A
        // 0x0A byte never occurs inside a UTF-8 multi-byte sequence.
        val offset = if (firstNewline == null) bytes.size else firstNewline + 1
        return bytes.copyOfRange(offset.coerceAtMost(bytes.size), bytes.size)
    }

    /** Lowercase-hex SHA-256 of [bytes]. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
}

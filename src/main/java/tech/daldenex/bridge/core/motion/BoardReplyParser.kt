package tech.daldenex.bridge.core.motion

/**
 * Reassembles `#D`/`#P` board replies that may arrive split across chunks.
 * A reply ends at `;` or a newline; its first four integers are passed to
 * [onOdometry] (`#D`) or [onPortsPresent] (`#P`).
 */
class BoardReplyParser(
    private val onOdometry: (IntArray) -> Unit,
    private val onPortsPresent: (IntArray) -> Unit,
) {
    private val buf = StringBuilder()

    /** Appends [chunk] and emits every complete reply found in the buffer. */
    fun feed(chunk: String?) {
        if (chunk == null) return
        buf.append(chunk)
        while (true) {
            val start = buf.indexOf("#")
            if (start < 0) {
                buf.setLength(0) // no '#' in the buffer — discard
                break
            }
            if (start > 0) buf.delete(0, start)
            if (buf.length < 2) break // reply type not received yet
            val kind = buf[1]        // reply type
            val semi = buf.indexOf(";")
            val nl = buf.indexOf("\n")
            // The earlier of ';' and newline ends the reply; -1 only when neither is buffered.
            val end = when { semi < 0 -> nl; nl < 0 -> semi; else -> minOf(semi, nl) }
            if (end < 0) {
                // Caps memory when no terminator arrives; the partial reply is lost.
                if (buf.length > MAX_BUFFER) buf.setLength(0) // unterminated and too long — discard
                break
            }
            if (end < 2) {
                buf.delete(0, end + 1) // terminator right after '#' — no body
                continue
            }
            val body = buf.substring(2, end) // after "#D"/"#P"
            buf.delete(0, end + 1)
            // A reply with fewer than four integers, or one outside Int range, is already removed
            // from the buffer and is dropped.
            val nums = parseFourInts(body) ?: continue
            // Other reply types are consumed without a callback.
            when (kind) {
                'D' -> onOdometry(nums)
                'P' -> onPortsPresent(nums)
            }
        }
    }

    fun reset() { buf.setLength(0) }

    companion object {
        // Extracts the first four integers, whatever the separators between them.
        private val NUM = Regex("-?\\d+")

        fun parseFourInts(body: String): IntArray? {
            // A body of "10,-3,7,0,9" gives [10, -3, 7, 0]; numbers after the fourth are ignored.
            val nums = NUM.findAll(body).take(4).map { it.value.toIntOrNull() }.toList()
            if (nums.size < 4 || nums.any { it == null }) return null
            return IntArray(4) { nums[it]!! }
        }

        private const val MAX_BUFFER = 256
    }
}

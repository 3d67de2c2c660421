package tech.daldenex.bridge.core

import java.util.concurrent.atomic.AtomicLong
import tech.daldenex.bridge.core.motion.MotionBridge
import tech.daldenex.bridge.core.motion.ProgramFrames

private const val MAX_PENDING_CHARS = 256

class ProgramLink(
    private val serial: SerialLink,
    private val motion: MotionBridge,
) {
    // Stop epoch current at construction; refreshed whenever a forwarded line drives a motor.
    private val ownEpoch = AtomicLong(motion.stopEpoch())

    // Line-accumulates the serviced programs' console input so motion is only ever judged
    // on whole lines.
    private val pending = StringBuilder()

    fun readAvailable(maxBytes: Int): ByteArray = serial.readAvailable(maxBytes)

    /**
     * Same behavior as readAvailable.
     */
    fun read(maxBytes: Int): ByteArray = serial.readAvailable(maxBytes)

    fun write(chunk: ByteArray): Int {
        val text =
            synchronized(pending) {
                pending.append(chunk.toString(Charsets.US_ASCII))
                // Only text up to the last newline or semicolon is processed now. For example,
                // "a;b\nc" takes "a;b\n" and keeps "c" for the next write.
                val end = maxOf(pending.lastIndexOf("\n"), pending.lastIndexOf(";")) + 1
                val taken = pending.substring(0, end)
                pending.delete(0, end)
                // A remainder longer than 256 chars is discarded.
                if (pending.length > MAX_PENDING_CHARS) pending.setLength(0) // drop an unterminated runaway remainder
                taken
            }
        // Each line goes through the motion gate. A forwarded line with a motor-driving
        // frame refreshes ownership; a refused line containing a `step` frame marks the
        // chunk as rejected.
        val lines = text.split('\n')
        var stepFound = false
        for (line in lines) {
            // The epoch is read before the write, so ownership records the epoch in effect when
            // the line was forwarded.
            val epoch = motion.stopEpoch()
            val forwarded = motion.programWrite(line)
            if (forwarded && ProgramFrames.split(line).any(::isMotionFrame)) ownEpoch.set(epoch)
            if (!forwarded && ProgramFrames.split(line).any { ProgramFrames.route(it) == ProgramFrames.Route.STEP }
            ) {
                stepFound = true
            }
        }
        // All-or-nothing per notification: reject the whole chunk if any line's step is
        // refused; the other lines of the chunk have still been passed to the gate above.
        return if (stepFound) 0 else chunk.size
    }

    fun renew(): Boolean = motion.programRenew()

    fun close() {
        try {
            // Unwinds the stop for the last owned epoch. The serial link is closed even if this
            // throws.
            motion.unwindStop(ownEpoch.get())
        } finally {
            serial.close()
        }
    }

    fun onLinkChange(callback: (Boolean) -> Unit): AutoCloseable = serial.onLinkChange(callback)

    val isConnected: Boolean get() = serial.isConnected

    private fun isMotionFrame(f: String): Boolean =
        when (ProgramFrames.route(f)) {
            ProgramFrames.Route.MOTION, ProgramFrames.Route.STEP -> true
            else -> false
        }
}

/*
 * Keeps two bounded, timestamped in-memory logs: motion decisions from the MotionLog event
 * callback, and raw motor lines. tracing wraps a MotionSink so that frames and lines passing
 * through it are also appended to the motor log. motion and motors return tail snapshots together
 * with running counts. The rings and counters are touched only under one lock, while timestamps
 * come from the injected clock outside it.
 */
package tech.daldenex.bridge.core.motion

class MotionTrace(
    private val clock: () -> Long,
    private val motionCapacity: Int = MOTION_CAPACITY,
    private val motorCapacity: Int = MOTOR_CAPACITY,
) : MotionLog {
    data class Decision(
        val tMs: Long,
        val source: String,
        val event: String,
        val intentDir: String,
        val speedPct: Int,
        val left: Int,
        val right: Int,
        val raw: String,
        val owner: String,
        val ttlMs: Long,
        val accepted: Boolean,
        val reason: String,
        val boardMode: String,
    )

    data class MotorLine(val tMs: Long, val raw: String, val source: String)

    /**
     * seq is the number of entries ever appended and dropped is how many were evicted, so the
     * newest entry is always number seq.
     */
    class Window<T>(val entries: List<T>, val seq: Long, val dropped: Long)

    private var motionSeq = 0L
    private var motorSeq = 0L
    private val motionRing = ArrayDeque<Decision>()
    private val motorRing = ArrayDeque<MotorLine>()
    private val lock = Any()

    override fun event(
        source: String,
        event: String,
        intentDir: String,
        speedPct: Int,
        left: Int,
        right: Int,
        raw: String,
        owner: String,
        ttlMs: Long,
        accepted: Boolean,
        reason: String,
        boardMode: String,
    ) {
        // The clock is read before taking the lock, so concurrent callers can land in the ring
        // slightly out of timestamp order.
        val entry =
            Decision(
                clock(),
                source,
                event,
                intentDir,
                speedPct,
                left,
                right,
                raw,
                owner,
                ttlMs,
                accepted,
                reason,
                boardMode,
            )
        synchronized(lock) {
            motionSeq++
            motionRing.addLast(entry)
            // The oldest entry is evicted first: with capacity 200, the 201st event removes the
            // first one, leaving 200 entries and motionSeq at 201.
            while (motionRing.size > motionCapacity) motionRing.removeFirst()
        }
    }

    fun motorLine(raw: String, source: String) {
        val line = MotorLine(clock(), raw, source)
        synchronized(lock) {
            motorSeq++
            motorRing.addLast(line)
            while (motorRing.size > motorCapacity) motorRing.removeFirst()
        }
    }

    fun motion(limit: Int? = null): Window<Decision> =
        synchronized(lock) {
            // After 250 events at capacity 200, dropped is 50, and a limit never changes it.
            Window(tail(motionRing, limit), motionSeq, motionSeq - motionRing.size)
        }

    fun motors(limit: Int? = null): Window<MotorLine> =
        synchronized(lock) {
            Window(tail(motorRing, limit), motorSeq, motorSeq - motorRing.size)
        }

    private fun <T> tail(ring: ArrayDeque<T>, limit: Int?): List<T> {
        // A null limit takes the whole ring, a negative one gives nothing, and limit 5 on 3
        // entries returns all 3.
        val n = (limit ?: ring.size).coerceIn(0, ring.size)
        if (n == 0) return emptyList()
        // The deque is copied under the lock, so the returned sublist is not a view of the live
        // ring.
        return ring.toList().subList(ring.size - n, ring.size)
    }

    fun tracing(sink: MotionSink): MotionSink =
        object : MotionSink {
            override fun send(frame: MotorFrame, src: MotionSource) {
                // The line is logged before delegating, so it is recorded even if the wrapped send
                // throws.
                motorLine(frame.raw, src.tag)
                sink.send(frame, src)
            }

            override fun send(frame: MotorFrame, src: MotionSource, epoch: Long) {
                motorLine(frame.raw, src.tag)
                sink.send(frame, src, epoch)
            }

            override fun sendRaw(line: String, src: MotionSource) {
                motorLine(line, src.tag)
                sink.sendRaw(line, src)
            }

            override fun sendRaw(line: String, src: MotionSource, epoch: Long) {
                motorLine(line, src.tag)
                sink.sendRaw(line, src, epoch)
            }

            override fun mode() = sink.mode()

            override fun stopEpoch() = sink.stopEpoch()

            // This delegates to sink.stopAndBump, not send, so the wrapped sink's own stop logic
            // and epoch apply and STOP is logged once.
            override fun stopAndBump(): Long {
                motorLine(MotorFrame.STOP.raw, MotionSource.EMERGENCY.tag)
                return sink.stopAndBump()
            }

            override fun stopAgain(epoch: Long): Boolean {
                // Unlike sends, these stop paths log only after the sink reports that it acted:
                // true here, non-null in stopUnlessNewer.
                val done = sink.stopAgain(epoch)
                if (done) motorLine(MotorFrame.STOP.raw, MotionSource.EMERGENCY.tag)
                return done
            }

            override fun stopUnlessNewer(ownEpoch: Long, beforeStop: () -> Unit): Long? {
                val truth = sink.stopUnlessNewer(ownEpoch, beforeStop)
                if (truth != null) motorLine(MotorFrame.STOP.raw, MotionSource.EMERGENCY.tag)
                return truth
            }

            override fun motorWrittenSince(epoch: Long) = sink.motorWrittenSince(epoch)

            override fun brake(): Boolean {
                val wrote = sink.brake()
                if (wrote) motorLine(BRAKE_LINE, MotionSource.EMERGENCY.tag)
                return wrote
            }

            override fun sendRawReportingHold(line: String, src: MotionSource): Boolean {
                motorLine(line, src.tag)
                return sink.sendRawReportingHold(line, src)
            }

            override fun sendRawReportingHold(line: String, src: MotionSource, epoch: Long): Boolean {
                motorLine(line, src.tag)
                return sink.sendRawReportingHold(line, src, epoch)
            }

            override fun sendIfCurrent(frame: MotorFrame, src: MotionSource, current: () -> Boolean) {
                // Logging happens inside the predicate, so a line is recorded only if the sink
                // calls current and it returns true.
                sink.sendIfCurrent(frame, src) {
                    current().also { live -> if (live) motorLine(frame.raw, src.tag) }
                }
            }

            override fun sendIfCurrent(
                frame: MotorFrame,
                src: MotionSource,
                epoch: Long,
                current: () -> Boolean,
            ) {
                sink.sendIfCurrent(frame, src, epoch) {
                    current().also { live -> if (live) motorLine(frame.raw, src.tag) }
                }
            }
        }

    companion object {
        private const val BRAKE_LINE = "#X;"

        const val MOTION_CAPACITY = 200
        const val MOTOR_CAPACITY = 400
    }
}

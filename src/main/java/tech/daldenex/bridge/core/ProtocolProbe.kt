package tech.daldenex.bridge.core

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Seq-tagged protocol probe.
 *
 * Design
 *
 *  - Dedicated reader thread pulls bytes from [link], [FrameSplitter] splits
 *   them, frames routed by `kind`:
 *       - `Telemetry` -> queue + loss tracker.
 *       - Anything else carrying `:<digits>` after its first `:` is
 *         looked up in the pending map and offered to that seq's result queue.
 *       - Frames with no parseable seq are dropped.
 *  - `seq` allocator hands out [1..65535], skipping in-flight seqs.
 *  - `ping`/`setTelemetryHz`/`clearFault` send their command then `poll(timeout)`
 *   on the per-seq result queue. Timeout -> null or false.
 *  - Keepalive thread (`#K,N;`, 10 Hz default) is OFF until started.
 *
 * Injectable `nowMs` and a [BridgeLog] for tests.
 */
class ProtocolProbe(
    private val link: SerialLink,
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val log: BridgeLog = NoOpBridgeLog,
    /**
     * Optional tap called with EVERY inbound frame the reader thread parses, before
     * it is routed. Default null = no tap. Do not block here.
     */
    var onFrame: ((rawFrame: String) -> Unit)? = null,
) {
    private val splitter = FrameSplitter(log = log)

    // === seq allocation ===
    // Valid range 1..65535.
    private val seqLock = Any()
    private var nextSeq = 1
    private val outstandingSeqs = mutableSetOf<Int>()

    // === reply routing ===
    private val pending = mutableMapOf<Int, ArrayBlockingQueue<String>>()

    // === telemetry queue + loss tracker ===
    private val lossTracker = TelemetryDecimator(0, nowMs)
    private val telemetryQueue = ArrayBlockingQueue<TelemetryFrame>(TELEMETRY_QUEUE_CAPACITY)
    private val droppedTelemetryFrameCount = AtomicLong(0L)

    // === lifecycle ===
    @Volatile private var readerRunning = false
    private var readerThread: Thread? = null
    private var keepaliveThread: Thread? = null
    private var keepaliveRunning = false
    private val keepaliveTick = AtomicLong(0L)

    /** Start the reader thread. Idempotent. */
    fun start() {
        if (readerRunning) return
        readerRunning = true
        readerThread = Thread({ readerLoop() }, "ProtocolProbe-reader").apply {
            isDaemon = true
            start()
        }
    }

    /** Stop reader + keepalive threads. Does NOT close the link. */
    fun stop() {
        readerRunning = false
        // Give the reader up to 1s to finish.
        readerThread?.let { t ->
            if (Thread.currentThread() !== t) t.join(TimeUnit.SECONDS.toMillis(1))
        }
        readerThread = null
        stopKeepalive()
    }

    // === reader ===

    private fun readerLoop() {
        while (readerRunning) {
            val got = link.readAvailable(4096)
            if (got.isEmpty()) {
                // Nothing read: yield briefly before polling again.
                try {
                    // The 2ms sleep bounds polling when the link is idle. An interrupt ends the
                    // loop for good.
                    Thread.sleep(2)
                } catch (_: InterruptedException) {
                    return
                }
                continue
            }
            val frames = splitter.feed(got, got.size)
            for (frame in frames) handleFrame(frame)
        }
    }

    private fun handleFrame(frame: String) {
        // The tap runs on the reader thread before routing, so a slow tap delays both replies and
        // telemetry.
        onFrame?.invoke(frame)
        val kind = splitter.classify(frame)
        if (kind == FrameKind.Telemetry) {
            val tel = splitter.parseTelemetry(frame)
            if (tel != null) {
                // The loss tracker sees every parsed frame, including ones later evicted from the
                // queue. lostFrames therefore reflects gaps in the frames received, while
                // droppedFromQueue counts local overflow.
                lossTracker.offer(tel)
                // Drop-oldest on full, counting each dropped frame.
                while (!telemetryQueue.offer(tel)) {
                    telemetryQueue.poll()?.also {
                        droppedTelemetryFrameCount.incrementAndGet()
                    }
                }
            }
            return
        }
        // Non-telemetry: route by seq. Frames with no seq -> dropped; a seq with no
        // waiter -> dropped (no exception).
        val seq = extractSeq(frame) ?: return
        // Only the lookup is locked. If the waiter times out at the same moment, the offer lands
        // in a queue nobody polls. An offer to a full queue is refused, and that frame is lost.
        synchronized(seqLock) {
            pending[seq]
        }?.offer(frame)
    }

    /**
     * Return the seq from a non-telemetry frame, OR null if there is none: the run of
     * digits right after the frame's first ':'.
     */
    private fun extractSeq(frame: String): Int? {
        // For example, "#PONG:42,3,a,b,c;" gives 42. A digit run too long for Int gives null and
        // the frame is dropped.
        val firstColon = frame.indexOf(':')
        if (firstColon < 0) return null
        val afterColon = firstColon + 1
        var end = afterColon
        while (end < frame.length && frame[end].isDigit()) end++
        if (end == afterColon) return null // ':' immediately followed by non-digit -> no seq
        // A parsed seq outside 1..65535 matches no pending entry, so the frame is dropped without
        // error.
        return frame.substring(afterColon, end).toIntOrNull()
    }

    private fun allocateSeq(): Int {
        synchronized(seqLock) {
            // Find a free value, skipping in-flight ones. Wraparound at 65535.
            var attempts = 0
            // At most 65535 candidates are tried, which is one full cycle of the range.
            while (attempts < 65535) {
                val candidate = nextSeq
                // The counter wraps 65535 to 1, so 0 is never handed out.
                nextSeq = if (nextSeq >= 65535) 1 else nextSeq + 1
                if (!outstandingSeqs.contains(candidate)) {
                    outstandingSeqs.add(candidate)
                    return candidate
                }
                attempts++
            }
            throw IllegalStateException("ProtocolProbe: all 65535 seq numbers outstanding")
        }
    }

    private fun releaseSeq(seq: Int) {
        synchronized(seqLock) { outstandingSeqs.remove(seq) }
    }

    private fun sendAndAwait(command: String, seq: Int, timeoutMs: Long): String? {
        // Capacity 4 lets a few replies with the same seq queue up; only the first is returned.
        val q = ArrayBlockingQueue<String>(4)
        // The waiter is registered before the write, so a reply that arrives before poll() starts
        // still finds its queue.
        synchronized(seqLock) { pending[seq] = q }
        return try {
            link.write(command.toByteArray(Charsets.US_ASCII))
            q.poll(timeoutMs, TimeUnit.MILLISECONDS)
        } finally {
            // This runs even if write throws. The seq itself stays held until the caller's
            // releaseSeq.
            synchronized(seqLock) { pending.remove(seq) }
        }
    }

    // === public commands ===

    /** Send a ping; null on timeout or an unparseable reply. */
    fun ping(timeoutMs: Long): PongInfo? {
        val seq = allocateSeq()
        try {
            val reply = sendAndAwait("#PING:$seq;", seq, timeoutMs) ?: return null
            return parsePong(reply)
        } finally {
            releaseSeq(seq)
        }
    }

    /** Parse `#PONG[:seq],<f1>,<f2>,<f3>,<f4>;`; the first field must be an integer. */
    private fun parsePong(frame: String): PongInfo? {
        // Accept both `#PONG:<seq>,...` and bare `#PONG,...`: swallow a `:<seq>` if
        // present, then require a `,` separator before the comma-separated fields.
        if (!frame.startsWith("#PONG") || !frame.endsWith(";")) return null
        // For example, "#PONG:42,3,a,b,c;" gives inner ":42,3,a,b,c", then afterSep ",3,a,b,c",
        // then fields [3,a,b,c]. The text between ':' and the first ',' is not checked against the
        // seq.
        val inner = frame.substring("#PONG".length, frame.length - 1)
        val afterSep = if (inner.startsWith(":")) {
            val comma = inner.indexOf(',')
            if (comma < 0) return null
            inner.substring(comma)
        } else {
            inner
        }
        if (!afterSep.startsWith(",")) return null
        val body = afterSep.substring(1)
        val parts = body.split(",")
        // Exactly four fields are required. Empty fields pass, so "#PONG,1,,,;" splits into four.
        if (parts.size != 4) return null
        val protoVer = parts[0].toIntOrNull() ?: return null
        return PongInfo(protoVer, parts[1], parts[2], parts[3])
    }

    /** Set the telemetry rate. Returns true if `Ok` arrived; false otherwise. */
    fun setTelemetryHz(hz: Int, timeoutMs: Long): Boolean {
        val seq = allocateSeq()
        try {
            val reply = sendAndAwait("#F:$seq,$hz;", seq, timeoutMs) ?: return false
            // A reply carrying this seq that classifies as anything other than Ok returns false.
            return splitter.classify(reply) == FrameKind.Ok
        } finally {
            releaseSeq(seq)
        }
    }

    /** Send `#W:<seq>,0;`. Returns true on Ok within timeout. */
    fun clearFault(timeoutMs: Long): Boolean {
        val seq = allocateSeq()
        try {
            val reply = sendAndAwait("#W:$seq,0;", seq, timeoutMs) ?: return false
            return splitter.classify(reply) == FrameKind.Ok
        } finally {
            releaseSeq(seq)
        }
    }

    // === keepalive ===

    /**
     * Start the keepalive emitter at [periodMs] (default 100ms = 10Hz), replacing
     * any running one.
     */
    fun startKeepalive(periodMs: Long = 100L) {
        // The old emitter is stopped first, so only one keepalive thread writes.
        stopKeepalive()
        keepaliveRunning = true
        keepaliveThread = Thread({
            while (keepaliveRunning) {
                // The tick is never reset, so N keeps rising across restarts.
                val n = keepaliveTick.incrementAndGet()
                val bytes = "#K,$n;".toByteArray(Charsets.US_ASCII)
                link.write(bytes)
                try {
                    Thread.sleep(periodMs)
                } catch (_: InterruptedException) {
                    return@Thread
                }
            }
        }, "ProtocolProbe-keepalive").apply {
            isDaemon = true
            start()
        }
    }

    fun stopKeepalive() {
        keepaliveRunning = false
        // The interrupt wakes the sleep, so stopping does not wait out a full period.
        keepaliveThread?.interrupt()
        keepaliveThread?.let { t ->
            if (Thread.currentThread() !== t) t.join(TimeUnit.SECONDS.toMillis(1))
        }
        keepaliveThread = null
    }

    // === telemetry rate measurement ===

    /**
     * Measure the telemetry rate over [durationMs], using the frames' `tMs`
     * stamps for the inter-frame gaps.
     */
    fun measureTelemetryRate(durationMs: Long): RateReport {
        // Clearing the queue keeps frames from before the call out of the count. lossTracker is
        // not reset, so lostFrames is cumulative.
        telemetryQueue.clear()
        droppedTelemetryFrameCount.set(0L)
        val startWall = nowMs()
        var lastTick: Long? = null
        var minDt = Long.MAX_VALUE
        var maxDt = 0L
        var sumDt = 0L
        var nDt = 0
        var totalFrames = 0
        while (nowMs() - startWall < durationMs) {
            val frame = telemetryQueue.poll()
            if (frame != null) {
                totalFrames++
                val lt = lastTick
                if (lt != null) {
                    // dt uses the frames' own tMs, not wall time. A stamp that goes backwards
                    // gives a negative dt.
                    val dt = frame.tMs - lt
                    if (dt < minDt) minDt = dt
                    if (dt > maxDt) maxDt = dt
                    sumDt += dt
                    nDt++
                }
                lastTick = frame.tMs
            } else {
                try {
                    Thread.sleep(1)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }
        // For example, 500 frames over 1000ms gives 500.0 Hz.
        val hz = if (durationMs > 0) (totalFrames * 1000.0) / durationMs else 0.0
        return RateReport(
            measuredHz = hz,
            frameCount = totalFrames,
            minGapMs = if (nDt > 0) minDt else 0L,
            meanGapMs = if (nDt > 0) sumDt.toDouble() / nDt else 0.0,
            maxGapMs = maxDt,
            lostFrames = lossTracker.lostFrames,
            droppedTelemetryFrames = droppedTelemetryFrameCount.get(),
        )
    }

    companion object {
        /**
         * At 100 Hz this holds 5s of frames before the oldest are evicted.
         */
        private const val TELEMETRY_QUEUE_CAPACITY = 500
    }
}

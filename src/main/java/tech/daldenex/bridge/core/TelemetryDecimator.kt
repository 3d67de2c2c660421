package tech.daldenex.bridge.core

/**
 * Time-based "forward at most N Hz" gate for a telemetry stream.
 *
 * A frame is forwarded once `(now - lastForwarded) >= 1000/hz`; earlier frames are dropped, and
 * at Hz=0 every frame is dropped. [droppedSincePrevious] holds the drops that preceded the last
 * forwarded frame, and [lostFrames] counts SEQV gaps (mod 0x10000) on the incoming feed.
 * Rates outside [ALLOWED_HZ] are rejected.
 *
 * Not thread-safe by itself: callers serialize [offer] calls.
 *
 * @param nowMs Clock seam for deterministic tests; defaults to
 *   monotonic milliseconds, which a wall-clock adjustment does not move.
 */
class TelemetryDecimator(
    initialHz: Int = 10,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    init {
        require(initialHz in ALLOWED_HZ) {
            "hz must be one of $ALLOWED_HZ, got $initialHz"
        }
    }

    /** Forwarding rate in Hz; must be one of [ALLOWED_HZ] (0 forwards nothing). */
    @Volatile
    var hz: Int = initialHz
        set(newHz) {
            require(newHz in ALLOWED_HZ) {
                "hz must be one of $ALLOWED_HZ, got $newHz"
            }
            field = newHz
        }

    private var lastForwardedAtMs: Long = 0L
    /**
     * A separate flag is kept because 0 is a valid clock value. The first frame at a nonzero rate
     * is always forwarded.
     */
    private var haveForwardedOnce = false
    private var pendingDrops: Int = 0

    /**
     * Last SEQV seen on the INCOMING feed (forwarded or dropped) — the
     * loss baseline. Independent of the forwarding gate. `null`
     * until the first frame.
     */
    private var lastSeqV: Int? = null

    /** Cumulative SEQV gaps seen among all incoming frames. */
    var lostFrames: Long = 0L
        private set

    /** Frames dropped before the most recently forwarded frame (set by [offer] as it
     *  flushes accumulated drops). EXCLUDES seq-gap loss. */
    var droppedSincePrevious: Int = 0
        private set

    /**
     * Returns [frame] if a forward is due — updating
     * [droppedSincePrevious] to the drops since the last emit — or null
     * if this frame should be dropped.
     */
    fun offer(frame: TelemetryFrame): TelemetryFrame? {
        // This runs before the rate gate, so dropped frames still advance the loss baseline.
        trackSequenceLoss(frame.seqV)

        if (hz == 0) {
            // Off → every frame is a drop.
            pendingDrops++
            return null
        }
        val now = nowMs()
        // For example, 10 Hz gives 100 ms, 5 Hz 200 ms and 1 Hz 1000 ms. hz == 0 returned above,
        // so this never divides by zero.
        val minIntervalMs = 1000L / hz
        // If the clock steps backwards, the difference is negative, and frames are dropped until
        // the interval since the last forward has passed.
        if (haveForwardedOnce && (now - lastForwardedAtMs) < minIntervalMs) {
            pendingDrops++
            return null
        }
        droppedSincePrevious = pendingDrops
        pendingDrops = 0
        lastForwardedAtMs = now
        haveForwardedOnce = true
        return frame
    }

    /** Counts seq-gaps among ALL incoming frames (the dropped ones too).
     *  First frame only seeds the baseline. */
    private fun trackSequenceLoss(seqV: Int) {
        val last = lastSeqV
        if (last != null) {
            // SEQV is 16-bit, so after 0xFFFF the expected next value is 0.
            val expected = (last + 1) and 0xFFFF
            if (seqV != expected) {
                // For example, last 0xFFFE and seqV 2 give expected 0xFFFF and a gap of 3. A
                // repeated value counts as 65535 lost.
                val gap = ((seqV - expected) and 0xFFFF).toLong()
                lostFrames += gap
            }
        }
        lastSeqV = seqV
    }

    /** Allowed `hz` levels. */
    companion object {
        val ALLOWED_HZ: Set<Int> = setOf(0, 1, 2, 5, 10)
    }
}

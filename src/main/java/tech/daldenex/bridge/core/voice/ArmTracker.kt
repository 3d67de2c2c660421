package tech.daldenex.bridge.core.voice

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Bookkeeping of where the arm is believed to be, since the servo gives no position feedback.
 *
 * Pure value only — no I/O — so the offset/clamp arithmetic can be exercised in isolation.
 * Every move is clamped to `[0, maxDeg]`.
 */
class ArmTracker(
    /** Assumed usable sweep in degrees. */
    var maxDeg: Int = 90,
) {
    /** Believed offset from the zero position, in degrees, in `[0, maxDeg]`. */
    var angleDeg: Int = 0
        private set

    fun zero() {
        angleDeg = 0
    }

    /**
     * The part of [stepDeg] that actually fits inside the assumed range. At an end stop this is
     * short of [stepDeg] (down 8° from 5° is `-5`; up 8° from 88° is `+2`).
     */
    fun plan(stepDeg: Int): Int {
        // coerceAtLeast(0) stops a negative maxDeg from making coerceIn throw; the range then
        // collapses to 0.
        val target = (angleDeg + stepDeg).coerceIn(0, maxDeg.coerceAtLeast(0))
        return target - angleDeg
    }

    /** Credit an actual move of [delta] degrees, **only once it has been delivered**. */
    fun commit(delta: Int) {
        // Clamped again, so a delta that plan did not produce still keeps the angle in range.
        angleDeg = (angleDeg + delta).coerceIn(0, maxDeg.coerceAtLeast(0))
    }

    /** [plan] + [commit] in one call; returns the delta that was credited. */
    fun step(stepDeg: Int): Int {
        val delta = plan(stepDeg)
        // Credits the move at once. Use plan and commit separately when the move can fail.
        commit(delta)
        return delta
    }
}

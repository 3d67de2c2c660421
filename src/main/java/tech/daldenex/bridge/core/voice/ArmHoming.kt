package tech.daldenex.bridge.core.voice

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The arm does not reliably deliver the angle it is commanded, so "put me back" cannot be
 * open-loop: each correction is checked against where the arm actually landed.
 *
 * `home` commands a delta, sees what landed (`move` returns the new angle), derives the real
 * drive gain and divides it out of the next error.
 */
object ArmHoming {
    /** Errors within ± this many degrees count as home. */
    const val TOLERANCE = 8

    /** Gain estimates above this are treated as corrupted samples and ignored. */
    private const val MAX_GAIN = 1.5

    /** Gain estimates below this are treated as corrupted samples and ignored. */
    private const val MIN_GAIN = 0.2

    /** Hard ceiling on `move()` round-trips per homing. */
    const val MAX_TRIES = 8

    /**
     * Signed correction from [turned] to the nearest multiple of 360°, or 0 when it is within
     * [TOLERANCE]. The arm moves either way, so the result can be negative.
     */
    fun error(turned: Int): Int {
        // Picks the shorter way round: turned 350 gives +10, 20 gives -20, -20 gives +20, and
        // exactly 180 gives -180.
        val e = Math.floorMod(turned, 360)
            .let { if (it > 180) 360 - it else -it } // floorMod ∈ [0,360) ⇒ shortfall = -e
        return if (abs(e) <= TOLERANCE) 0 else e
    }

    /** The real drive gain of the last move, or `null` when the command was zero or the gain
     *  falls outside [MIN_GAIN]..[MAX_GAIN]. */
    fun gainOf(delivered: Int, commanded: Int): Double? {
        if (commanded == 0) return null
        val g = delivered.toDouble() / commanded
        return g.takeIf { it in MIN_GAIN..MAX_GAIN }
    }

    /** Turn the component back onto the nearest multiple of 360° from [start]. Returns the final
     *  error in degrees (0 = home). [now] is the current absolute angle and [gain] an initial
     *  drive gain estimate (1.0 when null). [move] turns by a delta and returns the new absolute
     *  angle, or null if the motor did not answer. Each correction is divided by the gain
     *  measured on the previous move; a command that rounds to zero is sent as the raw error. */
    fun home(start: Int, now: Int, gain: Double?, move: (delta: Int) -> Int?): Int {
        var driveGain = gain ?: 1.0
        var angle = now
        repeat(MAX_TRIES) {
            val err = error(angle - start)
            if (err == 0) return 0
            // Divides by the gain, so an error of 10 at gain 0.5 commands 20. A measured gain is
            // at most 1.5, which keeps the command at 6 or more, so only a large initial gain hits
            // the raw-error fallback.
            val cmd = (err / driveGain).roundToInt().takeIf { it != 0 } ?: err
            // When the motor does not answer, homing ends and reports the error from the last
            // known angle.
            val landed = move(cmd) ?: return error(angle - start)
            // An out-of-range sample keeps the previous gain.
            gainOf(landed - angle, cmd)?.let { driveGain = it }
            angle = landed
        }
        // After MAX_TRIES moves, the remaining error is returned and may be nonzero.
        return error(angle - start)
    }
}

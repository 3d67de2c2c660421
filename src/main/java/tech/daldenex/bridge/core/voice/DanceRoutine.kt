package tech.daldenex.bridge.core.voice

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import tech.daldenex.bridge.core.motion.MotionDirection

/**
 * The dance as data: an opening turn, then a cycle of swings repeated while time allows.
 */
object DanceRoutine {

    /** The swing angle in degrees each way. */
    const val SWING_DEG = 70

    /** One swing in a direction by a number of degrees. */
    data class Swing(val dir: MotionDirection, val deg: Int)

    /** One swing each way, ending back where it started. */
    val CYCLE: List<Swing> = listOf(
        Swing(MotionDirection.LEFT, SWING_DEG),
        Swing(MotionDirection.RIGHT, 2 * SWING_DEG), // from -D: through 0 to +D
        Swing(MotionDirection.LEFT, SWING_DEG),      // from +D: back to 0 — motion ends there
    )

    /** The opening turn. */
    val OPENING = Swing(MotionDirection.RIGHT, 360)

    /**
     * [wheelDeg] rounded up to whole revolutions (multiples of 360°), at least one revolution.
     */
    fun fanDeg(wheelDeg: Int): Int = 360 * max(1, ceil(abs(wheelDeg) / 360.0).toInt())

    /**
     * Whether to start another cycle. The first one always runs; every later one must fit
     * inside [danceSec], judged by the duration of the last cycle.
     */
    fun startNext(cyclesDone: Int, elapsedMs: Long, lastCycleMs: Long, danceSec: Int): Boolean =
        cyclesDone == 0 || elapsedMs + lastCycleMs <= danceSec * 1000L
}

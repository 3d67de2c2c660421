/*
 * Maps a joystick position to left and right wheel percentages, rounded to 5-point steps, with a
 * deadzone near the centre.
 */
package tech.daldenex.pult.logic

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min

const val JOYSTICK_DEADZONE = 0.15
const val JOYSTICK_MAX_PCT = 100

const val JOYSTICK_STEP_PCT = 5

fun snap(pct: Double): Int =
    (Math.round(pct / JOYSTICK_STEP_PCT) * JOYSTICK_STEP_PCT).toInt()

fun joystickToPowers(x: Double, y: Double): WheelPowers {
    val mag = min(1.0, hypot(x, y))
    if (!(mag >= JOYSTICK_DEADZONE)) return WheelPowers.STOP
    val length = hypot(x, y)
    val fwd = -y / length
    val turn = x / length
    val mixedLeft = fwd + turn
    val mixedRight = fwd - turn
    // Dividing by the larger mixed value gives that wheel the full magnitude, e.g. y=-0.5, x=0:
    // 0.35/0.85*100 ≈ 41.2, snapped to 40 on both wheels.
    val magnitudePct =
        ((mag - JOYSTICK_DEADZONE) / (1.0 - JOYSTICK_DEADZONE) * JOYSTICK_MAX_PCT) /
            maxOf(abs(mixedLeft), abs(mixedRight))
    val lp = snap(mixedLeft * magnitudePct)
    val rp = snap(mixedRight * magnitudePct)
    return if (lp == 0 && rp == 0) WheelPowers.STOP else WheelPowers(lp, rp)
}

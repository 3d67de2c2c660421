/*
 * Picks connected non-drive motor ports for sliders, empty if either list is null, and maps a
 * slider value to a snapped power percentage.
 */
package tech.daldenex.pult.logic

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import tech.daldenex.bridge.core.motion.MotorPorts

const val SLIDER_MAX_PCT = 100

fun auxSliderPorts(motors: List<Boolean>?, wheels: List<Int>?): List<Int> {
    val connected = motors ?: return emptyList()
    val drive = wheels?.toSet() ?: return emptyList()
    // Port p reads motors[p-1].
    return MotorPorts.ALL.filter { connected.getOrNull(it - 1) == true && it !in drive }
}

fun sliderToPower(v: Double): Int {
    val clamped = min(1.0, max(-1.0, v))
    val abs = abs(clamped)
    if (abs < JOYSTICK_DEADZONE) return 0
    // Example: 0.6 gives 0.45/0.85*100 ≈ 52.9, snapped to 55.
    val magnitudePct = (abs - JOYSTICK_DEADZONE) / (1.0 - JOYSTICK_DEADZONE) * SLIDER_MAX_PCT
    val signed = if (clamped < 0) -magnitudePct else magnitudePct
    return snap(signed)
}

package tech.daldenex.bridge.core.motion

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Geometría + trim: convierte direcciones lógicas en frames de motor.
 */
class MotionMath {

    /** [-0.5, 0.5]. Solo en rectas: los giros van intactos. */
    @Volatile var balanceTrim: Double = 0.0
        set(value) { field = value.coerceIn(-0.5, 0.5) }

    // Mutables + volátiles: se fijan desde el bridge.
    @Volatile var leftPort: Int = 1
        private set
    @Volatile var rightPort: Int = 2
        private set
    /** +1 por defecto; -1 invierte el signo del eje de avance. */
    @Volatile var forwardSign: Int = 1
        set(value) { field = if (value < 0) -1 else 1 }

    // Geometría: grados de rueda por mm y grados de rueda por grado de giro del robot.
    @Volatile var degPerMm: Double = 2.65
        set(value) { if (value > 0.0) field = value }
    @Volatile var wheelDegPerRobotDeg: Double = 2.8
        set(value) { if (value > 0.0) field = value }

    // Factores de corrección; 1.0 = sin corrección.
    @Volatile var driveFactor: Double = 1.0
        set(value) { if (value > 0.0) field = value }
    @Volatile var turnFactor: Double = 1.0
        set(value) { if (value > 0.0) field = value }

    fun setPorts(left: Int, right: Int): Boolean {
        // Puertos válidos 1..4, distintos entre sí.
        if (left !in 1..4 || right !in 1..4 || left == right) return false
        // Both ports are written only after validation, so a rejected call changes nothing.
        leftPort = left
        rightPort = right
        return true
    }

    /**
     * Mapeo tanque continuo: pct se limita a 0..100; el trim aplica solo a rectas.
     */
    fun frame(dir: MotionDirection, pct: Int): MotorFrame {
        // The clamp runs before the sign, so 150 with forwardSign -1 becomes -100.
        val p = pct.coerceIn(0, 100) * forwardSign
        return when (dir) {
            MotionDirection.FORWARD -> balanced(p, p)
            MotionDirection.BACKWARD -> balanced(-p, -p)
            // Turns skip balanced, so balanceTrim never affects them.
            MotionDirection.LEFT -> MotorFrame.powers(-p, p, leftPort, rightPort)
            MotionDirection.RIGHT -> MotorFrame.powers(p, -p, leftPort, rightPort)
            MotionDirection.STOP -> MotorFrame.STOP
        }
    }

    /**
     * Mapeo a posición para step.*: mm (o grados de giro del robot) -> grados de
     * rueda, con los factores de corrección.
     */
    fun positional(dir: MotionDirection, amount: Int, power: Int): MotorFrame {
        // For example, 100 mm × 2.65 × 1.0 rounds to 265 wheel degrees, and a 90° turn × 2.8 × 1.0
        // gives 252. Negative amounts are not clamped here.
        val d = if (dir.isTurn) (amount * wheelDegPerRobotDeg * turnFactor).roundToInt()
        else (amount * degPerMm * driveFactor).roundToInt()
        // forwardSign is applied after rounding, so both signs give the same magnitude.
        val t = d * forwardSign
        return when (dir) {
            MotionDirection.FORWARD -> MotorFrame.positional(t, t, power, leftPort, rightPort)
            MotionDirection.BACKWARD -> MotorFrame.positional(-t, -t, power, leftPort, rightPort)
            MotionDirection.LEFT -> MotorFrame.positional(-t, t, power, leftPort, rightPort)
            MotionDirection.RIGHT -> MotorFrame.positional(t, -t, power, leftPort, rightPort)
            MotionDirection.STOP -> MotorFrame.STOP
        }
    }

    fun motors(anglesByPort: IntArray?, power: Int): MotorFrame? = MotorFrame.motors(anglesByPort, power)

    private fun balanced(l: Int, r: Int): MotorFrame {
        // The trim is read once so both wheels use the same value even if it changes concurrently.
        // With trim 0.1 and p 50, left is 55 and right 45. Results are not re-clamped, so p 100
        // with trim 0.5 gives 150 and 50.
        val t = balanceTrim
        return MotorFrame.powers(
            (l * (1 + t)).roundToInt(), (r * (1 - t)).roundToInt(),
            leftPort, rightPort
        )
    }

    /** Continuo diferencial sin clamp ni trim; aplica forwardSign. */
    fun padFrame(leftPct: Int, rightPct: Int): MotorFrame =
        MotorFrame.powers(leftPct * forwardSign, rightPct * forwardSign, leftPort, rightPort)

    /** Continuo diferencial + canales aux. Las reglas son puras en
     *  [DriveFrameComposer]; un rechazo lanza IllegalArgumentException. */
    fun padFrameWithAux(leftPct: Int, rightPct: Int, aux: Map<Int, Int>): MotorFrame =
        when (val r = DriveFrameComposer.compose(leftPct, rightPct, aux, false, leftPort, rightPort, forwardSign)) {
            is DriveFrameResult.Ok -> r.frame
            is DriveFrameResult.Refused -> throw IllegalArgumentException(r.message)
        }

    companion object {
        /** Cuadrante → dirección lógica (FORWARD=adelante lógico). */
        fun joystickDir(x: Double, y: Double): MotionDirection = when {
            // Ties go to the y axis, and negative y is forward. A centred stick (0, 0) maps to
            // BACKWARD, so only magnitude tells it apart.
            abs(y) >= abs(x) -> if (y < 0.0) MotionDirection.FORWARD else MotionDirection.BACKWARD
            x < 0.0 -> MotionDirection.LEFT
            else -> MotionDirection.RIGHT
        }

        /**
         * The result is capped at 1: (1, 1) gives 1.0, not about 1.414.
         */
        fun magnitude(x: Double, y: Double): Double = kotlin.math.min(1.0, hypot(x, y))
    }
}

package tech.daldenex.bridge.core.motion

/**
 * Composes the drive frame: program motors join the manual power on their own
 * lines.
 */
object DriveFrameComposer {

    /**
     * @param forwardSign the drive trim sign: -1 negates both drive lines.
     */
    fun compose(
        leftPct: Int,
        rightPct: Int,
        aux: Map<Int, Int>?,
        auxLatched: Boolean,
        leftPort: Int,
        rightPort: Int,
        forwardSign: Int,
    ): DriveFrameResult {
        // Line ownership: a nonzero aux power on a drive port is refused, since the
        // drive owns that line. A zero there passes, so it can still stop the motor.
        aux?.entries?.firstOrNull { (port, power) ->
            power != 0 && (port == leftPort || port == rightPort)
        }?.let { claim ->
            return DriveFrameResult.Refused(
                "разъём ${claim.key} сейчас колесо — им нельзя управлять слайдером"
            )
        }
        // Latched with no aux gives an empty map, so the four-line frame is still sent, with every
        // non-drive line 0; without the latch a plain powers frame is sent.
        val effective: Map<Int, Int>? = aux ?: if (auxLatched) emptyMap() else null

        val frame = if (effective == null) {
            MotorFrame.powers(
                leftPct = leftPct * forwardSign,
                rightPct = rightPct * forwardSign,
                leftPort = leftPort,
                rightPort = rightPort,
            )
        } else {
            // Ports are 1..4, stored at index port - 1; a port outside that range throws here.
            val lines = IntArray(4)
            lines[leftPort - 1] = leftPct * forwardSign
            lines[rightPort - 1] = rightPct * forwardSign
            // Aux is written last, so a zero aux on a drive port overrides the drive power.
            // Example: left port 1, right port 2, left 40, right 30, sign -1, aux {3: 50} give
            // lines [-40, -30, 50, 0] and busy ports [1, 2, 3].
            for ((port, power) in effective) lines[port - 1] = power
            MotorFrame.explicitFour(
                f1 = lines[0],
                f2 = lines[1],
                f3 = lines[2],
                f4 = lines[3],
                leftPort = leftPort,
                rightPort = rightPort,
                ports = (setOf(leftPort, rightPort) + effective.keys)
                    .sorted().toIntArray(),
            )
        }
        return DriveFrameResult.Ok(frame)
    }
}

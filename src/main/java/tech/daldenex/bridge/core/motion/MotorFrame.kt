package tech.daldenex.bridge.core.motion

/**
 * ONE abstract movement request: the ordered command [lines] to send, plus
 * the [left]/[right] values used for stop detection. [positional] marks `#F`
 * frames.
 */
class MotorFrame private constructor(
    val left: Int,
    val right: Int,
    val raw: String,
    val lines: List<String>,
    val positional: Boolean,
    /** Physical ports named by this frame. */
    val ports: IntArray,
) {
    /** A STOP is a non-positional frame with both sides at zero. */
    val isStop: Boolean get() = !positional && left == 0 && right == 0

    override fun toString(): String = raw

    companion object {
        const val MAX_SPEED = 100

        /** Largest angle magnitude a `#F` frame carries. */
        private const val MAX_ANGLE = 32760

        fun powers(leftPct: Int, rightPct: Int, leftPort: Int, rightPort: Int): MotorFrame {
            val l = leftPct.coerceIn(-MAX_SPEED, MAX_SPEED)
            val r = rightPct.coerceIn(-MAX_SPEED, MAX_SPEED)
            // Ports must be 1..4 or indexing throws. If both ports are the same, the right value
            // overwrites the left one.
            val fields = Array(4) { "" }.also {
                it[leftPort - 1] = l.toString()
                it[rightPort - 1] = r.toString()
            }
            // For example, powers(150, -20, 1, 2) gives "#M100,-20,,;".
            val line = fields.joinToString(",", "#M", ";")
            return MotorFrame(l, r, line, listOf(line), false, intArrayOf(leftPort, rightPort))
        }

        /** A POSITIONAL frame: each side rotates by its own angle rather than
         *  turning at a rate. [power] is a magnitude; [leftDeg]/[rightDeg]
         *  keep their sign. One `#F` per motor, sent sequentially. */
        fun positional(leftDeg: Int, rightDeg: Int, power: Int, leftPort: Int, rightPort: Int): MotorFrame {
            // Power is a magnitude only. Direction comes from the sign of the angle, e.g.
            // "#F1,50,-90;".
            val p = power.coerceIn(0, MAX_SPEED)
            val l = leftDeg.coerceIn(-MAX_ANGLE, MAX_ANGLE)
            val r = rightDeg.coerceIn(-MAX_ANGLE, MAX_ANGLE)
            val lines = listOf("#F$leftPort,$p,$l;", "#F$rightPort,$p,$r;")
            // Stop detection keys off [positional], so a zero angle here is
            // never read as a stop.
            return MotorFrame(l, r, lines.first(), lines, true, intArrayOf(leftPort, rightPort))
        }

        /**
         * A positional frame across all four motors: one `#F` each, sent
         * sequentially. [anglesByPort] is indexed `port-1`, signs preserved;
         * a zero port is skipped and gets no `#F` at all.
         *
         * Returns `null` when no port has a non-zero angle.
         */
        fun motors(anglesByPort: IntArray?, power: Int): MotorFrame? {
            if (anglesByPort == null) return null

            val p = power.coerceIn(0, MAX_SPEED)

            // index i is port i + 1
            val lines = ArrayList<String>(4)
            val addressed = ArrayList<Int>(4)
            // Only the first four entries are used. A shorter array addresses fewer ports.
            for ((i, raw) in anglesByPort.take(4).withIndex()) {
                val deg = raw.coerceIn(-MAX_ANGLE, MAX_ANGLE)
                if (deg == 0) continue // skip zero fields — no idle #F
                val property = i + 1
                lines += "#F$property,$p,$deg;"
                addressed += property
            }
            if (lines.isEmpty()) return null
            // Primary command = first addressed port.
            return MotorFrame(0, 0, lines.first(), lines, true, addressed.toIntArray())
        }

        /**
         * An explicit-four `#M` — one value per port, each clamped to
         * [MAX_SPEED]. [leftPort]/[rightPort] pick the values reported as
         * left/right.
         */
        fun explicitFour(
            f1: Int,
            f2: Int,
            f3: Int,
            f4: Int,
            leftPort: Int,
            rightPort: Int,
            ports: IntArray,
        ): MotorFrame {
            val fields = intArrayOf(
                f1.coerceIn(-MAX_SPEED, MAX_SPEED),
                f2.coerceIn(-MAX_SPEED, MAX_SPEED),
                f3.coerceIn(-MAX_SPEED, MAX_SPEED),
                f4.coerceIn(-MAX_SPEED, MAX_SPEED),
            )
            val line = fields.joinToString(",", "#M", ";")
            // leftPort and rightPort must be 1..4. [ports] is stored as given and is not derived
            // from the fields.
            return MotorFrame(fields[leftPort - 1], fields[rightPort - 1], line, listOf(line), false, ports)
        }

        /**
         * A RAW line carried as a [MotorFrame] so it still gets the single
         * classification — [stop] makes it a STOP-class frame ([isStop]),
         * otherwise it is a drive frame.
         */
        fun rawContinuous(line: String, stop: Boolean): MotorFrame {
            // A value of 1 keeps left and right non-zero, so isStop is false.
            val v = if (stop) 0 else 1
            return MotorFrame(v, v, line, listOf(line), false, IntArray(0))
        }

        /**
         * This matches the transport's stop line exactly.
         */
        val STOP = single(0, 0, "#M0,0,0,0;")

        /** `#M,,,;` = every field blank. */
        val COAST = single(0, 0, "#M,,,;")

        private fun single(left: Int, right: Int, raw: String) =
            MotorFrame(left, right, raw, listOf(raw), false, IntArray(0))
    }
}

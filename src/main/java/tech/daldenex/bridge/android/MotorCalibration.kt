package tech.daldenex.bridge.android

import android.content.Context
import java.io.File

/**
 * Per-robot low-level hardware calibration for the drive motors, persisted to
 * `filesDir/motor-calib.txt` as plain `left,right,forwardSign,driveFactorPct,
 * turnFactorPct` (e.g. `1,2,1,100,100`): which port is the left/right wheel,
 * which spin direction is forward, and optional call-time tuning percents.
 * File-backed `filesDir` file like [RobotName].
 */
object MotorCalibration {

    const val DEFAULT_LEFT = 1
    const val DEFAULT_RIGHT = 2
    const val DEFAULT_SIGN = 1
    const val DEFAULT_FACTOR_PCT = 100
    // Percent bounds for the drive/turn tuning multipliers.
    const val FACTOR_MIN_PCT = 50
    const val FACTOR_MAX_PCT = 200

    // drivePct/turnPct are call-time tuning multipliers in PERCENT (100 = no
    // tuning). Out-of-range values are ignored on read and clamped on write.
    data class Calib(
        val leftPort: Int,
        val rightPort: Int,
        val forwardSign: Int,   // +1 or -1
        val drivePct: Int = DEFAULT_FACTOR_PCT,
        val turnPct: Int = DEFAULT_FACTOR_PCT,
    ) {
        // Percent -> multiplier.
        val driveFactor: Double get() = drivePct / 100.0
        /**
         * For example, 150% gives a factor of 1.5.
         */
        val turnFactor: Double get() = turnPct / 100.0
    }

    fun get(context: Context): Calib {
        // Parse the WHOLE file as all-or-nothing: any malformed token or wrong
        // token count falls back to the full default.
        val raw = runCatching {
            // A missing file, a directory at that path or a read error all fall back to defaults.
            // An empty file splits to one token and is rejected below.
            File(context.filesDir, FILE).takeIf { it.isFile }?.readText()?.trim()
        }.getOrNull() ?: return defaults()
        // A token such as "x" or an empty field from "1,,2" becomes null and rejects the whole
        // file.
        val parts = raw.split(",").map { it.trim().toIntOrNull() }
        // Only the 3-token (ports+sign) or 5-token (+ drive/turn tuning)
        // formats are accepted.
        if (parts.size != 3 && parts.size != 5) return defaults()
        if (parts.any { it == null }) return defaults()
        // Safe because the null check above returned early.
        val vals = parts.map { it!! }

        val left = vals[0]
        val right = vals[1]
        // Any value below zero means reverse, so 0 or 7 both read as +1.
        val forward = vals[2]
        // Validate ports 1..4 and DISTINCT.
        if (left !in 1..4 || right !in 1..4 || left == right) return defaults()
        // Tuning factors: absent (3-token file) or out-of-range falls back to
        // the 100% no-op default rather than erroring.
        return Calib(
            leftPort = left,
            rightPort = right,
            forwardSign = if (forward < 0) -1 else 1,
            drivePct = tuningPct(vals, 3),
            turnPct = tuningPct(vals, 4),
        )
    }

    // Optional tuning percent at 0-based token index (3=drive, 4=turn):
    // absent (3-token file) or out of range -> 100%.
    private fun tuningPct(vals: List<Int>, index: Int): Int {
        // For "1,2,1,250,80", drive falls back to 100 because 250 is above 200, and turn stays 80.
        val v = vals.getOrNull(index)
        return if (v == null || v !in FACTOR_MIN_PCT..FACTOR_MAX_PCT) DEFAULT_FACTOR_PCT else v
    }

    // Set ONLY the drive/turn tuning percents, leaving ports + forwardSign
    // untouched.
    fun setFactors(context: Context, drivePct: Int, turnPct: Int) {
        // If the file is invalid, get() returns defaults, so saving also rewrites the ports to 1,2
        // and the sign to +1.
        val c = get(context)
        save(context, c.copy(
            drivePct = drivePct.coerceIn(FACTOR_MIN_PCT, FACTOR_MAX_PCT),
            turnPct = turnPct.coerceIn(FACTOR_MIN_PCT, FACTOR_MAX_PCT),
        ))
    }

    fun setForwardSign(context: Context, sign: Int) {
        val c = get(context)
        save(context, c.copy(forwardSign = if (sign < 0) -1 else 1))
    }

    /** @return true only when both ports are 1..4 and DISTINCT. Rejects the
     *  read-side invariant (left == right) at write too, so an invalid Calib is
     *  never persisted. */
    fun setPorts(context: Context, left: Int, right: Int): Boolean {
        if (left !in 1..4 || right !in 1..4 || left == right) return false
        // Reads the current state first, so the sign and tuning percents carry over unchanged.
        save(context, get(context).copy(leftPort = left, rightPort = right))
        return true
    }

    /**
     * Write exceptions are discarded, so callers cannot tell whether the file changed.
     */
    private fun save(context: Context, c: Calib) {
        // Always store the 5-token format; an old 3-token file is upgraded on save.
        runCatching {
            File(context.filesDir, FILE)
                .writeText(
                    "${c.leftPort},${c.rightPort},${c.forwardSign},${c.drivePct},${c.turnPct}",
                )
        }
    }

    /**
     * Ports 1 and 2, forward +1, both tuning percents 100.
     */
    private fun defaults() = Calib(DEFAULT_LEFT, DEFAULT_RIGHT, DEFAULT_SIGN)

    private const val FILE = "motor-calib.txt"
}

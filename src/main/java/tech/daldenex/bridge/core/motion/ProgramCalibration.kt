/*
 * Builds a JSON object string of motor ports and forward sign, adding voice, drive and turn keys
 * only when they differ from their defaults.
 */
package tech.daldenex.bridge.core.motion

/**
 * Builds the board parameter JSON for the program.
 */
object ProgramCalibration {

    /**
     * forwardSign becomes -1 or 1, so 0 gives 1; percents become fractions, so drivePct 75 writes
     * "drive_factor":0.75.
     */
    fun boardParamsJson(
        leftPort: Int,
        rightPort: Int,
        forwardSign: Int,
        voice: Boolean = true,
        /** percent */
        drivePct: Int = 100,
        turnPct: Int = 100,
    ): String =
        "{\"left_motor\":$leftPort,\"right_motor\":$rightPort," +
            "\"forward_sign\":${if (forwardSign < 0) -1 else 1}" +
            (if (voice) "" else ",\"voice\":false") +
            // 100 leaves the key out
            (if (drivePct == 100) "" else ",\"drive_factor\":${drivePct / 100.0}") +
            (if (turnPct == 100) "" else ",\"turn_factor\":${turnPct / 100.0}") +
            "}"
}

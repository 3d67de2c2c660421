/*
 * Pairing results: paired with confirm bytes, wrong code counting remaining attempts, expired, or
 * no secure store.
 */
package tech.daldenex.bridge.core.lan

sealed interface LanPairOutcome {
    class Paired(val laptopId: String, val confirmRobot: ByteArray) : LanPairOutcome

    /** Wrong code; [attemptsLeft] attempts remain. */
    class WrongCode(val attemptsLeft: Int) : LanPairOutcome

    object Expired : LanPairOutcome

    object NoSecureStore : LanPairOutcome
}

/*
 * Results of a hello: a challenge with robot id and nonce, busy, or a refusal.
 */
package tech.daldenex.bridge.core.lan

sealed interface LanHelloOutcome {
    class Challenge(
        val robotId: String,
        val known: Boolean,
        val nonceR: ByteArray,
    ) : LanHelloOutcome

    object Busy : LanHelloOutcome

    class Refused(val reason: String, val message: String) : LanHelloOutcome
}

/*
 * Outcome of PultAuth.decide: admission, or refusal with a message.
 */
package tech.daldenex.bridge.core

sealed class PultDecision {
    data class Admit(val addedTrust: Boolean) : PultDecision()

    data class Refuse(val message: String) : PultDecision()
}

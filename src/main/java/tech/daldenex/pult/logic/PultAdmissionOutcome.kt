/*
 * Three admission results: admitted, still waiting, or refused with a message.
 */
package tech.daldenex.pult.logic

sealed class PultAdmissionOutcome {
    object Admitted : PultAdmissionOutcome()
    object Pending : PultAdmissionOutcome()
    data class Refused(val message: String) : PultAdmissionOutcome()
}

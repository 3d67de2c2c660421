/*
 * Classifies one message during connection setup: an auth error refuses with its text, an ack to
 * the hello or any status admits, anything else keeps waiting.
 */
package tech.daldenex.pult.logic

import tech.daldenex.bridge.core.PhoneMessage

fun decidePultAdmission(msg: PhoneMessage, helloId: Long): PultAdmissionOutcome = when {
    msg is PhoneMessage.Error && msg.code == "E_AUTH" -> PultAdmissionOutcome.Refused(msg.msg)
    msg is PhoneMessage.Ack && msg.re == helloId -> PultAdmissionOutcome.Admitted
    msg is PhoneMessage.Status -> PultAdmissionOutcome.Admitted
    else -> PultAdmissionOutcome.Pending
}

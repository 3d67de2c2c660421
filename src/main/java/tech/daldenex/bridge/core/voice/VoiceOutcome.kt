package tech.daldenex.bridge.core.voice

/**
 * onFinal returns exactly one of these per final result.
 */
sealed class VoiceOutcome {
    /** Услышано только имя — открыто окно для команды. */
    object NameOnly : VoiceOutcome()

    /** Услышано стоп-слово. */
    object Stop : VoiceOutcome()

    data class Command(val command: VoiceCommand) : VoiceOutcome()
    data class Rejected(val reason: RejectReason) : VoiceOutcome()
}

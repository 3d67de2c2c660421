package tech.daldenex.bridge.core.voice

/** Решение для распознанной реплики. */
sealed class VoiceAction {
    /**
     * Listening, ToProgram and StopAll carry no data, so each is a single object.
     */
    object Listening : VoiceAction()
    object ToProgram : VoiceAction()
    object StopAll : VoiceAction()
    /** Реплика пришла, но делать с ней нечего. */
    data class Ignore(val why: String) : VoiceAction()
    /** Голосовая команда, на которую надо отреагировать. */
    data class React(val command: VoiceCommand) : VoiceAction()
}

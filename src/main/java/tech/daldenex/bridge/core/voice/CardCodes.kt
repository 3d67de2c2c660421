package tech.daldenex.bridge.core.voice

/**
 * The built-in gesture card codes → a [VoiceCommand].
 */
object CardCodes {

    /**
     * Lookups trim the code but are case-sensitive. CardDebouncer tracks only codes found here.
     */
    val BUILT_IN: Map<String, VoiceCommand> = mapOf(
        "daldenex:forward" to VoiceCommand.FORWARD,
        "daldenex:turn_left" to VoiceCommand.TURN_LEFT,
        "daldenex:turn_right" to VoiceCommand.TURN_RIGHT,
        "daldenex:arm_up" to VoiceCommand.ARM_UP,
        "daldenex:dance" to VoiceCommand.DANCE,
        "daldenex:megaphone" to VoiceCommand.MEGAPHONE,
        "daldenex:back" to VoiceCommand.BACK,
        "daldenex:arm_down" to VoiceCommand.ARM_DOWN,
        "daldenex:spin" to VoiceCommand.SPIN,
        "daldenex:hello" to VoiceCommand.HELLO,
        "daldenex:faces" to VoiceCommand.FACES,
    )

    /** The built-in [VoiceCommand] for a card [code], or null when it is not a built-in. */
    fun command(code: String): VoiceCommand? = BUILT_IN[code.trim()]
}

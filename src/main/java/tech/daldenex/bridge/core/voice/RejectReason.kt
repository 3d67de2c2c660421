package tech.daldenex.bridge.core.voice

/** Почему голосовую команду отклонили. */
enum class RejectReason(val text: String) {
    /**
     * Each reason carries its short Russian wording in text.
     */
    EMPTY("не разобрал"),
    NOT_A_COMMAND("не команда"),
    LOW_CONFIDENCE("не уверен"),
}

package tech.daldenex.bridge.core.logs

/**
 * Text written to the student-facing console log.
 */
object StudentTextLog {
    /**
     * A copy of [failure] whose message is only the failure's class name; the original
     * stack trace is kept.
     */
    fun withoutMessage(failure: Throwable): Throwable =
        RuntimeException(failure.javaClass.name)
            .apply { stackTrace = failure.stackTrace }

    /**
     * The console line telling how many phrases the voice engine listens for.
     */
    fun listening(entries: List<String>): String =
        "VoiceEngine: программа слушает ${entries.size} фраз"
}

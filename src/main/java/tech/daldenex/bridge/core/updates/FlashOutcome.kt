package tech.daldenex.bridge.core.updates

/**
 * Итог прошивки контроллера.
 */
sealed class FlashOutcome {
    /** Прошивка приняла образ. */
    data class Accepted(val elapsedMs: Long) : FlashOutcome()

    /** Прошивка отвергла образ. */
    data class Rejected(val elapsedMs: Long) : FlashOutcome()

    /** Ответа не было: [waitedMs] — сколько ждали. */
    data class NoAnswer(val elapsedMs: Long, val waitedMs: Long) : FlashOutcome()

    /** Сбой на этапе [stage] с сообщением [message]. */
    data class Failed(val stage: String, val message: String) : FlashOutcome()
}

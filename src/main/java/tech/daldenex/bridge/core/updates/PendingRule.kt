package tech.daldenex.bridge.core.updates

/**
 * Что станет с отложенным обновлением после проверки: найденное заменяет его,
 * «актуально» сбрасывает, а недоступность проверки оставляет как было.
 */
internal object PendingRule {
    fun <T> afterCheck(
        old: T?,
        outcome: CheckOutcome,
        found: T?,
    ): T? =
        when (outcome) {
            // found is used as it is, so a null found also clears the old pending update.
            CheckOutcome.AVAILABLE -> found
            CheckOutcome.UP_TO_DATE -> null
            CheckOutcome.UNAVAILABLE -> old
        }
}

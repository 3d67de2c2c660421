package tech.daldenex.bridge.core.updates

/**
 * Снятые версии, собранные со всех источников канала.
 *
 * [answered] — хоть один источник ответил. Не ответил никто — вердикта нет.
 */
data class WithdrawnResult(val versions: List<String>, val answered: Boolean) {
    /** `null` — вердикта нет. */
    fun verdictFor(installed: String): Boolean? =
        if (answered) isWithdrawn(installed, versions) else null
}

package tech.daldenex.bridge.core.updates

/**
 * Чистое ядро владения вердиктами об обновлении: что делать с вердиктом по его id сессии.
 * committed — сессия, поданная этим launcher'ом ([NO_SESSION], если подачи не было);
 * abandoned — сессии, отменённые abandon'ом.
 */
object SessionIdRule {

    const val NO_SESSION = -1

    /**
     * Order matters: an abandoned id is dropped even when it equals committed.
     */
    fun onVerdict(
        committed: Int,
        abandoned: Set<Int>,
        verdictId: Int,
    ): VerdictIdAction = when {
        verdictId == NO_SESSION -> VerdictIdAction.CLEAR
        // Вердикт отменённой сессии отбрасывается; вердикт чужой сессии при поданной своей — оставляется.
        verdictId in abandoned -> VerdictIdAction.DROP
        // With nothing committed, any id that is not abandoned falls through to CLEAR.
        committed != NO_SESSION && verdictId != committed -> VerdictIdAction.KEEP
        else -> VerdictIdAction.CLEAR
    }
}

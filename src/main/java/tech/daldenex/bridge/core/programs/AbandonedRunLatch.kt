package tech.daldenex.bridge.core.programs

/**
 * Реестр заброшенного запуска: какое поколение помечено и какое максимальное
 * поколение уже завершило поток. Все операции под одной блокировкой.
 */
class AbandonedRunLatch {
    private var abandonedGeneration: Long? = null
    private var abandonedRunId: String? = null
    /**
     * Kept as a maximum, so an out-of-order end of an older generation never rolls it back.
     */
    private var maxEndedGeneration: Long = 0

    @Synchronized fun current(): String? = abandonedRunId

    @Synchronized fun isMarked(runGeneration: Long): Boolean = abandonedGeneration == runGeneration

    @Synchronized fun hasEnded(runGeneration: Long): Boolean = maxEndedGeneration >= runGeneration

    /** Публикует id строго внутри той же mutex-секции, что и проверка окончания. */
    @Synchronized fun abandon(runGeneration: Long, runId: String): AbandonResult {
        // Checked under the same lock as marking, so an already ended generation is never left
        // marked.
        if (hasEnded(runGeneration)) return AbandonResult.ThreadAlreadyEnded
        abandonedGeneration = runGeneration
        abandonedRunId = runId
        return AbandonResult.Marked
    }

    /** Отмечает конец потока; снимает пометку, если заброшено было именно это поколение. */
    @Synchronized fun threadEnded(runGeneration: Long): Boolean {
        maxEndedGeneration = maxOf(maxEndedGeneration, runGeneration)
        // Ends of other generations leave the current mark in place.
        return if (abandonedGeneration == runGeneration) {
            abandonedGeneration = null
            abandonedRunId = null
            true
        } else {
            false
        }
    }
}

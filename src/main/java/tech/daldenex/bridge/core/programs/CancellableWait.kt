package tech.daldenex.bridge.core.programs

/**
 * Ожидание с дедлайном, прерываемое явным сигналом отмены [cancelled].
 *
 * [ready] проверяется первым: если готово, отмену и время уже не смотрим.
 */
class CancellableWait(
    private val nowMs: () -> Long,
    private val pause: (Long) -> Unit,
) {
    sealed interface Outcome {
        /** Условие выполнилось. */
        data object Ready : Outcome

        /** Отменено внешним сигналом. */
        data object Cancelled : Outcome

        /** Дедлайн истёк без готовности. */
        data object TimedOut : Outcome
    }

    fun await(
        timeoutMs: Long,
        pollMs: Long,
        ready: () -> Boolean,
        cancelled: () -> Boolean,
    ): Outcome {
        // The deadline is fixed once, so time spent in ready() or pause() counts against it.
        val end = nowMs() + timeoutMs
        while (true) {
            if (ready()) return Outcome.Ready
            if (cancelled()) return Outcome.Cancelled
            // Even with a zero timeout, ready() and cancelled() are each checked once before
            // giving up.
            if (nowMs() >= end) return Outcome.TimedOut
            pause(pollMs)
        }
    }
}

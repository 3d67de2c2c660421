package tech.daldenex.bridge.core.crash

/**
 * Глобальный UncaughtExceptionHandler. Мы переносим любую фатальную ошибку
 * синхронно в Sentry в рамках крашбюджета, а по истечении или при ошибке
 * безусловно отдаем управление предыдущему обработчику (fallthrough на
 * previous). Вся работа до `previous.uncaughtException` входит в
 * try/finally: её исключение не может помешать каскаду
 * Sentry -> предыдущий обработчик.
 */
public class SentryCrashLink(
    private val sdk: CrashSdk,
    private val killSwitch: KillSwitch,
    private val previous: Thread.UncaughtExceptionHandler?,
    private val limits: CrashLimits = CrashLimits.DEFAULT,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(
        thread: Thread,
        throwable: Throwable,
    ) {
        // Only the call that began the budget ends it, and only after the previous handler has
        // returned.
        val ownsBudget = CrashBudget.begin()
        try {
            val delivered =
                CrashBudget.step("sentry", limits.sentryMs, limits) {
                    // Runs inside the timed step, so its time counts against sentryMs too.
                    killSwitch.onCrash(throwable)
                    sdk.captureUncaught(thread, throwable)
                    sdk.flush(limits.sentryMs)
                }
            // A timeout is reported only on stderr; the previous handler still runs.
            if (!delivered) {
                System.err.println("SentryCrashLink: capture or flush did not end in time")
            }
        } finally {
            try {
                previous?.uncaughtException(thread, throwable)
            } finally {
                if (ownsBudget) CrashBudget.end()
            }
        }
    }

    public companion object {
        /**
         * Ставит связку глобально (`Thread.setDefaultUncaughtExceptionHandler`).
         * Если связка уже установлена, возвращает установленный обработчик.
         */
        public fun install(
            sdk: CrashSdk,
            killSwitch: KillSwitch,
            limits: CrashLimits = CrashLimits.DEFAULT,
        ): Thread.UncaughtExceptionHandler {
            val current = Thread.getDefaultUncaughtExceptionHandler()
            // Avoids chaining a second link, which would capture each crash twice; the passed sdk,
            // killSwitch and limits are then ignored.
            if (current is SentryCrashLink) return current
            return SentryCrashLink(sdk, killSwitch, current, limits).also {
                Thread.setDefaultUncaughtExceptionHandler(it)
            }
        }
    }
}

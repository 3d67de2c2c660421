package tech.daldenex.bridge.core.crash

import tech.daldenex.bridge.core.BridgeLog
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Лучшее-усилие прием Python-ошибок в Sentry.
 *
 * `report()` возвращается немедленно: вся запись идет в bounded
 * single-thread Executor. Очередь ограничена [MAX_QUEUED]: переполнение
 * роняет только Sentry-событие с warn-логом, основной путь выполнения не
 * может быть заторможен или остановлен телеметрией. Через 30 с простоя
 * executor завершает свой тред.
 *
 * Вне-цикл событие Pyanchor (`boundary`) переводится в
 * [PythonErrorReport.fromBoundary] и проходит этим же путем как отдельное
 * событие.
 */
public class PythonErrorReporter(
    private val sdk: CrashSdk?,
    private val log: BridgeLog,
    private val worker: ExecutorService = defaultWorker(),
) {
    /**
     * Ставит [report] в очередь и возвращается немедленно; вне очереди
     * запись либо падает в warn-лог (переполнение), либо не существует
     * ([sdk] == null).
     */
    public fun report(report: PythonErrorReport) {
        // Without an SDK the report is dropped with no log.
        val target = sdk ?: return
        try {
            // Rejected when one task is running and MAX_QUEUED more are waiting; that report is
            // lost, not retried.
            worker.execute {
                // Catching here keeps a failed capture away from the thread's uncaught-exception
                // handler.
                try {
                    target.capturePython(report)
                } catch (t: Throwable) {
                    log.error("PythonErrorReporter: capture failed", t)
                }
            }
        } catch (e: RejectedExecutionException) {
            log.warn("PythonErrorReporter: report dropped, the queue is full: ${e.message}")
        }
    }

    /** Boundary-событие Pyanchor как вне-цикл `PythonException` -> отдельное Sentry-событие. */
    public fun reportBoundary(error: Throwable) {
        try {
            // Building the report can throw too; that error is logged and never reaches the
            // caller.
            report(PythonErrorReport.fromBoundary(error))
        } catch (t: Throwable) {
            log.error("PythonErrorReporter: boundary report not built", t)
        }
    }

    public companion object {
        public const val MAX_QUEUED = 4

        /** Время простоя, после которого тред executor'а завершается. */
        private const val IDLE_SECONDS = 30L

        /**
         * One thread at most; allowCoreThreadTimeOut lets it exit after IDLE_SECONDS idle, and the
         * daemon flag keeps it from holding the JVM open.
         */
        private fun defaultWorker(): ExecutorService =
            ThreadPoolExecutor(
                1,
                1,
                IDLE_SECONDS,
                TimeUnit.SECONDS,
                ArrayBlockingQueue(MAX_QUEUED),
            ) { runnable -> Thread(runnable, "python-error-reporter").apply { isDaemon = true } }
                .apply { allowCoreThreadTimeOut(true) }
    }
}

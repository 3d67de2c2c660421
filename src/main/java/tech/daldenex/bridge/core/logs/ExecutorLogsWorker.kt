/*
 * Runs log building and the snapshot expiry timer on one daemon thread named phone-log; schedule
 * hands back a cancel function, and shutdown discards queued tasks.
 */
package tech.daldenex.bridge.core.logs

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Worker -- один daemon-поток «phone-log»: на нём сборка журнала и таймер срока снимка. */
internal class ExecutorLogsWorker : LogsWorker {
    /**
     * Cancelled timers leave the queue at once instead of waiting out their delay.
     */
    private val executor = ScheduledThreadPoolExecutor(1) { runnable ->
        Thread(runnable, "phone-log").apply { isDaemon = true }
    }.apply { removeOnCancelPolicy = true }

    override fun execute(task: Runnable) {
        executor.execute(task)
    }

    override fun schedule(delayMs: Long, task: Runnable): () -> Unit {
        val future = executor.schedule(task, delayMs, TimeUnit.MILLISECONDS)
        return { future.cancel(false) }
    }

    override fun shutdown() {
        executor.shutdownNow()
    }
}

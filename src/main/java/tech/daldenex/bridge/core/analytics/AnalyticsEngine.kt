package tech.daldenex.bridge.core.analytics

import tech.daldenex.bridge.core.BridgeLog
import java.io.File
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Аналитика Kotlin-ядра: очередь событий на диске и их отправка на сервер.
 *
 * Вся работа с файлом идёт через один однопоточный [ExecutorService],
 * так вызывающий поток не ждёт диска.
 */
class AnalyticsEngine(
    dir: File,
    context: AnalyticsContext,
    network: AnalyticsNetwork,
    clocks: AnalyticsClocks,
    private val log: BridgeLog,
    newId: () -> String = { UUID.randomUUID().toString() },
) {
    // Events are stamped with wall time. elapsedMs goes only to ModuleEventReporter.
    private val clock = clocks.wallMs

    val marker: CrashMarker = markerOf(dir, log)
    private val queue = AnalyticsQueue(dir, context, clock, log, newId)
    private val sender = AnalyticsSender(queue, network.transport, network.baseUrl, clock, log)
    // A single thread runs file tasks in submission order. It is a daemon, so it does not keep the
    // process alive.
    private val queueThread = Executors.newSingleThreadExecutor { r ->
        Thread(r, "analytics-queue").apply { isDaemon = true }
    }
    private val pending = AtomicInteger(0)
    private val started = AtomicBoolean(false)
    /** Репортёр событий модулей; его события идут через [track]. */
    val modules: ModuleEventReporter

    init {
        this.modules = ModuleEventReporter(
            clock = clocks.elapsedMs,
            emit = { name, props -> track(name, props) },
        )
    }

    /**
     * Открывает очередь, заносит `app.started` и найденный маркер сбоя,
     * запускает отправку. Повторный вызов ничего не делает.
     *
     * Возвращает true только когда старт реально выполнен.
     */
    fun start(): Boolean {
        // Only the first caller wins the compare-and-set. started is never reset, so start() after
        // stop() returns false.
        if (!started.compareAndSet(false, true)) {
            return false
        }
        submit { openAndAnnounce() }
        return true
    }

    /**
     * Положить событие в очередь. Вызываемый поток не ждёт диска.
     */
    fun track(name: String, props: Map<String, Any> = emptyMap()) {
        // The timestamp is taken at the call, so time spent waiting in the executor does not shift
        // it.
        val ts = clock()
        // The slot is reserved before the check, keeping the count exact under concurrency. With
        // 100 waiting, the 101st call undoes its increment and returns.
        if (pending.incrementAndGet() > MAX_PENDING) {
            pending.decrementAndGet()
            log.warn("AnalyticsEngine: $name dropped, $MAX_PENDING events already wait")
            return
        }
        val queued = submit {
            try {
                queue.enqueue(name, props, ts)
            } finally {
                pending.decrementAndGet()
            }
        }
        // A rejected task never runs its finally block, so the reservation is released here.
        if (!queued) pending.decrementAndGet()
    }

    /** Дождаться, пока поток очереди выполнит уже поставленные задачи. */
    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    fun flush(timeoutMs: Long = FLUSH_TIMEOUT_MS) {
        // The thread is single and FIFO, so this empty task finishing means all earlier tasks have
        // finished. It does not wait for the sender.
        queueThread.submit { }.get(timeoutMs, TimeUnit.MILLISECONDS)
    }

    fun stop() {
        sender.stop()
        // Queued tasks are discarded and a running one is interrupted, so unwritten events are
        // lost.
        queueThread.shutdownNow()
    }

    /** false, если поток очереди уже остановлен. */
    private fun submit(task: () -> Unit): Boolean {
        return try {
            queueThread.execute {
                try {
                    task()
                } catch (e: Exception) {
                    log.error("AnalyticsEngine: queue task failed", e)
                }
            }
            true
        } catch (e: RejectedExecutionException) {
            log.warn("AnalyticsEngine: stopped, event dropped: ${e.message}")
            false
        }
    }

    private fun openAndAnnounce() {
        // The queue is opened before the first enqueue. createdNow becomes first_run.
        val report = queue.open()
        queue.enqueue(
            AnalyticsCatalog.EVENT_APP_STARTED,
            mapOf("first_run" to report.createdNow),
            clock(),
        )
        // This runs after app.started, so the crash event is queued behind it.
        consumeMarker()
        // Sending starts only after both startup events are queued.
        sender.start()
    }

    /** Превращает маркер сбоя прошлого запуска в событие `app.crashed`. */
    private fun consumeMarker() {
        when (val read = marker.read()) {
            // An unreadable marker is not deleted, so it is read again on the next start.
            CrashMarker.Read.None, CrashMarker.Read.Unreadable -> Unit
            is CrashMarker.Read.Found -> {
                val appended = queue.enqueue(
                    AnalyticsCatalog.EVENT_APP_CRASHED,
                    mapOf(
                        "where" to AnalyticsCatalog.WHERE_KOTLIN,
                        "error_type" to read.errorType,
                    ),
                    clock(),
                )
                // Маркер удаляем только когда событие реально легло, иначе
                // он сохранится до следующего старта.
                if (appended == AppendResult.Ok) marker.delete()
            }
        }
    }

    companion object {
        /** Имя файла маркера сбоя в директории аналитики. */
        const val MARKER_FILE_NAME: String = "crash.marker"

        /** Потолок событий, ожидающих записи в очередь. */
        private const val MAX_PENDING = 100

        private const val FLUSH_TIMEOUT_MS = 10_000L

        fun markerOf(dir: File, log: BridgeLog): CrashMarker =
            CrashMarker(File(dir, MARKER_FILE_NAME), log)
    }
}

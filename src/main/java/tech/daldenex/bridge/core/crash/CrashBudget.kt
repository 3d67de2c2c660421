package tech.daldenex.bridge.core.crash

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Das Zeitbudget einer Absturzbehandlung.
 *
 * Jeder Schritt bekommt sein eigenes Limit ([CrashLimits]), darf aber nie laenger laufen, als vom
 * Gesamtbudget des laufenden Fadens noch uebrig ist.
 */
object CrashBudget {

    private const val NANOS_PER_MS = 1_000_000L

    // Das Budget gilt je Faden.
    private val startedAtNanos = ThreadLocal<Long>()

    /**
     * Startet ein Budget auf dem aktuellen Faden. Liefert false, wenn dort schon eines laeuft.
     */
    fun begin(): Boolean {
        // A nested crash on the same thread keeps the first start time, so the budget is not
        // reset.
        if (startedAtNanos.get() != null) return false
        startedAtNanos.set(System.nanoTime())
        return true
    }

    /** Beendet das Budget des aktuellen Fadens. */
    fun end() = startedAtNanos.remove()

    /**
     * Die verbleibende Zeit des Budgets, nie negativ. Ohne laufendes Budget das volle Gesamtlimit.
     */
    fun remainingMs(limits: CrashLimits): Long {
        val begun = startedAtNanos.get() ?: return limits.overallMs
        // Integer division truncates: 1_999_999 ns count as 1 ms.
        val elapsed = (System.nanoTime() - begun) / NANOS_PER_MS
        return (limits.overallMs - elapsed).coerceAtLeast(0L)
    }

    /**
     * Fuehrt einen Schritt auf einem eigenen Daemon-Faden aus und wartet hoechstens so lange, wie
     * sein eigenes Limit und das Restbudget erlauben. Liefert true, wenn er rechtzeitig fertig wurde.
     */
    fun step(name: String, ownLimitMs: Long, limits: CrashLimits, work: () -> Unit): Boolean {
        // Example: overall 3000 ms, 1200 ms used, Sentry limit 2000 gives min(2000, 1800) = 1800
        // ms.
        val allowedMs = minOf(ownLimitMs, remainingMs(limits))
        if (allowedMs <= 0L) {
            System.err.println("crash step $name skipped: the overall limit is used")
            return false
        }
        val finished = CountDownLatch(1)
        // Daemon, so a step that never ends cannot keep the process alive.
        val worker = Thread({
            try {
                work()
            } catch (e: Throwable) {
                System.err.println("crash step $name failed: $e")
            } finally {
                finished.countDown()
            }
        }, "crash-step-$name").apply { isDaemon = true }
        try {
            worker.start()
        } catch (e: Throwable) {
            // Kein Faden zu haben: der Schritt laeuft blockierend auf dem aufrufenden Faden.
            System.err.println("crash step $name has no thread, runs inline: $e")
            // Inline, the step has no time limit and can block the caller.
            return runInline(name, work)
        }
        return awaitStep(name, finished, allowedMs)
    }

    /** Fuehrt den Schritt auf dem aufrufenden Faden aus. */
    private fun runInline(name: String, work: () -> Unit): Boolean {
        return try {
            work()
            true
        } catch (e: Throwable) {
            System.err.println("crash step $name failed: $e")
            false
        }
    }

    private fun awaitStep(name: String, finished: CountDownLatch, allowedMs: Long): Boolean {
        val delivered = try {
            finished.await(allowedMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that await cleared, so callers can still see it.
            Thread.currentThread().interrupt()
            System.err.println("crash step $name interrupted: $e")
            false
        }
        // Any step that times out or is interrupted counts as not finished, even if it completes
        // later.
        if (!delivered) {
            // Der Schritt laeuft weiter, es wird nur nicht mehr auf ihn gewartet.
            System.err.println("crash step $name abandoned after $allowedMs ms")
        }
        return delivered
    }
}

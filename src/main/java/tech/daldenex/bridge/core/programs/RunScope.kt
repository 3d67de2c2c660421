package tech.daldenex.bridge.core.programs

/**
 * The phone side's view of the current run: its generation, whether it is live and whether a
 * stop was asked for it. Builtins use it to do nothing once the run has ended or was stopped.
 */
class RunScope {
    private var generation = 0L
    private var live = false
    private var cancelled = false

    /** A new run begins; returns its generation. */
    @Synchronized fun start(): Long {
        generation++
        live = true
        cancelled = false
        return generation
    }

    /** Marks the run [gen] stopped; true only if that run is live and was not stopped yet. */
    @Synchronized fun cancel(gen: Long): Boolean {
        if (!live || cancelled || gen != generation) return false
        cancelled = true
        return true
    }

    /** A stop was asked for the live run. False when no run is live. */
    @Synchronized fun stopRequested(): Boolean = live && cancelled

    /** A run is live and was not stopped. */
    @Synchronized fun isLive(): Boolean = live && !cancelled

    /** Runs [block] while the run is live; null otherwise. */
    fun <T> ifLive(block: () -> T): T? = if (isLive()) block() else null

    /** Like [ifLive], but [block] runs under the scope's lock, so the run cannot end meanwhile. */
    @Synchronized fun <T> ifRunning(block: () -> T): T? = if (live && !cancelled) block() else null

    /** The run has ended; [cleanup] runs after it is marked so. */
    fun end(cleanup: () -> Unit) {
        synchronized(this) { live = false }
        cleanup()
    }
}

package tech.daldenex.bridge.core

import tech.daldenex.bridge.core.crash.CrashBudget
import tech.daldenex.bridge.core.crash.CrashLimits

/**
 * Crash recording for the bridge process: the handler writes the crash (`CRASH thread=<name>`
 * with the throwable) to the [BridgeLog], then delegates to the previously installed handler so
 * the process still dies the usual way.
 */
class CrashRecorder(
    private val log: BridgeLog,
    private val limits: CrashLimits,
    private val previous: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {
    /**
     * Uses [CrashLimits.DEFAULT] for the file-log step budget.
     */
    constructor(
        log: BridgeLog,
        previous: Thread.UncaughtExceptionHandler?,
    ) : this(log, CrashLimits.DEFAULT, previous)

    /**
     * Record the crash, then hand it on to the previous handler. The record runs as a step of
     * the shared crash budget, bounded by [CrashLimits.fileLogMs], while the handoff sits in a
     * finally, so a failed record never keeps the previous handler from running.
     */
    override fun uncaughtException(
        thread: Thread,
        throwable: Throwable,
    ) {
        // end() below runs only when this begin returned true, so each end is paired with its own
        // begin.
        val nested = CrashBudget.begin()
        try {
            CrashBudget.step("file-log", limits.fileLogMs, limits) {
                try {
                    // The throwable goes to the log together with the thread name, so the record
                    // identifies which thread died.
                    log.error("CRASH thread=${thread.name}", throwable)
                } catch (t: Throwable) {
                    // Throwable, not Exception: a failing log write must not stop the handoff
                    // below; stderr is the only place left.
                    System.err.println("CrashRecorder: log write failed: $t")
                }
            }
        } finally {
            try {
                // With no previous handler the method returns after recording, and the process
                // keeps running.
                previous?.uncaughtException(thread, throwable)
            } finally {
                if (nested) CrashBudget.end()
            }
        }
    }

    companion object {
        /**
         * Installs a recorder as the default handler; the handler that was installed before
         * becomes its delegate. If the default is already a [CrashRecorder] it is left in place
         * and returned.
         */
        fun installAsDefault(log: BridgeLog): Thread.UncaughtExceptionHandler {
            val existing = Thread.getDefaultUncaughtExceptionHandler()
            // Without this check a second install would chain a recorder to itself and record
            // every crash twice.
            if (existing is CrashRecorder) return existing
            val recorder = CrashRecorder(log, existing)
            Thread.setDefaultUncaughtExceptionHandler(recorder)
            return recorder
        }
    }
}

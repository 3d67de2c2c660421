/*
 * Bundles one run's id, sequence number, thread, output-drop counters and end gate with atomic
 * flags, so threads working on the run can set and read cancel, watchdog, halt, restart and end
 * state without a lock.
 */
package tech.daldenex.bridge.android

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import tech.daldenex.bridge.core.programs.RunEnd
import tech.daldenex.bridge.core.programs.RunEndGate

/** Per-run control state: cancel, watchdog and end-of-run flags. */
internal class RunControl(
    val runId: String,
    val runSeq: Long,
    val thread: Thread,
    val droppedOutBaseline: Long,
    val localOutDropCount: AtomicLong,
    val end: RunEndGate,
) {
    val watchdogStarted = AtomicBoolean(false)

    val faultHaltClaimed = AtomicBoolean(false)

    val cancelRequested = AtomicBoolean(false)

    val cancelReason = AtomicReference<String?>(null)

    val forceRestartClaimed = AtomicBoolean(false)

    val endedBy = AtomicReference<RunEnd?>(null)

    // The first reason wins; later calls only re-set the flag.
    fun markCancel(reason: String) {
        // Storing the reason before raising the flag means a thread that sees cancelRequested true
        // also finds a non-null reason.
        cancelReason.compareAndSet(null, reason)
        cancelRequested.set(true)
    }
}

package tech.daldenex.bridge.core

import tech.daldenex.bridge.core.programs.CancellableWait
import tech.daldenex.bridge.core.programs.RunAdmission

/**
 * Sequences replacing a live link with a newly attached device, without parking the main thread
 * and without letting a run start between stopping the old link and opening the new one.
 *
 * Nothing here touches Android, so the ordering can be tested on the JVM.
 */
class UsbReplaceGate(
    private val nowMs: () -> Long,
    private val pause: (Long) -> Unit,
) {
    /** Device name the replace is pending for. */
    private var pendingFor: String? = null

    /**
     * Every read and write of pendingFor goes through this lock, so begin, admit, cancel and end
     * act in one order.
     */
    private val lock = Any()

    /** Mark a replace as in flight for [deviceName], so [admit] refuses new runs. */
    fun begin(deviceName: String) {
        // A second begin overwrites the first, so the earlier device's awaitRunEnd and end then
        // see the replace as taken over.
        synchronized(lock) { pendingFor = deviceName }
    }

    /**
     * Whether a program or the monitor may start, deciding under the same lock [begin] writes under.
     *
     * The check and the start are one step: a caller reading [pending] first and starting after
     * would leave a window in which a replace could begin. [admitRun] is only invoked while no
     * replace is pending.
     */
    fun admit(admitRun: () -> RunAdmission): RunAdmission = synchronized(lock) {
        // The check and the start run inside one lock, so a begin cannot land between them.
        if (pendingFor != null) RunAdmission.Busy else admitRun()
    }

    /**
     * This is only a snapshot, so starting a run must go through admit.
     */
    fun pending(): Boolean = synchronized(lock) { pendingFor != null }

    /** True only while a replace is pending for [deviceName]. */
    fun isPendingFor(deviceName: String): Boolean = synchronized(lock) { pendingFor == deviceName }

    /**
     * Drop a pending replace for [deviceName] without waiting. A null name clears unconditionally.
     */
    fun cancel(deviceName: String?) {
        synchronized(lock) {
            // Clearing only a matching name stops an abort for an older device from cancelling a
            // newer replace.
            if (deviceName == null || pendingFor == deviceName) pendingFor = null
        }
    }

    /**
     * Wait until [slotFree] reports the run's slot is free or [timeoutMs] elapses, then tell the
     * caller whether to replace. The wait ends early as [UsbReplaceOutcome.Cancelled] once the
     * replace is no longer pending for [deviceName].
     */
    fun awaitRunEnd(
        deviceName: String,
        timeoutMs: Long,
        slotFree: () -> Boolean,
    ): UsbReplaceOutcome {
        // The wait ends early once this device's replace is cancelled or taken over by another
        // begin.
        return when (CancellableWait(nowMs, pause).await(
            timeoutMs,
            POLL_MS,
            slotFree,
            { !isPendingFor(deviceName) },
        )) {
            // Pending is checked again after the wait, so a cancel after the last poll still
            // yields Cancelled.
            CancellableWait.Outcome.Ready -> replaceIfStillPending(deviceName, slotFreed = true)
            CancellableWait.Outcome.TimedOut -> replaceIfStillPending(deviceName, slotFreed = false)
            CancellableWait.Outcome.Cancelled -> UsbReplaceOutcome.Cancelled
        }
    }

    /** End the pending replace; false means a later replace (or a cancel) has taken it over. */
    fun end(deviceName: String): Boolean = synchronized(lock) {
        // This compares and clears in one step, so only the replace's own owner disarms it.
        if (pendingFor != deviceName) false else { pendingFor = null; true }
    }

    private fun replaceIfStillPending(deviceName: String, slotFreed: Boolean): UsbReplaceOutcome {
        return if (isPendingFor(deviceName)) UsbReplaceOutcome.Replace(slotFreed) else UsbReplaceOutcome.Cancelled
    }

    companion object {
        const val POLL_MS: Long = 50
    }
}

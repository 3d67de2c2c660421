/*
 * Holds back run status after beginHold. While the hold lasts, gate returns false and records that
 * a release is owed. The hold ends on a fresh odometry answer, after boundMs, or when a poll
 * cannot be written or is not allowed; onRelease then runs once, and only if a gate call was
 * refused. Every hold change bumps fence. Each posted task captures fence and does nothing once it
 * has moved on, so timers and answers from an older hold cannot end a newer one.
 */
package tech.daldenex.bridge.core

import tech.daldenex.bridge.core.motion.MotionScheduler
import tech.daldenex.bridge.core.motion.OdoAnswer
import tech.daldenex.bridge.core.motion.OdoEpochSerialLink
import tech.daldenex.bridge.core.motion.OdoSnapshot
import tech.daldenex.bridge.core.protocol05.Proto05Codec

class RunStatusHold(
    private val scheduler: MotionScheduler,
    private val onRelease: () -> Unit,
    private val boundMs: Long = ODO_HOLD_BOUND_MS,
) {
    companion object {
        const val ODO_HOLD_BOUND_MS = 500L
    }

    private val lock = Any()
    private var held = false
    /**
     * Set by a refused gate call; it decides whether ending the hold calls onRelease.
     */
    private var owed = false
    private var beganDriveFactor: Double = 1.0
    private var beganRunId: String? = null

    // Bumped on every hold change so stale posted tasks can tell they are outdated.
    private var fence = 0L
    private var boundTask: Runnable? = null

    fun beginHold(runId: String, driveFactor: Double, odometry: OdoEpochSerialLink?) {
        // Old odometry is cleared before the new hold starts, outside the lock.
        odometry?.clearOdometry()
        val oldTask: Runnable?
        synchronized(lock) {
            oldTask = boundTask
            fence += 1
            val gen = fence
            val task = Runnable { releaseIfCurrent(gen) }
            boundTask = task
            held = true
            owed = false
            beganRunId = runId
            beganDriveFactor = driveFactor
            scheduler.postDelayed(task, boundMs)
        }
        // The previous timer is cancelled outside the lock; if it still runs, its generation no
        // longer matches and it does nothing.
        oldTask?.let { scheduler.cancel(it) }
    }

    fun postPoll(odometry: OdoEpochSerialLink?, pollAllowed: Boolean, log: BridgeLog) {
        // A beginHold or clear after this point changes fence and turns the posted work into a
        // no-op.
        val gen = synchronized(lock) { fence }
        val releaseIfUnchanged = {
            // The check and the clear are one locked step, so a hold begun in between is not ended.
            val owedRelease = synchronized(lock) { fence == gen && clear() }
            if (owedRelease) {
                onRelease()
            }
        }
        if (odometry != null && pollAllowed) {
            scheduler.post {
                val current = synchronized(lock) { fence == gen }
                // If the poll cannot be written, no answer will come to end the hold.
                if (current && !writePoll(odometry, log)) {
                    releaseIfUnchanged()
                }
            }
            return
        }
        // Without a link, or with polling disallowed, the hold ends now; onRelease runs only if a
        // gate was refused.
        releaseIfUnchanged()
    }

    fun onBoardAnswer(frame: String, odometry: OdoEpochSerialLink?): Boolean {
        when (val answer = odometry?.onAnswer(frame)) {
            // A stale answer returns false and leaves the hold in place; a fresh answer with null
            // values also leaves it.
            OdoAnswer.Stale -> return false
            is OdoAnswer.Fresh -> if (answer.values != null) onFreshAnswer()
            null -> {}
        }
        return true
    }

    fun snapshotFor(runId: String?, read: () -> OdoSnapshot?): OdoSnapshot? {
        val current = runId == null || hasBegun(runId)
        val snapshot = read() ?: return null
        // A snapshot for a run that has not begun loses its first field.
        return if (current) snapshot else snapshot.copy(null)
    }

    /**
     * Example: during a hold gate returns false and sets owed, and the later release calls
     * onRelease once.
     */
    fun gate(): Boolean {
        synchronized(lock) {
            if (held) {
                owed = true
                return false
            }
        }
        return true
    }

    fun onFreshAnswer() {
        val gen = synchronized(lock) {
            // Because synchronized is inline, this return leaves onFreshAnswer itself, so nothing
            // is posted when no hold is active.
            if (!held) return
            fence
        }
        scheduler.post { releaseIfCurrent(gen) }
    }

    /**
     * Returns true only if a hold was active and owed; it never calls onRelease, so the caller
     * must. beganRunId is kept, so hasBegun and driveFactorFor still match that run.
     */
    fun clear(): Boolean {
        val (wasOwed, task) = synchronized(lock) {
            val pair = (held && owed) to boundTask
            held = false
            owed = false
            boundTask = null
            fence += 1
            pair
        }
        task?.let { scheduler.cancel(it) }
        return wasOwed
    }

    fun hasBegun(runId: String): Boolean = synchronized(lock) { beganRunId == runId }

    fun driveFactorFor(runId: String?, idle: () -> Double): Double {
        val factor = synchronized(lock) {
            // Only the run that began the hold gets its recorded factor; null or any other id
            // falls back to idle().
            if (runId != null && runId == beganRunId) beganDriveFactor else null
        }
        return factor ?: idle()
    }

    private fun releaseIfCurrent(mine: Long) {
        val wasOwed: Boolean
        synchronized(lock) {
            // A generation mismatch means a newer begin or clear has happened since this task was
            // posted.
            if (!held || mine != fence) return
            held = false
            val task = boundTask
            boundTask = null
            task?.let { scheduler.cancel(it) }
            wasOwed = owed
            owed = false
        }
        // onRelease runs outside the lock.
        if (wasOwed) {
            onRelease()
        }
    }
}

/**
 * Writes the `#GD;` status poll to [target]. Returns true only if every byte was written;
 * a failed write is logged and reported as false.
 */
internal fun writePoll(target: OdoEpochSerialLink, log: BridgeLog): Boolean {
    val bytes = Proto05Codec.POLL_ODOMETRY.toByteArray(Charsets.US_ASCII)
    val result = runCatching { target.write(bytes) }
    result.exceptionOrNull()?.let { failure ->
        log.warn("RunStatusHold: #GD; write failed: ${failure.message}")
    }
    // An exception yields null, which counts as 0; a short write of 3 of the 4 bytes also returns
    // false.
    return (result.getOrNull() ?: 0) == bytes.size
}

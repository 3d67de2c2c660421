package tech.daldenex.bridge.core.motion

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.SerialLink

/**
 * The exclusive owner of the board line during a firmware flash: while a flash owns
 * the line, writes of every other writer are dropped.
 *
 * Acquisition is an atomic test-and-set: the owner is one object minted per successful
 * acquisition (identity guards against a stale release). On acquire a stop frame goes
 * out once, through the view made for the new owner.
 *
 * @param viewFor builds the serial view for an acquisition's owner token.
 */
class FlashLineGate(
    private val log: BridgeLog,
    private val lock: ReentrantLock,
    private val viewFor: (Any) -> SerialLink,
) {
    /** The current flash's owner token, or null when no flash owns the line. */
    private var owner: Any? = null
    /**
     * Reset on each acquisition, so every flash logs its first dropped write once.
     */
    private var droppedLogged = false

    private companion object {
        val STOP_LINE = "#M0,0,0,0;\n".toByteArray(Charsets.US_ASCII)
    }

    /**
     * Take ownership or null (another flash owns the line, or the stop frame was not
     * fully written). The returned [FlashSession] carries the exclusive view; closing it
     * releases ownership only if this acquisition is still the live one.
     */
    fun begin(): FlashSession? = lock.withLock {
        // A second flash gets null and sends no stop frame.
        if (owner != null) return@withLock null
        val mine = Any()
        // The owner is set before the view is built and the stop frame written, so admits(mine)
        // already holds during that write.
        owner = mine
        droppedLogged = false
        val exclusive = viewFor(mine)
        stopThenOwn(exclusive)
        // stopThenOwn clears the owner on a short write: null is returned and the line is free for
        // the next begin.
        if (owner == null) null else FlashSession(exclusive) {
            // The identity check keeps a stale session's close from releasing a later flash's
            // ownership.
            lock.withLock { if (owner === mine) owner = null }
        }
    }

    /** A failed or short write of the stop frame releases the owner. */
    private fun stopThenOwn(view: SerialLink) {
        // A throwing write clears the owner and rethrows; withLock still releases the lock, so the
        // line is not left owned.
        val written = try {
            view.write(STOP_LINE)
        } catch (error: Throwable) {
            owner = null
            throw error
        }
        if (written != STOP_LINE.size) {
            owner = null
        }
    }

    /** True iff [writer] owns the line; otherwise the drop is logged once per acquisition. */
    fun admits(writer: Any?): Boolean {
        // Identity comparison: only the token minted for the live acquisition counts as owner.
        if (owner === writer) return true
        if (!droppedLogged) {
            droppedLogged = true
            log.warn("FlashLineGate: a flash owns the board line, writes of other writers are dropped")
        }
        return false
    }
}

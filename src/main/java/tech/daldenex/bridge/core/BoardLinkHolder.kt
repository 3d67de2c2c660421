package tech.daldenex.bridge.core

import java.util.concurrent.atomic.AtomicReference

/**
 * The single owner of the live [BoardLink]: board-level handles read the published instance here.
 * Replacing or clearing the current link tears the previous one down. The atomic only publishes
 * safely.
 */
class BoardLinkHolder(
    private val log: BridgeLog,
) {
    private val current = AtomicReference<BoardLink?>(null)

    fun snapshot(): BoardLink? = current.get()

    /** Publishes [link] and tears down the previous link (its teardown also runs odometry.onLinkLost). */
    fun publish(link: BoardLink) {
        // Tear down through the instance that was live, not through any global route state.
        current.getAndSet(link)?.teardown(log)
    }

    /**
     * Publishes [link] like [publish], reporting whether a link was already live and has been
     * replaced (and torn down).
     */
    fun publishReportingReplace(link: BoardLink): Boolean {
        // getAndSet hands each previous link to exactly one caller, so concurrent publishes never
        // tear the same link down twice.
        val previous = current.getAndSet(link)
        previous?.teardown(log)
        return previous != null
    }

    /** Detach: tear down the current link and forget it. */
    fun clear() {
        // With no live link this returns null and nothing is torn down.
        current.getAndSet(null)?.teardown(log)
    }
}

package tech.daldenex.bridge.core

/**
 * Holds at most one probe: [install] stops the previous probe and starts the
 * new one, [clear] stops and removes the current one. All of it runs under a
 * single lock.
 */
class ProbeSlot<T : Any>(
    private val start: (T) -> Unit,
    private val stop: (T) -> Unit,
) {
    private var current: T? = null
    private val lock = Any()

    fun current(): T? = synchronized(lock) { current }

    /**
     * Store [probe] as the slot value and start it, stopping any previous.
     * [isCurrentSet] is checked under the slot lock; on false nothing is
     * stored, started, or stopped. Returns true iff installed.
     */
    fun install(probe: T, isCurrentSet: () -> Boolean): Boolean =
        synchronized(lock) {
            // The check runs under the slot lock, so no install or clear can run between the check
            // and the swap.
            if (!isCurrentSet()) return false
            val old = current
            current = probe
            // The old probe stops before the new one starts, so two probes never run at once. The
            // start and stop callbacks run while the lock is held.
            old?.let(stop)
            start(probe)
            return true
        }

    fun clear() {
        synchronized(lock) {
            current?.let(stop)
            current = null
        }
    }
}

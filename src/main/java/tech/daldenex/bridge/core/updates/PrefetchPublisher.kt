package tech.daldenex.bridge.core.updates

/**
 * The prefetch publication latch.
 *
 * Prefetch may resolve after another writer has already published a state; an unconditional
 * write would overwrite it. So prefetch publishes under the shared state lock and only into the
 * exact state it started on (or last wrote itself). Once anything else changes the observed
 * state, prefetch stands down permanently.
 */
class PrefetchPublisher<S : Any>(
    private val lock: Any,
    private val expected: S,
    private val current: () -> S?,
    private val write: (S) -> Unit,
) {
    /**
     * Null until the first successful publish, so the baseline is [expected] until then.
     */
    private var own: S? = null
    private var stopped = false

    /** Publish [next] iff nothing else wrote since our last publish; false means stood down. */
    fun publish(next: S): Boolean {
        synchronized(lock) {
            if (stopped) return false
            // Reference identity, not equals: an equal state published by another writer still
            // counts as a foreign write and stands prefetch down.
            if (current() !== (own ?: expected)) {
                stopped = true
                return false
            }
            write(next)
            own = next
            return true
        }
    }

    /**
     * Publishes [shown] if still allowed, then stands down for good. True means shown.
     */
    fun finish(shown: S): Boolean {
        val published = publish(shown)
        // Stops even when the publish was refused, so any later publish returns false.
        synchronized(lock) { stopped = true }
        return published
    }
}

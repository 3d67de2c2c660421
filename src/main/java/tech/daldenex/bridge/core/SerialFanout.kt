package tech.daldenex.bridge.core

/**
 * Fan-out over a single [SerialLink].
 *
 * Turns the one [SerialLink] into several independent [SerialLink] **branches**, each with its
 * own buffered input. Outbound writes from every branch go straight to the one link.
 */
class SerialFanout(private val serial: SerialLink) {

    // One lock guards the branch list and every branch's inbox and subscriptions.
    private val lock = Any()
    /**
     * A branch receives only chunks pumped after it joined this list.
     */
    private val branches = mutableListOf<Branch>()

    /** Register a new buffered branch. Bytes are delivered from this point on. */
    fun branch(name: String): SerialLink = Branch(name).also {
        synchronized(lock) { branches.add(it) }
    }

    /** Drain the shared link and append to every branch inbox (under [lock]). */
    private fun pump() {
        // Runs only inside a branch's readAvailable, so the shared link is drained only when some
        // branch reads, and then for every branch at once.
        while (true) {
            val chunk = serial.readAvailable(CHUNK)
            if (chunk.isEmpty()) break
            // Every branch gets the same chunk. offer copies its bytes into that branch's own
            // deque.
            for (b in branches) b.offer(chunk)
        }
    }

    private inner class Branch(override val name: String) : SerialLink {
        private val inbox = ArrayDeque<Byte>()

        // Guarded by the fan-out lock.
        private var detached = false
        private val subscriptions = mutableListOf<AutoCloseable>()

        fun offer(chunk: ByteArray) {
            for (b in chunk) inbox.addLast(b)
            // For example, with 70 KiB queued, the oldest 6 KiB are discarded and the newest
            // 65,536 bytes remain.
            while (inbox.size > MAX_QUEUED) inbox.removeFirst()  // drop oldest; never deep-queue
        }

        override fun readAvailable(maxBytes: Int): ByteArray = synchronized(lock) {
            pump()
            val n = minOf(maxBytes, inbox.size)
            ByteArray(n) { inbox.removeFirst() }
        }

        /**
         * Writes skip the fan-out lock. The SerialLink contract requires the shared link to accept
         * concurrent writers.
         */
        override fun write(data: ByteArray): Int = serial.write(data)

        override fun close() {
            // Subscriptions are closed after the lock is released, so their close() never runs
            // while holding it.
            val toClose = synchronized(lock) {
                branches.remove(this)
                inbox.clear()
                detached = true
                subscriptions.toList().also { subscriptions.clear() }
            }
            toClose.forEach { it.close() }
        }

        override fun onLinkChange(callback: (Boolean) -> Unit): AutoCloseable {
            // Subscriptions are tracked so close() can release them; one registered after
            // close() is released at once.
            val subscription = serial.onLinkChange(callback)
            val registered = synchronized(lock) {
                if (detached) false else subscriptions.add(subscription)
            }
            // close() ran after the subscription was made, so it is released here and never
            // outlives the branch.
            if (!registered) subscription.close()
            return AutoCloseable {
                synchronized(lock) {
                    subscriptions.remove(subscription)
                }
                subscription.close()
            }
        }

        override val isConnected: Boolean get() = serial.isConnected
    }

    private companion object {
        const val CHUNK = 4096            // pull size from the shared link per drain
        const val MAX_QUEUED = 64 * 1024  // per-branch backlog cap; a slow client can't OOM us
    }
}

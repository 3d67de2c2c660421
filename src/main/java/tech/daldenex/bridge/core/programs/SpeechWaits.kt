package tech.daldenex.bridge.core.programs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

/** Shared blocking waits for one-shot speech callbacks. */
class SpeechWaits(private val stopRequested: () -> Boolean) {
    private val pending = ConcurrentHashMap<String, CountDownLatch>()

    fun register(id: String): CountDownLatch? {
        val latch = CountDownLatch(1)
        // Registering an existing id replaces its latch; done then releases only the newer one.
        pending[id] = latch
        // Re-checked after registration so a stop requested meanwhile cannot leave the caller
        // waiting for a callback that will never be delivered.
        if (stopRequested()) {
            pending.remove(id)
            return null
        }
        return latch
    }

    fun cutIfStopped(cut: () -> Unit) {
        if (stopRequested()) cut()
    }

    /** Releases a previous [register]; duplicate or late callbacks are harmless no-ops. */
    fun done(id: String) {
        pending.remove(id)?.countDown()
    }

    /** Releases every registered wait. */
    fun releaseAll() {
        // Removing entries while iterating the keys is allowed on ConcurrentHashMap and does not
        // throw.
        for (id in pending.keys) done(id)
    }
}

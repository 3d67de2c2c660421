/*
 * Runs one block at a time: a concurrent caller gets busy() without waiting, and the flag resets
 * even if block throws.
 */
package tech.daldenex.bridge.core.updates

import java.util.concurrent.atomic.AtomicBoolean

class SingleFlight {
    private val running = AtomicBoolean(false)

    fun <T> runOrElse(busy: () -> T, block: () -> T): T {
        if (!running.compareAndSet(false, true)) return busy()
        try {
            return block()
        } finally {
            running.set(false)
        }
    }
}

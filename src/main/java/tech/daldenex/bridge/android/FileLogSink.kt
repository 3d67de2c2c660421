package tech.daldenex.bridge.android

import java.util.concurrent.atomic.AtomicReference
import tech.daldenex.bridge.core.BridgeLog

/**
 * Process-wide holder for the file-backed [BridgeLog], so code that only carries its own
 * [BridgeLog] can also reach the file backend. Null until one is registered.
 */
object FileLogSink {
    /**
     * Atomic so a log registered on one thread is seen by readers on others; the last set()
     * replaces any earlier one.
     */
    private val current = AtomicReference<BridgeLog?>(null)

    /** Register the file-backed log. */
    fun set(log: BridgeLog) {
        current.set(log)
    }

    /** The registered file backend, or null if none is registered yet. */
    fun get(): BridgeLog? = current.get()
}

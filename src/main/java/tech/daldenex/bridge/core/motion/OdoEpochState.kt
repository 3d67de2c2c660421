package tech.daldenex.bridge.core.motion

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Per-port reset counters, guarded by [lock].
 */
class OdoEpochState {
    internal val lock = ReentrantLock()
    private val epoch = IntArray(PORT_COUNT)

    companion object {
        const val PORT_COUNT = 4
    }
    fun epochs(): List<Int> = lock.withLock { epoch.toList() }

    /** caller holds the lock */
    internal fun raise(ports: Set<Int>) {
        // Port 1 is index 0. A port outside 1..PORT_COUNT throws.
        ports.forEach { port -> epoch[port - 1]++ }
    }
}

package tech.daldenex.bridge.core.programs

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs the startup stop at most once: only on the first greet, and only when no run is active.
 * Later greets never stop anything.
 */
class StartupStop {
    private val greeted = AtomicBoolean(false)

    fun onGreet(runActive: Boolean, stop: () -> Unit): Boolean {
        // The flag flips even when a run is active, so a skipped startup stop is never retried.
        if (!greeted.compareAndSet(false, true)) return false
        if (runActive) return false
        stop()
        return true
    }
}

package tech.daldenex.bridge.core.motion

/**
 * Per-thread gate: while a thread is inside [enter]/[leave], actions passed to [park]
 * are deferred and run when the outermost [leave] is reached.
 */
class LinkCallbackGate {
    private val depth = ThreadLocal.withInitial { 0 }
    private val parked = ThreadLocal<MutableList<() -> Unit>?>()

    fun enter() = depth.set(depth.get() + 1)

    fun leave() {
        val d = depth.get() - 1
        if (d > 0) {
            depth.set(d)
            return
        }
        // Depth is cleared before the batch runs, so an action that calls park gets false and runs
        // at once instead of being deferred again.
        depth.remove()
        val batch = parked.get() ?: return
        parked.remove()
        for (action in batch) action()
    }

    fun park(action: () -> Unit): Boolean {
        if (depth.get() <= 0) return false
        (parked.get() ?: mutableListOf<() -> Unit>().also { parked.set(it) }).add(action)
        return true
    }
}

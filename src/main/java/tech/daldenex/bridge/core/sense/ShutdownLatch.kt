package tech.daldenex.bridge.core.sense

/**
 * A one-way shut latch: once [shut], [admitsStart] stays false for good.
 */
class ShutdownLatch {
    /**
     * Volatile makes a shut on one thread visible to admitsStart on others.
     */
    @Volatile private var closed = false

    /** Permanently shut this latch. */
    fun shut() {
        closed = true
    }

    /** True until [shut]. */
    fun admitsStart(): Boolean = !closed
}

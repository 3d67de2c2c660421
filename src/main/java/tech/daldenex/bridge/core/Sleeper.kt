package tech.daldenex.bridge.core

/**
 * A blocking wait. The seam lets tests drive waits deterministically instead of sleeping in
 * real time.
 */
fun interface Sleeper {
    /**
     * Implementations may throw if the waiting thread is interrupted.
     */
    @Throws(InterruptedException::class)
    fun sleep(ms: Long)
}

package tech.daldenex.bridge.core.motion

/**
 * Scheduler inyectable: la lógica nunca asume un executor determinado.
 */
interface MotionScheduler {
    /**
     * Nothing here fixes which thread runs r, so callers must not assume one.
     */
    fun post(r: Runnable)
    fun postDelayed(r: Runnable, delayMs: Long)
    fun cancel(r: Runnable)
}

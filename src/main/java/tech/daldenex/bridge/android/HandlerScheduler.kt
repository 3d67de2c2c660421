package tech.daldenex.bridge.android

import android.os.Handler
import android.os.Looper
import tech.daldenex.bridge.core.motion.MotionScheduler

/**
 * [MotionScheduler] backed by an Android [Handler], the main looper's by default.
 */
class HandlerScheduler(
    private val handler: Handler = Handler(Looper.getMainLooper()),
) : MotionScheduler {
    /**
     * Handler.post returns false if the looper is exiting; that result is ignored, so the task is
     * then silently dropped.
     */
    override fun post(r: Runnable) {
        handler.post(r)
    }

    override fun postDelayed(r: Runnable, delayMs: Long) {
        handler.postDelayed(r, delayMs)
    }

    /**
     * Removes every pending post of this same Runnable instance; a run already in progress is not
     * stopped.
     */
    override fun cancel(r: Runnable) {
        handler.removeCallbacks(r)
    }
}

/*
 * Runs a finished run's cleanup at most once: the first claim calls endRunScopedState and passes
 * any thrown error to onCleanupFailure. endDone releases threads waiting in awaitEndDone.
 */
package tech.daldenex.bridge.core.programs

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Идемпотентная чистка завершённого run: выполняется только при первом [claim].
 */
class RunEndGate(
    private val onCleanupFailure: (Throwable) -> Unit = {},
    private val endRunScopedState: () -> Unit,
) {
    private val ended = AtomicBoolean(false)
    private val done = CountDownLatch(1)

    // Returns true only for the caller that wins compareAndSet; all later calls return false.
    fun claim(): Boolean {
        if (!ended.compareAndSet(false, true)) return false
        runCatching { endRunScopedState() }.onFailure(onCleanupFailure)
        return true
    }

    fun endDone() {
        done.countDown()
    }

    // Returns false if the timeout passes before endDone is called.
    fun awaitEndDone(timeoutMs: Long): Boolean = done.await(timeoutMs, TimeUnit.MILLISECONDS)
}

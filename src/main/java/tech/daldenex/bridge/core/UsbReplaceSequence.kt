package tech.daldenex.bridge.core

import java.util.concurrent.RejectedExecutionException

/**
 * Drives one replace: stop the run and wait for it off the main thread, then hop to the main
 * thread to drop the old link and open the new one. The Android specifics sit behind
 * [UsbReplacePlatform].
 */
class UsbReplaceSequence(
    private val gate: UsbReplaceGate,
    private val log: BridgeLog = NoOpBridgeLog,
) {
    fun runReplace(deviceName: String, timeoutMs: Long, platform: UsbReplacePlatform) {
        try {
            // Stopping and waiting run on a worker, so the main thread is never parked while the
            // run winds down.
            platform.runOffMain { stopAndWait(deviceName, timeoutMs, platform) }
        } catch (e: RejectedExecutionException) {
            log.warn("UsbReplaceSequence: $deviceName not replaced, the executor is shut down: $e")
            // The task never ran, so nothing else would disarm the gate; admit would keep refusing
            // runs.
            abort(deviceName, platform)
        }
    }

    // Worker thread. Any failure ends the replace, so the gate never stays armed.
    private fun stopAndWait(deviceName: String, timeoutMs: Long, platform: UsbReplacePlatform) {
        val outcome: UsbReplaceOutcome = try {
            // The stop comes first, because the wait watches for the slot that the stop frees.
            platform.stopRun()
            gate.awaitRunEnd(deviceName, timeoutMs, platform::slotFree)
        } catch (e: InterruptedException) {
            log.warn("UsbReplaceSequence: the wait for $deviceName was interrupted: $e")
            // Restore the interrupt flag for the caller.
            Thread.currentThread().interrupt()
            UsbReplaceOutcome.Cancelled
        } catch (e: Throwable) {
            log.error("UsbReplaceSequence: the stop or the wait for $deviceName failed", e)
            UsbReplaceOutcome.Cancelled
        }

        when (outcome) {
            is UsbReplaceOutcome.Replace -> {
                // A cancel can arrive while this post is queued, so replaceOnMain checks pending
                // again.
                if (!platform.postMain { replaceOnMain(deviceName, outcome.slotFreed, platform) }) {
                    // Nothing will run on the main thread; end the replace here.
                    log.warn("UsbReplaceSequence: the main thread is gone, $deviceName not replaced")
                    abort(deviceName, platform)
                }
            }
            UsbReplaceOutcome.Cancelled -> abort(deviceName, platform)
        }
    }

    // Main thread. If the replace is no longer pending, only the in-flight state is cleared.
    private fun replaceOnMain(deviceName: String, slotFreed: Boolean, platform: UsbReplacePlatform) {
        if (!gate.isPendingFor(deviceName)) {
            platform.clearInFlight()
            return
        }
        if (!slotFreed) log.warn("UsbReplaceSequence: the run slot did not free up within the wait, replacing anyway")
        // A failure before the open completes would leave the gate armed, so it aborts the replace.
        runCatching {
            // The old link is dropped before the connecting phase is raised and the new device is
            // opened.
            platform.disconnect()
            platform.markConnecting()
            // A false end means a cancel or a newer begin already owns the gate, so it is left
            // alone.
            platform.open { if (!gate.end(deviceName)) log.info("UsbReplaceSequence: $deviceName was detached during the open") }
        }.onFailure {
            log.error("UsbReplaceSequence: the replace by $deviceName failed", it)
            abort(deviceName, platform)
        }
    }

    private fun abort(deviceName: String, platform: UsbReplacePlatform) {
        // Only this device's pending replace is cleared, so a newer one stays armed.
        gate.cancel(deviceName)
        platform.clearInFlight()
    }
}

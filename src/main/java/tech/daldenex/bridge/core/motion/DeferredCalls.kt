package tech.daldenex.bridge.core.motion

import kotlin.concurrent.getOrSet

import tech.daldenex.bridge.core.BridgeLog

/**
 * The worklist behind [LinkCallbackGate]: actions requested on the current thread
 * while link-change listeners are being notified, run after the notifications.
 *
 * A [ThreadLocal] worklist, so each thread only runs the actions it queued itself.
 */
internal class DeferredCalls(
    private val log: BridgeLog,
    private val gate: LinkCallbackGate
) {
    private val queued = ThreadLocal<MutableList<() -> Unit>>()

    /**
     * Queue [action] to be run by [runAll] once the current notifications end.
     */
    fun queue(action: () -> Unit) {
        // A list is created lazily, one per thread.
        queued.getOrSet { mutableListOf() } += action
    }

    /**
     * Run every action queued on this thread, in queue order, and clear the worklist.
     * Each action is handed to [LinkCallbackGate.park]; if the gate does not take it,
     * it runs right away.
     */
    fun runAll() {
        val list = queued.get() ?: return
        // The worklist is removed before the loop, so an action that queues more gets a fresh
        // list, run by a later runAll, not this loop.
        queued.remove()
        for (function in list) {
            if (!gate.park { runGuarded(function) }) {
                runGuarded(function)
            }
        }
    }

    /**
     * Run [action], logging instead of propagating an exception it throws, so one
     * failing action does not stop the rest.
     */
    fun runGuarded(action: () -> Unit) {
        try {
            action()
        } catch (error: Exception) {
            log.error("OdoEpochSerialLink: a link-change listener threw", error)
        }
    }
}

package tech.daldenex.bridge.android

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.lan.JsonTrustedLaptopStore
import tech.daldenex.bridge.core.lan.LanAdmission

/**
 * Owns and serializes the [LanAdmission] mutations that teardown must not race against.
 *
 * A single-thread executor runs every [LanAdmission.tap] and [LanAdmission.removeLaptop] through
 * one queue, so a teardown arriving while its laptop is mid-consent queues behind that in-flight
 * tap.
 */
class LanAdmissionHost(context: Context, private val log: BridgeLog) {

    /** This robot's id, or null if unavailable (then there is no admission). */
    val robotId: String? = LanRobotIdStore.get(context)

    /** The trusted-laptop store. */
    val store: JsonTrustedLaptopStore = sharedPreferencesTrustedLaptopStore(context.applicationContext, log)

    /** The admission gate, or null when this robot has no id. */
    val admission: LanAdmission? =
        robotId?.let { LanAdmission(store, it, AndroidLanCard(context.applicationContext, log), log = log) }

    /** Single serial executor: both tap and teardown go through it. */
    private val tapExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "LanAdmission-tap").apply { isDaemon = true }
    }

    /**
     * Submit a card [cardId] verdict to [LanAdmission.tap], serialized with teardown and off the
     * caller's thread.
     */
    fun tap(cardId: Long, allow: Boolean) {
        // execute() throws RejectedExecutionException once shutdown() has run.
        try {
            tapExecutor.execute {
                // A null admission still takes a queue slot, then does nothing.
                admission?.tap(cardId, allow)
            }
        } catch (e: RejectedExecutionException) {
            // Shutdown race: a tap arriving after shutdownNow is dropped, not a crash.
            log.warn("LanAdmissionHost: tap after shutdown ignored: ${e.message}")
        }
    }

    /**
     * Submits [LanAdmission.removeLaptop] to the same single-thread executor as [tap], so it is
     * serialized against an in-flight tap. [onDone] runs on the executor thread with the result
     * (false when there is no admission).
     */
    fun removeLaptop(laptopId: String, onDone: (Boolean) -> Unit) {
        // On rejection onDone is never called, so a caller cannot rely on it to finish a removal.
        try {
            tapExecutor.execute {
                // Reports false both when there is no admission and when removeLaptop returns
                // false.
                onDone(admission?.removeLaptop(laptopId) == true)
            }
        } catch (e: RejectedExecutionException) {
            // Same shutdown race as [tap]: a removal after shutdownNow is dropped, not a crash.
            log.warn("LanAdmissionHost: removal after shutdown ignored: ${e.message}")
        }
    }

    /**
     * Stopping the executor first means no queued tap or removal starts after cancelAll.
     * shutdownNow discards queued work, so pending removals never call onDone, and it only
     * interrupts a task already running without waiting for it.
     */
    fun shutdown() {
        tapExecutor.shutdownNow()
        admission?.cancelAll()
    }
}

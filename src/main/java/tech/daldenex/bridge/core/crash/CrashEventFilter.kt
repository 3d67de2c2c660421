package tech.daldenex.bridge.core.crash

import io.sentry.Hint
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import tech.daldenex.bridge.core.BridgeLog

/**
 * Der letzte Blick, bevor ein Bericht gesendet wird: er wird bereinigt, gedrosselt, gegen die
 * Cache-Grenze geprueft und mit Tags versehen. Scheitert der Filter selbst, wird der Bericht
 * verworfen.
 */
class CrashEventFilter(
    private val cleaner: EventCleaner,
    private val throttle: CrashThrottle,
    private val tags: CrashTags,
    private val cap: EnvelopeCacheCap?,
    private val log: BridgeLog,
) : SentryOptions.BeforeSendCallback {

    override fun execute(event: SentryEvent, hint: Hint): SentryEvent? {
        return try {
            // Cleaning runs before the throttle and the cap, so every later step sees the cleaned
            // event.
            cleaner.clean(event)

            val key = Fingerprints.keyOf(event)
            val verdict = throttle.check(key)
            when {
                // A throttled event is dropped before the cap is asked, so it takes no cache slot.
                !verdict.send -> null
                // Der Cache ist voll: die Drossel gibt den Platz wieder frei.
                cap != null && !cap.admit() -> {
                    // The throttle slot is returned, so an event the cap turned away does not
                    // count as sent.
                    throttle.release(key, verdict.dropped)
                    null
                }
                else -> applyTags(event, verdict.dropped)
            }
        } catch (e: Throwable) {
            // Any failure drops the event, so nothing leaves this filter half processed.
            log.error("CrashEventFilter: event dropped, the filter failed", e)
            null
        }
    }

    private fun applyTags(event: SentryEvent, dropped: Int): SentryEvent {
        event.setTag(TAG_PLATFORM, PLATFORM)
        tag(event, TAG_OS_VERSION) { tags.osVersion() }
        tag(event, TAG_DEVICE_ID) { tags.deviceId() }
        // The tag is set only when earlier events were suppressed.
        if (dropped > 0) event.setTag(TAG_DROPPED, dropped.toString())
        return event
    }

    /** Eine Marke, die nicht zu lesen war, faellt aus; der Bericht geht trotzdem. */
    private fun tag(event: SentryEvent, name: String, read: () -> String?) {
        try {
            read()?.let { event.setTag(name, it) }
        } catch (e: Throwable) {
            log.error("CrashEventFilter: tag $name not read", e)
        }
    }

    companion object {
        const val PLATFORM = "android"
        const val TAG_PLATFORM = "platform"
        const val TAG_OS_VERSION = "os_version"
        const val TAG_DEVICE_ID = "device_id"
        const val TAG_DROPPED = "dropped"
    }
}

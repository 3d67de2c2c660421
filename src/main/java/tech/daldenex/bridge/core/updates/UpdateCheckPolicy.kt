package tech.daldenex.bridge.core.updates

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Who is allowed to start an update check now. Throttling lives in one place
 * and is shared:
 *
 * - at most one check runs at a time;
 * - consecutive checks are no closer than the throttle, but the first one is
 *   always allowed;
 * - scheduled and on-open checks do not start while an update is being
 *   installed;
 * - when the last check reached nobody, the gap is shortened; the background
 *   schedule uses a longer retry than opening the screen.
 */
class UpdateCheckPolicy(
    private val openGapMs: Long = OPEN_GAP_MS,
    private val retryAfterNobodyMs: Long = RETRY_AFTER_NOBODY_MS,
    private val scheduledRetryAfterNobodyMs: Long = SCHEDULED_RETRY_AFTER_NOBODY_MS,
) {
    /** The outcome of the last finished check. */
    data class LastCheck(val at: Long, val reachedNobody: Boolean)

    /**
     * These fields are touched only inside synchronized methods, so starts and finishes on
     * different threads see one state.
     */
    private var inFlight = false
    /**
     * Spacing is measured from the last start, not the last finish; null means no check yet, so
     * the first one always passes.
     */
    private var lastStartedAt: Long? = null
    private var lastReachedNobody = false
    private var last: LastCheck? = null

    /** A scheduled check — [intervalMs] is the one enforced under normal results. */
    @Synchronized
    fun tryStartDue(now: Long, intervalMs: Long, installHolds: Boolean): Boolean {
        if (inFlight || installHolds) return false
        val last = lastStartedAt
        if (last != null) {
            // After a nobody outcome the shorter gap wins: with a 1 h interval the retry is 15
            // min, with 5 min it stays 5 min.
            val gap = if (lastReachedNobody) minOf(scheduledRetryAfterNobodyMs, intervalMs) else intervalMs
            if (now - last < gap) return false
        }
        begin(now)
        return true
    }

    /** "A check on opening the screen". */
    @Synchronized
    fun tryStartOnOpen(now: Long, updateInProgress: Boolean): Boolean {
        if (inFlight || updateInProgress) return false
        val last = lastStartedAt
        if (last != null) {
            // On open, a nobody outcome shortens the wait from 10 min to 1 min.
            val gap = if (lastReachedNobody) retryAfterNobodyMs else openGapMs
            if (now - last < gap) return false
        }
        begin(now)
        return true
    }

    /**
     * Boolean shim over [startManual]: a manual check ignores the spacing and
     * is refused only while a check or an install is running.
     */
    @Synchronized
    fun tryStartManual(now: Long, installHolds: Boolean): Boolean =
        startManual(now, installHolds) == ManualCheckStart.STARTED

    /**
     * The typed version of the rule above: tells why a manual check did not start.
     */
    @Synchronized
    fun startManual(now: Long, installHolds: Boolean): ManualCheckStart = when {
        // A manual start still updates lastStartedAt, so it pushes back the next scheduled and
        // on-open checks.
        inFlight -> ManualCheckStart.CHECK_RUNNING
        installHolds -> ManualCheckStart.INSTALL_RUNNING
        else -> {
            begin(now)
            ManualCheckStart.STARTED
        }
    }

    /** The check is over; [reachedNobody] — nobody found, the network is unavailable. */
    @Synchronized
    fun finished(reachedNobody: Boolean, now: Long = System.currentTimeMillis()) {
        // Must be called once for every started check; until then every other start is refused.
        inFlight = false
        lastReachedNobody = reachedNobody
        last = LastCheck(at = now, reachedNobody = reachedNobody)
    }

    /**
     * The outcome of the last finished check — for the screen to show "checked
     * at HH:MM".
     */
    @Synchronized
    fun lastCheck(): LastCheck? = last

    private fun begin(now: Long) {
        inFlight = true
        lastStartedAt = now
    }

    companion object {
        /** Ten minutes between checks on opening the screen. */
        const val OPEN_GAP_MS = 600_000L

        /** Retry after a "nobody" outcome when opening the screen. */
        const val RETRY_AFTER_NOBODY_MS = 60_000L

        /** The same retry for the background schedule. */
        const val SCHEDULED_RETRY_AFTER_NOBODY_MS = 15 * 60_000L
    }
}

/** "Checked at HH:MM" — in the given time zone, the device's by default. */
fun describeLastCheck(last: UpdateCheckPolicy.LastCheck?, zone: ZoneId = ZoneId.systemDefault()): String {
    if (last == null) return "Ещё не проверялось"
    // last.at is converted in the given zone before formatting, so the shown hour follows that
    // zone.
    val time = HH_MM.format(Instant.ofEpochMilli(last.at).atZone(zone))
    return if (last.reachedNobody) {
        "Проверено в $time — сеть недоступна"
    } else {
        "Проверено в $time"
    }
}

/**
 * A 24-hour clock with two-digit hours: 9:05 pm shows as 21:05.
 */
private val HH_MM = DateTimeFormatter.ofPattern("HH:mm")

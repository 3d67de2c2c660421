package tech.daldenex.bridge.core

/**
 * The reconnect rules: phase tracking, a capped exponential backoff ladder with jitter,
 * and uptime/downtime and keepalive-gap accounting.
 *
 * `attemptCount` keeps counting across closes until a confirmed open ([onLinkUp]) clears it,
 * so repeated flaps escalate the ladder toward the cap.
 *
 * Wall-clock values are Long millis from the injectable `nowMs`.
 */
class LinkState(
  private val nowMs: () -> Long = { System.currentTimeMillis() },
  private val randomUnit: () -> Double = { Math.random() },
  private val baseBackoffMs: Long = 250,
  private val maxBackoffMs: Long = 8000,
  private val jitterFraction: Double = 0.2,
) {

  var phase: LinkPhase = LinkPhase.Disconnected
    private set
  var attemptCount: Int = 0
    private set
  var nextAttemptAtMs: Long = 0
    private set

  // --- transient-disconnect observability ---
  private var lastTransitionAtMs: Long = nowMs()
  // Only onLinkUp sets this, so time spent Connecting counts as downtime.
  private var connectedForAccrual = false // connection state of [lastTransitionAtMs, now]

  var totalUptimeMs: Long = 0
    private set
  var totalDowntimeMs: Long = 0
    private set
  var linkDownEvents: Int = 0
    private set
  var worstKeepaliveGapMs: Long = 0
    private set
  var keepaliveOverrunCount: Int = 0
    private set
  private var lastKeepaliveAtMs: Long? = null

  /** Call when an open is initiated. */
  fun onConnecting() {
    accrue()
    phase = LinkPhase.Connecting
  }

  /** Confirmed open. Only here does the phase advance to Connected and the ladder clear. */
  fun onLinkUp() {
    accrue()
    phase = LinkPhase.Connected
    connectedForAccrual = true
    attemptCount = 0
  }

  /** Call on any close. Schedules the next attempt on the backoff ladder and counts the event. */
  fun onLinkDown() {
    accrue()
    connectedForAccrual = false
    linkDownEvents++
    attemptCount++
    nextAttemptAtMs = nowMs() + computeBackoffMs(attemptCount)
    phase = LinkPhase.Backoff
  }

  // Only the Backoff phase retries; a fresh Disconnected state never reports ready.
  fun readyToRetry(): Boolean = phase == LinkPhase.Backoff && nowMs() >= nextAttemptAtMs

  /** Capped exponential backoff with jitter. */
  private fun computeBackoffMs(attempt: Int): Long {
    // With the defaults, attempts 1, 2, 3 give 250, 500, 1000 ms, and attempt 6 reaches 250 × 32 =
    // 8000, the cap.
    val shift = minOf(attempt - 1, 30) // guard <<(attempt-1) overflow above the cap
    val exp = minOf(baseBackoffMs * (1L shl shift), maxBackoffMs)
    // randomUnit in [0, 1) gives jitter in [-0.2, 0.2), so a capped 8000 ms lands in [6400, 9600).
    val jitter = (randomUnit() - 0.5) * 2.0 * jitterFraction
    // A jitterFraction above 1 could make the product negative; the floor keeps the delay at zero
    // or more.
    return (exp * (1.0 + jitter)).toLong().coerceAtLeast(0)
  }

  /** Accrues [lastTransitionAtMs, now] to uptime or downtime per the connection state before the edge. */
  private fun accrue() {
    val now = nowMs()
    val delta = now - lastTransitionAtMs
    if (connectedForAccrual) totalUptimeMs += delta else totalDowntimeMs += delta
    lastTransitionAtMs = now
  }

  /** Folds one outbound keepalive into the gap watchdog (worst interval + >500ms overruns). */
  fun noteKeepaliveSent(sentAtMs: Long) {
    // The first keepalive only records its time, since there is no earlier one to measure a gap
    // from.
    lastKeepaliveAtMs?.let { prev ->
      val gap = sentAtMs - prev
      if (gap > worstKeepaliveGapMs) worstKeepaliveGapMs = gap
      if (gap > 500) keepaliveOverrunCount++
    }
    lastKeepaliveAtMs = sentAtMs
  }
}

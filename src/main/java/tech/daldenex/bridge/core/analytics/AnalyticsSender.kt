package tech.daldenex.bridge.core.analytics

import tech.daldenex.bridge.core.BridgeLog
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The analytics send loop.
 *
 * One plain HTTP POST per batch to `{baseUrl}/api/v1/events`. Runs a single daemon thread on a fixed delay.
 * A failed POST leaves the batch in place, so it is sent again on a later tick.
 *
 * A tick sends batches while there is work, but stops at the first batch that was not accepted.
 */
class AnalyticsSender(
   private val queue: AnalyticsQueue,
   private val transport: AnalyticsTransport,
   private val baseUrl: () -> String,
   private val clock: () -> Long,
   private val log: BridgeLog,
) {
   private var failures = 0

   // Set after a failure, until the next successful send. Cleared on success, not when the batch empties.
   private var lastFailureLogged = false
   private var executor: ScheduledExecutorService? = null

   private val started = AtomicBoolean(false)

   /**
    * Nothing may be sent until this instant.
    * Set on each failure and cleared on success.
    */
   private var waitUntilMs = 0L


   /**
    * Starts the send loop.
    * At most one loop runs — a second call is ignored and returns false.
    */
   fun start(): Boolean {
      if (!started.compareAndSet(false, true)) return false
      val s = Executors.newSingleThreadScheduledExecutor { Thread(it, "analytics-sender").apply { isDaemon = true } }
      executor = s
      s.scheduleWithFixedDelay({ safeTick() }, 0, TICK_MS, TimeUnit.MILLISECONDS)
      return true
   }


   /**
    * Stops the send loop.
    * [started] stays set, so a stopped sender does not start again.
    */
   fun stop() {
      executor?.shutdownNow()
      executor = null
   }


   fun tick() {
      if (clock() < waitUntilMs) return
      repeat(MAX_BATCHES_PER_TICK) {
         val now = Instant.ofEpochMilli(clock()).toString()
         val one = queue.peekBatch(now)
         if (one.isEmpty()) return
         val sent = sendOne(now, one)
         if (!sent) return
      }
   }

   private fun safeTick() {
      try {
         tick()
      } catch (e: Exception) {
         log.error("AnalyticsSender: tick failed", e)
      }
   }


   /**
    * Sends one batch. Returns true when the server accepted it and it was removed from the queue.
    *
    * The batch is marked attempted before it is posted.
    */
   private fun sendOne(now: String, batch: List<QueuedLine>): Boolean {
      val url = buildUrl()
      if (url == null) {
         fail("analytics URL is empty or invalid")
         return false
      }
      val ids = batch.map { it.eventId }
      queue.markAttempted(ids)
      val result = transport.post(url, BatchBody.build(now, batch), TIMEOUT_MS)
      return when (AnswerClassifier.classify(result)) {
         BatchVerdict.DELETE -> {
            succeed()
            queue.remove(ids.toSet())
         }

         BatchVerdict.DROP_AND_COUNT -> {
            val removed = queue.remove(ids.toSet())
            val lines = batch.count { !it.isDropped }
            if (removed && lines > 0) queue.addLoss("rejected", lines)
            fail("server refused the batch: ${describe(result)}")
            false
         }

         BatchVerdict.KEEP -> {
            fail(describe(result))
            false
         }
      }
   }

   private fun succeed() {
      failures = 0
      waitUntilMs = 0L
      lastFailureLogged = false
   }

   private fun fail(reason: String) {
      failures++
      waitUntilMs = clock() + Backoff.waitMs(failures)
      if (!lastFailureLogged) {
         log.warn("AnalyticsSender: send failed, waiting ${Backoff.waitMs(failures)}${reason}")
      }
      lastFailureLogged = true
   }

   /** The server's own reply text is never quoted. */
   private fun describe(result: TransportResult): String = when (result) {
      is TransportResult.Answer -> "status ${result.status}"
      is TransportResult.TransportFailure -> if (result.timedOut) "timeout" else "offline: ${result.cause.javaClass.simpleName}"
   }


   /** The batch URL, or null when the configured URL can't be used. */
   private fun buildUrl(): String? {
      val base = baseUrl().trim().trimEnd(*charArrayOf())
      if (!base.startsWith("http://") && !base.startsWith("https://")) return null
      return base + PATH
   }

   companion object {
      // Upper bound on the batches sent in one tick.
      private const val MAX_BATCHES_PER_TICK = 1000

      const val PATH = "/api/v1/events"

      const val TIMEOUT_MS = 30_000
      const val TICK_MS = 60_000L
   }
}

package tech.daldenex.bridge.core.analytics

/**
 * The retry schedule after a failed batch: 60 s base, doubling up to a 30-minute cap, reset on success.
 *
 * Pure: a tick asks how long to wait after the failures so far, so the schedule is decided in one place.
 */
object Backoff {
   /** The wait after [failures] consecutive failures — 60 s, 120 s, … capped at 30 min. Zero failures: no wait. */
   fun waitMs(failures: Int): Long {
      if (failures <= 0) return 0
      val doublings = minOf(failures - 1, MAX_DOUBLINGS)
      return minOf(BASE_MS shl doublings, MAX_MS)
   }

   const val BASE_MS = 60_000L
   const val MAX_MS = 30 * 60_000L

   /** 60 s × 2^5 = 32 min: anything past this is the cap already. */
   private const val MAX_DOUBLINGS = 5
}

package tech.daldenex.bridge.core.analytics

import tech.daldenex.bridge.core.crash.CrashBudget
import tech.daldenex.bridge.core.crash.CrashLimits

/**
 * Uncaught-exception handler: writes the crash marker within the crash budget,
 * then hands the error to the handler that was there before.
 */
class CrashHandler(
   private val marker: CrashMarker,
   private val limits: CrashLimits,
   private val previous: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {
   constructor(marker: CrashMarker, previous: Thread.UncaughtExceptionHandler?) : this(marker, CrashLimits.DEFAULT, previous)

   override fun uncaughtException(thread: Thread, error: Throwable) {
      val owned = CrashBudget.begin()

      try {
         CrashBudget.step("marker", limits.markerMs, limits) {
            marker.write(error)
         }
      } finally {
         try {
            previous?.uncaughtException(thread, error)
         } finally {
            if (owned) CrashBudget.end()
         }
      }
   }

   companion object {
      /** Installs as the default handler, wrapping whatever handler was there: a second install is idempotent. */
      fun install(marker: CrashMarker): Thread.UncaughtExceptionHandler {
         val current = Thread.getDefaultUncaughtExceptionHandler()
         if (current is CrashHandler) return current
         val handler = CrashHandler(marker, current)
         Thread.setDefaultUncaughtExceptionHandler(handler)
         return handler
      }
   }
}

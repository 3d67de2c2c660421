package tech.daldenex.bridge.core.analytics

import java.io.IOException

/** The result of appending one event. */
sealed interface AppendResult {
   data object Ok : AppendResult {
      override fun toString(): String = ""
   }

   /** The event never entered the queue. */
   data class Rejected(val why: String) : AppendResult

   /** The queue file could not be written and the event is lost. */
   data class Failed(val cause: IOException) : AppendResult
}

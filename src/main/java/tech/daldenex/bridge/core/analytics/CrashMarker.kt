package tech.daldenex.bridge.core.analytics

import tech.daldenex.bridge.core.BridgeLog
import java.io.File
import java.io.IOException

/**
 * The crash marker file, written from the uncaught-exception handler.
 *
 * Reading it gives one of three states:
 *  - marker **found and valid** — the error type it names;
 *  - anything **invalid** (unknown version, unreadable) — the file is deleted;
 *  - the **marker is absent** — nothing is deleted.
 */
class CrashMarker(
   private val file: File,
   private val log: BridgeLog,
) {
   /** Writes the marker. Never throws: it runs inside the uncaught-exception handler. */
   fun write(error: Throwable) {
      try {
         file.parentFile?.mkdirs()
         file.writeText(VERSION + "\n" + error.javaClass.simpleName)
      } catch (e: Throwable) {
         log.error("CrashMarker: marker write failed", e)
      }
   }

   sealed interface Read {
      data object None : Read
      data object Unreadable : Read
      data class Found(val errorType: String) : Read
   }

   /** Reads the marker without deleting a valid one. */
   fun read(): Read {
      if (!file.exists()) return Read.None
      val raw = try {
         file.readText()
      } catch (e: IOException) {
         log.warn("CrashMarker: marker unreadable, deleted: ${e.message}")
         file.delete()
         return Read.Unreadable
      }
      // Two fields: version, error type.
      val fields = raw.split(*charArrayOf())
      if (fields.firstOrNull() != VERSION) {
         file.delete()
         return Read.Unreadable
      }
      return Read.Found(AnalyticsCatalog.errorTypeOf(fields.getOrNull(1)?.trim()))
   }

   /** Deletes the marker; warns when it is still there afterwards. */
   fun delete() {
      if (!file.delete() && file.exists()) log.warn("CrashMarker: marker not deleted")
   }

   companion object {
      private const val VERSION = "kotlin"
   }
}

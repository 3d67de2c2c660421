package tech.daldenex.bridge.core.analytics

/**
 * Builds the POST body from queue lines — byte for byte `{"sent_at":…,"events":[…]}`.
 *
 * Lines are spliced as the exact bytes the file holds, never re-serialized.
 */
object BatchBody {
   fun build(sentAt: String, lines: List<QueuedLine>): ByteArray =
      (HEAD_PREFIX + sentAt + HEAD_SUFFIX + lines.joinToString(separator = ",") { it.raw } + TAIL).encodeToByteArray()

   /**
    * Bytes of everything in the body that is not an event line.
    */
   fun overheadBytes(sentAt: String): Int = (HEAD_PREFIX + sentAt + HEAD_SUFFIX + TAIL).encodeToByteArray().size

   private const val HEAD_PREFIX = """{"sent_at":""""
   private const val HEAD_SUFFIX = """","events":["""
   private const val TAIL = "]}"
}

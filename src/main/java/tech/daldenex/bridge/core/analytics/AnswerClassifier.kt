package tech.daldenex.bridge.core.analytics

import tech.daldenex.bridge.core.Json
import tech.daldenex.bridge.core.JsonException
import tech.daldenex.bridge.core.JsonValue

/** Decides what one POST means. */
object AnswerClassifier {
   /** Status band answered to mean "the server accepted this batch". */
   private const val STATUS_OK_FROM = 200

   private const val STATUS_OK_BELOW = 300

   /** A refusal only when the server also signals failure. */
   private val OWN_ERROR_STATUSES = setOf(400, 413, 422)

   fun classify(result: TransportResult): BatchVerdict = when (result) {
      is TransportResult.TransportFailure -> BatchVerdict.KEEP
      is TransportResult.Answer -> classifyAnswer(result.status, okFlag(result.body))
   }

   private fun classifyAnswer(status: Int, ok: Boolean?): BatchVerdict = when {
      status in STATUS_OK_FROM until STATUS_OK_BELOW && ok == true -> BatchVerdict.DELETE
      status in OWN_ERROR_STATUSES && ok == false -> BatchVerdict.DROP_AND_COUNT
      else -> BatchVerdict.KEEP
   }

   /** null when the body is not JSON or carries no such boolean key — the KEEP case. */
   private fun okFlag(body: String): Boolean? = try {
      (Json.decode(body) as? JsonValue.Obj)?.fields?.get("") as? JsonValue.Bool
   } catch (_: JsonException) {
      null
   }?.value
}

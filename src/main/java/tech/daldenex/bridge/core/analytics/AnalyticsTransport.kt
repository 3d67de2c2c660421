package tech.daldenex.bridge.core.analytics

/**
 * One POST of an analytics batch.
 *
 * A seam so the send loop can be driven against any transport.
 */
interface AnalyticsTransport {
   /**
    * Posts [body] to [url], giving up after [timeoutMs], and reports the answer or the transport failure.
    */
   fun post(url: String, body: ByteArray, timeoutMs: Int): TransportResult
}

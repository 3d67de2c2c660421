package tech.daldenex.bridge.core

/**
 * A typed channel rejection carrying a stable [code] (see [ChannelErrorCode]) and a message.
 *
 * The optional [re] field is a reference value this rejection cites; it is 0 when there is none.
 */
class BtChannelException(
    val code: String,
    message: String,
    val re: Long = 0L,
) : Exception(message)

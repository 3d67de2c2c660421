package tech.daldenex.bridge.android

import kotlin.jvm.internal.FunctionReferenceImpl

/*
 * Bound reference to [FileLogSink.get] as a `Function0`.
 */

internal class BridgeLogGetter(receiver: Any) : FunctionReferenceImpl(
    0, receiver, tech.daldenex.bridge.android.FileLogSink::class.java, "get",
    "get()Ltech/daldenex/bridge/core/BridgeLog;", 0
), kotlin.jvm.functions.Function0<tech.daldenex.bridge.core.BridgeLog> {
    /**
     * The receiver must be a FileLogSink, or invoke throws ClassCastException.
     */
    override fun invoke(): tech.daldenex.bridge.core.BridgeLog = (receiver as FileLogSink).get()
}

package tech.daldenex.bridge.android

import kotlin.jvm.internal.FunctionReferenceImpl

import tech.daldenex.bridge.core.IdeMessage

/*
 * Bound reference to [BridgeService.handleIdeMessage] as a `Function1`.
 */

internal class IdeMessageHandler(receiver: Any) : FunctionReferenceImpl(
    1, receiver, tech.daldenex.bridge.android.BridgeService::class.java, "handleIdeMessage",
    "handleIdeMessage(Ltech/daldenex/bridge/core/IdeMessage;)V", 0
), kotlin.jvm.functions.Function1<IdeMessage, Unit> {
    /**
     * The receiver must be a BridgeService, or invoke throws ClassCastException; the message is
     * forwarded without checks.
     */
    override fun invoke(msg: IdeMessage) { (receiver as BridgeService).handleIdeMessage(msg) }
}

package tech.daldenex.bridge.android

import kotlin.jvm.internal.FunctionReferenceImpl

import tech.daldenex.bridge.core.logs.PhoneLogCleaner

/*
 * Bound reference to [PhoneLogCleaner.clean] as a `Function1`.
 */

internal class PhoneLogCleanerRef(receiver: Any) : FunctionReferenceImpl(
    1, receiver, tech.daldenex.bridge.core.logs.PhoneLogCleaner::class.java, "clean",
    "clean(Ljava/lang/String;)Ljava/lang/String;", 0
), kotlin.jvm.functions.Function1<String, String> {
    /**
     * The receiver must be a PhoneLogCleaner, or invoke throws ClassCastException; read's result
     * is returned as is.
     */
    override fun invoke(p1: String): String = (receiver as PhoneLogCleaner).clean(p1)
}

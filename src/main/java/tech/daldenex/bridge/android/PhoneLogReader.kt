package tech.daldenex.bridge.android

import kotlin.jvm.internal.FunctionReferenceImpl

import tech.daldenex.bridge.core.logs.PhoneLogFiles

/*
 * Bound reference to [PhoneLogFiles.read] as a `Function1`.
 */

internal class PhoneLogReader(receiver: Any) : FunctionReferenceImpl(
    1, receiver, tech.daldenex.bridge.core.logs.PhoneLogFiles::class.java, "read",
    "read(Z)Ljava/lang/String;", 0
), kotlin.jvm.functions.Function1<Boolean, String> {
    /**
     * The receiver must be a PhoneLogFiles, or invoke throws ClassCastException; the flag goes to
     * read unchanged.
     */
    override fun invoke(p1: Boolean): String = (receiver as PhoneLogFiles).read(p1)
}

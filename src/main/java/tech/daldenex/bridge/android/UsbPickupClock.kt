package tech.daldenex.bridge.android

import kotlin.jvm.internal.FunctionReferenceImpl

/*
 * Reference to [android.os.SystemClock.elapsedRealtime] as a `Function0`.
 */

object UsbPickupClock : FunctionReferenceImpl(
    0, android.os.SystemClock::class.java, "elapsedRealtime", "elapsedRealtime()J", 0
), kotlin.jvm.functions.Function0<Long> {
    /**
     * elapsedRealtime counts milliseconds since boot, including deep sleep, unaffected by
     * wall-clock changes.
     */
    override fun invoke(): Long = android.os.SystemClock.elapsedRealtime()
}

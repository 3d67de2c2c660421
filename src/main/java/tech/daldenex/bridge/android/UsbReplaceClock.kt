package tech.daldenex.bridge.android

import kotlin.jvm.internal.FunctionReferenceImpl

/*
 * Reference to [android.os.SystemClock.elapsedRealtime] as a `Function0`.
 */

object UsbReplaceClock : FunctionReferenceImpl(
    0, android.os.SystemClock::class.java, "elapsedRealtime", "elapsedRealtime()J", 0
), kotlin.jvm.functions.Function0<Long> {
    /**
     * Same clock as UsbPickupClock: milliseconds since boot, including deep sleep.
     */
    override fun invoke(): Long = android.os.SystemClock.elapsedRealtime()
}

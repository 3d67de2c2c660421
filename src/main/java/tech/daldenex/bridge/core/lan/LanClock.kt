package tech.daldenex.bridge.core.lan

/** Injectable clock returning the current time in milliseconds. */
interface LanClock {
    /**
     * Because this is an interface, any source can supply the time, including a fixed clock.
     */
    fun nowMs(): Long
}

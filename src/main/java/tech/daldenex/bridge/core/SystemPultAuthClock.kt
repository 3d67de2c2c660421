package tech.daldenex.bridge.core

/**
 * [PultAuthClock] backed by the system wall clock.
 */
object SystemPultAuthClock : PultAuthClock {
    /**
     * This is wall-clock time, so it jumps if the system clock is changed.
     */
    override fun nowMs(): Long = System.currentTimeMillis()
}

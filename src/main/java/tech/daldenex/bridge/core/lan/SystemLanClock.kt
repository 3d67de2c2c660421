/*
 * Supplies LanClock time from the system wall clock in milliseconds.
 */
package tech.daldenex.bridge.core.lan

object SystemLanClock : LanClock {
    override fun nowMs() = System.currentTimeMillis()
}

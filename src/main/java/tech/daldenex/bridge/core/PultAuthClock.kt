/*
 * Injectable millisecond time source, so token age can be tested deterministically.
 */
package tech.daldenex.bridge.core

fun interface PultAuthClock {
    fun nowMs(): Long
}

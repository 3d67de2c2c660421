/*
 * Gives reconnect delays that double from minMs, capped at maxMs, back to minMs on reset: by
 * default 500, 1000, 2000, 4000, 8000, 15000.
 */
package tech.daldenex.pult.logic

import kotlin.math.min

class ReconnectBackoff(
    private val minMs: Long = 500,
    private val maxMs: Long = 15000,
) {
    private var currentMs = minMs

    fun next(): Long {
        val result = currentMs
        currentMs = min(currentMs * 2, maxMs)
        return result
    }

    fun reset() {
        currentMs = minMs
    }
}

package tech.daldenex.bridge.core

import kotlin.math.min

/**
 * Re-bind delays of the LAN listeners: 500, 1000, 2000 ... ms, capped at 15000, as
 * [SppServer]'s re-listen backoff.
 */
class LanBackoff(
    private val minMs: Long = 500,
    private val maxMs: Long = 15000,
) {
    private var currentMs = minMs

    fun nextDelayMs(): Long {
        val result = currentMs
        currentMs = min(currentMs * 2, maxMs)
        return result
    }

    fun reset() {
        currentMs = minMs
    }
}

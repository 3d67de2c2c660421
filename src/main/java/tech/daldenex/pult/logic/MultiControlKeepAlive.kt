/*
 * Throttles sends for a set of held control ids: any change in the set sends at once, an unchanged
 * non-empty set repeats at most once per periodMs, and an empty set stays silent.
 */
package tech.daldenex.pult.logic

class MultiControlKeepAlive(private val periodMs: Long = 200) {
    private var lastSentAtMs: Long? = null
    private var lastHeldIds = emptySet<String>()

    fun shouldSendNow(nowMs: Long, heldIds: Set<String>): Boolean {
        val changed = heldIds != lastHeldIds
        lastHeldIds = heldIds
        if (changed) {
            lastSentAtMs = nowMs
            return true
        }
        if (heldIds.isEmpty()) return false
        val last = lastSentAtMs
        if (last != null && nowMs - last < periodMs) return false
        lastSentAtMs = nowMs
        return true
    }
}

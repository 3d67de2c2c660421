/*
 * Throttles drive sends: a change of held state sends at once, while held repeats go out at most
 * once per periodMs, and a release sends once, then stays silent.
 */
package tech.daldenex.pult.logic

class DriveKeepAlive(private val periodMs: Long = 200) {
    private var lastHeld = false
    private var lastSentAtMs: Long? = null

    fun shouldSendNow(nowMs: Long, held: Boolean): Boolean {
        val changed = held != lastHeld
        lastHeld = held
        if (changed) {
            lastSentAtMs = nowMs
            return true
        }
        if (!held) return false
        val last = lastSentAtMs
        if (last != null && nowMs - last < periodMs) return false
        lastSentAtMs = nowMs
        return true
    }
}

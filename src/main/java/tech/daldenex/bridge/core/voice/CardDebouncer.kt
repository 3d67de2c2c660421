package tech.daldenex.bridge.core.voice

/**
 * Holds a card until it has been *continuously present* for a hold window, so a one-frame
 * blip does not trigger a command.
 *
 * Per code: a frame missed for longer than the gap window restarts the count; the code fires
 * **once** when the hold is met. A fired card re-arms only after it has been absent for the
 * re-arm window. Codes unseen for a long time are forgotten.
 */
class CardDebouncer(
    private val holdMs: Long = 800,
    private val gapMs: Long = 300,
    private val rearmMs: Long = 1000,
) {
    private class Track(var firstMs: Long, var lastMs: Long, var fired: Boolean = false)

    private val tracks = HashMap<String, Track>()

    /** Feed one frame's card codes. Returns the one [VoiceCommand] that just matured, or null. */
    fun onFrame(codes: Collection<String>, nowMs: Long): VoiceCommand? {
        /**
         * Only built-in codes are tracked, and a code repeated within one frame counts once.
         */
        val seen = codes.map { it.trim() }.filter { CardCodes.command(it) != null }.toSet()
        for (code in seen) {
            val t = tracks[code]
            when {
                t == null -> tracks[code] = Track(firstMs = nowMs, lastMs = nowMs)
                !t.fired && nowMs - t.lastMs > gapMs -> { t.firstMs = nowMs; t.lastMs = nowMs }  // gap ⇒ the presence run restarts
                // A fired card still in view refreshes lastMs, so it re-arms only after 1000 ms
                // out of view by default.
                t.fired && nowMs - t.lastMs >= rearmMs -> tracks[code] = Track(firstMs = nowMs, lastMs = nowMs)  // re-armed
                else -> t.lastMs = nowMs
            }
        }
        /**
         * Unseen codes are forgotten after 4 × max(rearmMs, gapMs), which is 4000 ms by default.
         */
        tracks.entries.removeAll { (code, t) ->
            code !in seen && nowMs - t.lastMs > maxOf(rearmMs, gapMs) * 4
        }
        /**
         * At most one command per frame. Other matured codes stay unfired and can fire on a later
         * frame.
         */
        val matured = seen.firstOrNull { code ->
            val t = tracks.getValue(code)
            !t.fired && nowMs - t.firstMs >= holdMs
        } ?: return null
        tracks.getValue(matured).fired = true
        return CardCodes.command(matured)
    }
}

package tech.daldenex.bridge.core.face

/**
 * The program's face — one compositor over the signals a program sends:
 * the emotion a running program last set ([emotion]), the line it last
 * put on screen ([text]), a short wink ([winkUntilMs]), and a notice from
 * the laptop ([notice]).
 *
 * Hold rules: when a run ends, what it set stays visible for
 * HOLD_AFTER_RUN_MS; a run that failed to start holds a sad face with the
 * reason as its caption for the same time. A next run takes the screen
 * over instantly. A laptop stop line ([stoppedFromLaptop]) is held as well
 * and, once no run is active, shown before the held text.
 *
 * Only text delivered while a run is active is kept, and a fresh run
 * clears the previous run's text.
 *
 * Thread-safe; [clockMs] is injected so the hold windows can be driven
 * deterministically.
 */
internal class ProgramFace(private val clockMs: () -> Long) {

    private var running = false
    private var heldUntilMs = 0L
    private var emotion: String? = null
    private var text: String? = null
    private var winkUntilMs = 0L

    // A laptop stop notice: survives the next run's start only when that
    // run is [noticeRunId]; while [noticeOutranksText] is set it leads over
    // the held text once no run is active.
    private var notice: String? = null
    private var noticeUntilMs = 0L
    private var noticeRunId: String? = null
    private var noticeOutranksText = false

    /** A new run begins — its face and words take the screen over. */
    @Synchronized
    fun runStarted(runId: String = "") {
        // Also zeroes heldUntilMs, ending the previous run's hold at once.
        clear()
        // A String runId never equals a null noticeRunId, so without keepForRunId every start
        // drops the notice.
        if (runId != noticeRunId) notice = null
        noticeRunId = null
        noticeOutranksText = false
        running = true
    }

    @Synchronized
    fun face(name: String) {
        // Calls outside a run are ignored, so late messages can't change a held face.
        if (running) emotion = canonical(name)
    }

    @Synchronized
    fun wink() {
        if (running) winkUntilMs = clockMs() + WINK_MS
    }

    @Synchronized
    fun screenText(value: String) {
        if (running) text = capped(value)
    }

    @Synchronized
    fun runFinished() {
        running = false
        // E.g. finished at 5_000 ms: held until 15_000 ms, then shown() clears it.
        heldUntilMs = clockMs() + HOLD_AFTER_RUN_MS
    }

    /**
     * A run never started — hold the failure visibly. Ignored while a run
     * is active.
     */
    @Synchronized
    fun runFailed(headline: String) {
        if (running) return
        emotion = SAD
        text = capped(headline)
        // Drops a pending wink so the sad face shows at once.
        winkUntilMs = 0L
        heldUntilMs = clockMs() + HOLD_AFTER_RUN_MS
    }

    /**
     * The laptop stopped the active run and said why — [line] gets the
     * same screen hold as a natural finish and, with no run active, leads
     * over the held text. [keepForRunId] names a run whose start keeps it.
     */
    @Synchronized
    fun stoppedFromLaptop(line: String, keepForRunId: String?) {
        notice = capped(line)
        noticeUntilMs = clockMs() + HOLD_AFTER_RUN_MS
        noticeRunId = keepForRunId
        noticeOutranksText = true
    }

    /**
     * Current compose state. `emotion` is null when neither a running nor
     * a held run drives the face, and `text` is null when no live or held
     * text or notice exists.
     */
    @Synchronized
    fun shown(): Shown {
        val now = clockMs()
        // Hold expiry is applied lazily on read; while running, nothing is cleared by time.
        if (!running && now >= heldUntilMs) clear()
        // The notice has its own timer, so it can outlast the held text or expire before it.
        if (now >= noticeUntilMs) notice = null
        // The wink overrides the emotion, even a null one; a wink at 1_000 ms shows until 2_500
        // ms.
        val foreground = if (now < winkUntilMs) WINK else emotion
        // While a run is active its own text leads, and the notice only fills an empty caption.
        val words = if (!running && noticeOutranksText) {
            notice ?: text
        } else {
            text ?: notice
        }
        return Shown(
            emotion = foreground,
            text = words,
        )
    }

    private fun clear() {
        emotion = null
        text = null
        winkUntilMs = 0L
        heldUntilMs = 0L
    }

    data class Shown(val emotion: String?, val text: String?)

    companion object {
        /** How long a finished run's face and words stay on screen. */
        const val HOLD_AFTER_RUN_MS = 10_000L

        /**
         * Cap for the `screen.text` caption, in UTF-16 chars: longer text is
         * cut and ends in an ellipsis. A bound so a caller can't flood the
         * face, not a layout guarantee.
         */
        const val MAX_SCREEN_TEXT_CHARS = 120

        fun capped(value: String): String =
            if (value.length > MAX_SCREEN_TEXT_CHARS) {
                // E.g. 130 chars: the first 119, trailing spaces trimmed, plus the ellipsis, so at
                // most 120 chars.
                value.take(MAX_SCREEN_TEXT_CHARS - 1).trimEnd() + "…"
            } else {
                value
            }

        /** How long a wink shows. */
        const val WINK_MS = 1_500L

        private const val WINK = "wink"
        private const val SAD = "sad"

        /** Alternative names mapped to the face they stand for. */
        private val ALIASES = mapOf("wow" to "surprised", "blink" to WINK)

        /** Trimmed and lowercased — program names are case-insensitive. */
        fun canonical(name: String): String = name.trim().lowercase().let { ALIASES[it] ?: it }
    }
}

package tech.daldenex.bridge.core.face

/**
 * Wraps a `screen.text` caption onto the panel and picks a type size that
 * keeps the whole caption visible: a long phrase renders at a smaller size
 * instead of running past the panel edge, and only text too long even at
 * the smallest size gets its last line ellipsized.
 *
 * Pure logic over an injected [Metrics], so line breaking and size
 * selection work in whatever pixel units the caller measures in.
 *
 * The wrapper is greedy at word boundaries and breaks hard only inside a
 * single word wider than a line. It keeps the caller's explicit `\n` breaks.
 */
object CaptionFit {

    /** Caption sizes, largest first. */
    val SIZES_SP: List<Float> = listOf(22f, 20f, 18f, 16f)

    /**
     * truncated is true only when even the smallest size overflowed and the last kept line was
     * ellipsized.
     */
    data class Fit(val lines: List<String>, val sizeSp: Float, val truncated: Boolean)

    /**
     * Text measuring in sp and converting sp ↔ px. Implementations must be
     * stable: the same (width, size) pair measures the same every time.
     */
    interface Metrics {
        fun widthPx(text: String, sizeSp: Float): Float
        fun lineHeightPx(sizeSp: Float): Float
    }

    fun fit(
        text: String,
        widthPx: Float,
        maxHeightPx: Float,
        metrics: Metrics,
        sizesSp: List<Float> = SIZES_SP,
    ): Fit {
        require(sizesSp.isNotEmpty()) { "at least one caption size" }
        // First size whose wrap fits the height budget renders whole.
        for (size in sizesSp) {
            val lines = wrap(text, widthPx, size, metrics)
            if (lines.size <= linesAllowed(maxHeightPx, size, metrics)) {
                return Fit(lines, size, truncated = false)
            }
        }
        // Too long even at the smallest size: that size, overflow ellipsized.
        val size = sizesSp.last()
        val lines = wrap(text, widthPx, size, metrics)
        val allowed = linesAllowed(maxHeightPx, size, metrics)
        // Reached only when lines.size > allowed, and allowed is at least 1, so lines[allowed - 1]
        // exists. E.g. 5 lines with 3 allowed keeps two lines and ellipsizes the third.
        val kept = lines.take(allowed - 1) + ellipsize(lines[allowed - 1], widthPx, size, metrics)
        return Fit(kept, size, truncated = true)
    }

    private fun linesAllowed(maxHeightPx: Float, sizeSp: Float, metrics: Metrics): Int {
        val lineHeight = metrics.lineHeightPx(sizeSp)
        // A non-positive line height means no height limit and avoids dividing by zero; the loop
        // then always returns whole.
        if (lineHeight <= 0f) return Int.MAX_VALUE
        // E.g. 100 px over 30 px lines gives 3; a panel shorter than one line still gets 1.
        return (maxHeightPx / lineHeight).toInt().coerceAtLeast(1)
    }

    /** Greedy word wrap; explicit `\n` breaks are kept, leading empty lines dropped. */
    fun wrap(text: String, widthPx: Float, sizeSp: Float, metrics: Metrics): List<String> {
        val lines = text.trim().split('\n')
            .flatMap { wrapParagraph(it, widthPx, sizeSp, metrics) }
            .dropWhile { it.isEmpty() }
        // Empty or blank text yields one empty line, never an empty list.
        return lines.ifEmpty { listOf("") }
    }

    private fun wrapParagraph(
        paragraph: String,
        widthPx: Float,
        sizeSp: Float,
        metrics: Metrics,
    ): List<String> {
        val out = mutableListOf<String>()
        var line = ""
        // Runs of spaces and tabs collapse to a single space.
        for (word in paragraph.split(' ', '\t').filter { it.isNotEmpty() }) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            if (metrics.widthPx(candidate, sizeSp) <= widthPx) {
                line = candidate
                continue
            }
            if (line.isNotEmpty()) out += line
            val pieces = if (metrics.widthPx(word, sizeSp) <= widthPx) {
                listOf(word)
            } else {
                breakWord(word, widthPx, sizeSp, metrics)
            }
            // Every piece but the last is a full line; the last seeds the
            // next word's line.
            out += pieces.dropLast(1)
            line = pieces.last()
        }
        // A paragraph with no words still adds one empty line, so blank lines between \n breaks
        // survive.
        out += line
        return out
    }

    /** Per-character chunks for a single word wider than the line. */
    private fun breakWord(
        word: String,
        widthPx: Float,
        sizeSp: Float,
        metrics: Metrics,
    ): List<String> {
        val pieces = mutableListOf<String>()
        var piece = ""
        for (c in word) {
            val candidate = piece + c
            // A piece always takes at least one character, even one wider than the line, so the
            // loop always advances.
            if (piece.isNotEmpty() && metrics.widthPx(candidate, sizeSp) > widthPx) {
                pieces += piece
                piece = c.toString()
            } else {
                piece = candidate
            }
        }
        pieces += piece
        return pieces
    }

    /** Trim trailing characters until "text…" fits; always keeps at least the ellipsis. */
    private fun ellipsize(line: String, widthPx: Float, sizeSp: Float, metrics: Metrics): String {
        var kept = line.trimEnd()
        // If even the ellipsis alone is too wide, the result is just the ellipsis.
        while (kept.isNotEmpty() && metrics.widthPx("$kept$ELLIPSIS", sizeSp) > widthPx) {
            kept = kept.dropLast(1).trimEnd()
        }
        return "$kept$ELLIPSIS"
    }

    const val ELLIPSIS = "…"
}

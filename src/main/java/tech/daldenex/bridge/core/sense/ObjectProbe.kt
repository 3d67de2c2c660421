package tech.daldenex.bridge.core.sense

/**
 * The pure, Android-free logic of the live object-detection feature:
 * the ranking, the fresh-vs-stale verdict, the preview geometry and the tap
 * picking ([rank], [freshCodes], [previewSize], [pick]).
 *
 * An empty feed ranks to an EMPTY best/score rather than a fabricated label.
 */
object ObjectProbe {

    /**
     * Top-2 from per-class confidence scores, each class reduced to its MAX
     * score. A class with no samples is skipped. An EMPTY score map ranks to
     * EMPTY [Ranked.best]/zero score, and a missing runner-up ranks to EMPTY
     * [Ranked.second]/zero score.
     */
    fun rank(scores: Map<String, List<Float>>): Ranked {
        // Classes whose sample list is empty get a null max and drop out. The sort is stable, so
        // equal maxima keep the map's iteration order.
        val top = scores
            .mapNotNull { (label, conf) -> conf.maxOrNull()?.let { label to it } }
            .sortedByDescending { it.second }
        val best = top.getOrNull(0)
        val runnerUp = top.getOrNull(1)
        // With one class, e.g. {"cup": [0.4, 0.9]}, this yields Ranked("cup", 0.9, "", 0).
        return Ranked(best?.first.orEmpty(), best?.second ?: 0f, runnerUp?.first.orEmpty(), runnerUp?.second ?: 0f)
    }

    data class Ranked(val best: String, val score: Float, val second: String, val secondScore: Float)

    /**
     * The longest-side-bounded preview size for a `w x h` frame: identity when it
     * already fits, else the aspect-preserving downscale whose long side is
     * [PREVIEW_MAX_SIDE]. Both dimensions floor at 1 (an extreme panorama never
     * collapses a side to 0).
     */
    fun previewSize(w: Int, h: Int): Pair<Int, Int> {
        val longSide = maxOf(w, h)
        if (longSide <= PREVIEW_MAX_SIDE) return w to h
        /**
         * E.g. 1920x1080 scales by 240/1920 = 0.125 to 240x135. A 10000x10 frame would round its
         * short side to 0, hence the floor of 1 below.
         */
        val scale = PREVIEW_MAX_SIDE.toDouble() / longSide
        return maxOf(1, Math.round(w * scale).toInt()) to maxOf(1, Math.round(h * scale).toInt())
    }

    /**
     * The analysis-frame age: `nowMs - lastFrameMs`, or -1 when no frame was
     * ever recorded (`lastFrameMs <= 0`).
     */
    fun ageMs(lastFrameMs: Long, nowMs: Long): Long =
        if (lastFrameMs <= 0L) -1L else nowMs - lastFrameMs

    /**
     * Whether a preview is wanted right now: [lastAskMs] is the last ask stamp,
     * and the preview rides only while `0 < lastAskMs` and the ask is at most
     * [PREVIEW_WATCH_MS] before [nowMs]. A zero stamp fails to `false`.
     */
    fun wantsPreview(lastAskMs: Long, nowMs: Long): Boolean =
        lastAskMs > 0L && nowMs - lastAskMs <= PREVIEW_WATCH_MS

    /**
     * The labels whose last-seen stamp is at most [FRESH_MS] before [nowMs],
     * in the map's iteration order.
     */
    fun freshCodes(lastSeenMs: Map<String, Long>, nowMs: Long): List<String> =
        lastSeenMs.filterValues { nowMs - it <= FRESH_MS }.keys.toList()

    /** A normalised frame-fraction box (x, y, width, height). */
    data class Frac(val x: Double, val y: Double, val w: Double, val h: Double)

    /**
     * Intersection over union of two [Frac] boxes. Disjoint boxes have IoU 0, and
     * a non-positive union yields 0.
     */
    fun iou(a: Frac, b: Frac): Double {
        // Overlap extents clamp at 0, so disjoint or merely touching boxes give zero intersection.
        val ix = maxOf(0.0, minOf(a.x + a.w, b.x + b.w) - maxOf(a.x, b.x))
        val iy = maxOf(0.0, minOf(a.y + a.h, b.y + b.h) - maxOf(a.y, b.y))
        val inter = ix * iy
        val union = a.w * a.h + b.w * b.h - inter
        // E.g. (0,0,1,1) vs (0.5,0,1,1): intersection 0.5, union 1.5, IoU about 0.33.
        return if (union <= 0.0) 0.0 else inter / union
    }

    /**
     * The index of the candidate in [things] with the highest IoU against the
     * [clicked] box, or -1 when none reaches [minIou]. On an equal IoU the later
     * candidate wins.
     */
    fun pick(things: List<Frac>, clicked: Frac, minIou: Double = 0.5): Int {
        var best = -1
        var bestIou = minIou // a candidate must at least reach the floor to pick
        things.forEachIndexed { i, box ->
            val overlap = iou(box, clicked)
            // Using >= lets a candidate exactly at minIou win, and lets a later equal IoU replace
            // an earlier one.
            if (overlap >= bestIou) {
                bestIou = overlap
                best = i
            }
        }
        return best
    }

    /** Fresh within this many ms of now = the frame flow is moving. */
    const val FRESH_MS = 1_500L

    /** The preview's longest-side cap (px). */
    const val PREVIEW_MAX_SIDE = 240

    /** How long after an ask the preview stays wanted. */
    const val PREVIEW_WATCH_MS = 2_000L
}

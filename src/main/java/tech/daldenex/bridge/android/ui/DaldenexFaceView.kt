package tech.daldenex.bridge.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.PathParser
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * Native Android renderer for the face system.
 *
 * Canvas: 400x300, mouth at y=214, eyes centered at y=112. Each emotion holds
 * up to three SVG paths: an optional mouth, a left eye and a right eye. Paths
 * are parsed once and cached. The background is painted by drawColor and ink
 * traces via paths, which keeps the face resolution-independent.
 *
 * Blink + gaze idle animation: eye openness scales vertically around the
 * eyes' center, triangle-wave blink (0.18s in total, 2.5-6s idle after).
 *
 * With a skin set and a portrait view, the skin plate is drawn under the
 * vector face. Otherwise only the vector face is drawn.
 */
class DaldenexFaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    enum class Mode { NIGHT, DAY }

    /**
     * Each string is SVG path data in its own coordinates. A null mouth draws no mouth.
     */
    data class Emotion(
        val mouth: String?,
        val leftEye: String,
        val rightEye: String
    )

    var mode: Mode = Mode.NIGHT
        set(value) {
            field = value
            invalidate()
        }

    var emotion: String = "neutral"
        set(value) {
            // Unknown names fall back to "neutral", so an emotion always names a key in EMOTIONS.
            field = if (value in EMOTIONS) value else "neutral"
            invalidate()
        }

    /** Optional cartoon plate drawn behind the face in portrait views.
     * It is rendered into a cached bitmap once per view size. */
    var skin: Drawable? = null
        set(value) {
            field = value
            releaseSkinCache()
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pathCache = HashMap<String, Path>()
    private val boundsCache = HashMap<String, RectF>()
    private val bounds = RectF()

    // --- idle animation state ---
    private var eyeOpen = 1f
    private var blinking = false
    private var blinkPhase = 0f
    private var nextBlinkAtMs = 0L
    private var gazeX = 0f
    private var gazeY = 0f
    private var targetGazeX = 0f
    private var targetGazeY = 0f
    private var nextGazeAtMs = 0L
    private var lastFrameMs = 0L

    /**
     * Calling this mid-blink restarts the blink from fully open. The automatic timer is
     * rescheduled when this blink ends.
     */
    fun blink() {
        blinking = true
        blinkPhase = 0f
        invalidate()
    }

    private val backgroundColor: Int
        get() = if (mode == Mode.NIGHT) BLACK else YELLOW

    /**
     * Ink and background swap between modes, so the face is always one color on the other.
     */
    private val ink: Int
        get() = if (mode == Mode.NIGHT) YELLOW else BLACK

    override fun onDraw(canvas: Canvas) {
        val now = System.currentTimeMillis()
        // The first frame after start, attach or becoming visible gets dt 0, because lastFrameMs
        // is 0 then. Later steps are capped at 0.1s. Without the cap, a long pause would finish a
        // whole blink and snap the gaze in one frame. Even 0.1s advances an 0.18s blink by about
        // 0.56 of its phase.
        val dt = if (lastFrameMs == 0L) 0f
        else ((now - lastFrameMs) / 1000f).coerceAtMost(0.1f)
        lastFrameMs = now
        // The state advances before drawing, so this frame shows the new openness and gaze.
        // Scheduling runs after, once the new state is known.
        advance(now, dt)

        canvas.drawColor(backgroundColor)
        paint.color = ink

        val emotion = EMOTIONS[emotion] ?: EMOTIONS.getValue("neutral")
        val drawable = skin
        var scale: Float
        var ox: Float
        var oy: Float
        // Portrait with a skin: paint the full 1080x2400 cartoon plate, then
        // place the vector face on the plate's eye anchor. Otherwise the
        // vector face is fit into the view on its own.
        if (height >= width && drawable != null) {
            scale = min(width / SKIN_REF_W, height / SKIN_REF_H)
            ox = (width - SKIN_REF_W * scale) / 2f
            oy = (height - SKIN_REF_H * scale) / 2f
            ensureSkinCache(drawable, width, height, scale, ox, oy)
            skinCache?.let { canvas.drawBitmap(it, 0f, 0f, null) }
            // The eye anchor is given in plate pixels.
            val s2 = scale * FACE_REF_SCALE
            // This maps the face's eye point onto the plate anchor. For a 1080x2400 view, scale is
            // 1 and ox, oy are 0. Then ox = 540 - 3.2292 * 200 ≈ -105.8 and oy = 920 - 3.2292 *
            // 112 ≈ 558.3.
            ox = ox + FACE_EYE_TARGET_X * scale - s2 * EYE_X
            oy = oy + FACE_EYE_TARGET_Y * scale - s2 * EYE_Y
            scale = s2
        } else {
            // This fits the 400x300 canvas and letterboxes it. For example, an 800x800 view gives
            // scale min(2, 2.67) = 2, ox 0 and oy (800 - 600) / 2 = 100.
            scale = min(width / VW, height / VH)
            ox = (width - VW * scale) / 2f
            oy = (height - VH * scale) / 2f
        }
        canvas.save()
        canvas.translate(ox, oy)
        canvas.scale(scale, scale)

        drawEyePair(canvas, emotion)
        emotion.mouth?.let {
            // The mouth drifts with the gaze, less than the eyes do.
            drawCentered(canvas, it, MOUTH_X + gazeX * GAZE_MOUTH, MOUTH_Y + gazeY * GAZE_MOUTH, 1f)
        }

        canvas.restore()
        scheduleNextFrame(now)
    }

    // Keep the animation alive only while something is moving. Gaze chasing
    // runs at 40ms until it settles; otherwise sleep until the next blink or
    // gaze due time, so attached idle faces stop costing frames.
    private fun scheduleNextFrame(now: Long) {
        // A detached or hidden view posts nothing. onAttachedToWindow and
        // onWindowVisibilityChanged restart the loop with invalidate.
        if (!isAttachedToWindow || windowVisibility != VISIBLE) return
        val gazeMoving =
            kotlin.math.abs(targetGazeX - gazeX) >= GAZE_EPSILON ||
            kotlin.math.abs(targetGazeY - gazeY) >= GAZE_EPSILON
        val delay = if (blinking || gazeMoving) {
            FRAME_MS
        } else {
            (minOf(nextBlinkAtMs, nextGazeAtMs) - now).coerceIn(FRAME_MS, 5_000L)
        }
        postInvalidateDelayed(delay)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resetting makes the first frame after reattach use dt 0 instead of the detached time.
        lastFrameMs = 0L
        invalidate()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == VISIBLE) {
            lastFrameMs = 0L
            invalidate()
        }
    }

    // Draw both eye shapes under one translate/scale. The pair scales
    // vertically around its combined center, so a blink closes both eyes to a
    // line through their middle.
    private fun drawEyePair(canvas: Canvas, emotion: Emotion) {
        val lp = pathFor(emotion.leftEye)
        val rp = pathFor(emotion.rightEye)
        val lb = boundsFor(emotion.leftEye)
        val rb = boundsFor(emotion.rightEye)
        val w = max(lb.right, rb.right) - min(lb.left, rb.left)
        val h = max(lb.bottom, rb.bottom) - min(lb.top, rb.top)
        // Center the pair at the eye point, shifted by the gaze.
        val cx = EYE_X + gazeX * GAZE_EYE - w / 2f - min(lb.left, rb.left)
        val cy = EYE_Y + gazeY * GAZE_EYE - h / 2f - min(lb.top, rb.top)
        canvas.save()
        canvas.translate(cx, cy)
        // centerY is in the pair's local path coordinates. The translate, scale, translate order
        // pins that line while the scale squashes both eyes toward it.
        val centerY = min(lb.top, rb.top) + h / 2f
        canvas.translate(0f, centerY)
        // Openness never drops below 0.04, so a closed eye stays a thin line. The scale on that
        // axis never reaches zero.
        canvas.scale(1f, eyeOpen.coerceAtLeast(0.04f))
        canvas.translate(0f, -centerY)
        canvas.drawPath(lp, paint)
        canvas.drawPath(rp, paint)
        canvas.restore()
    }

    // Center a feature at (cx, cy) from its path bounds so it never shifts
    // with path geometry.
    private fun drawCentered(canvas: Canvas, data: String, cx: Float, cy: Float, scale: Float) {
        val path = pathFor(data)
        val b = boundsFor(data)
        canvas.save()
        // Centering uses the bounds, so a path's own origin offset has no effect. A mouth authored
        // at x 43..143 lands centered on MOUTH_X all the same.
        canvas.translate(cx - b.width() * scale / 2f - b.left * scale, cy - b.height() * scale / 2f - b.top * scale)
        canvas.scale(scale, scale)
        canvas.drawPath(path, paint)
        canvas.restore()
    }

    // Blink: triangle wave 1 -> 0 -> 1 in BLINK_SECONDS, then idle 2.5-6s.
    // Gaze: glide toward a new random point every 4-9s, in [-1, 1].
    private fun advance(now: Long, dt: Float) {
        // A nextBlinkAtMs of 0 marks "not started". The first blink and the first gaze move both
        // fall 2s after the first frame.
        if (nextBlinkAtMs == 0L) {
            nextBlinkAtMs = now + 2_000
            nextGazeAtMs = nextBlinkAtMs
        }
        if (!blinking && now >= nextBlinkAtMs) {
            blinking = true
            blinkPhase = 0f
        }
        if (blinking) {
            blinkPhase += dt / BLINK_SECONDS
            // This is a triangle wave over phase 0..1. Phase 0.25 gives 0.5 (closing) and 0.75
            // gives 0.5 (opening). Phase 0.5 is fully shut.
            eyeOpen = if (blinkPhase < 0.5f) 1f - 2f * blinkPhase else 2f * (blinkPhase - 0.5f)
            if (blinkPhase >= 1f) {
                blinking = false
                eyeOpen = 1f
                // The idle gap is measured from the end of the blink, not its start.
                nextBlinkAtMs = now + Random.nextLong(2_500, 6_000)
            }
        }
        if (now >= nextGazeAtMs) {
            targetGazeX = Random.nextFloat() * 2f - 1f
            targetGazeY = Random.nextFloat() * 2f - 1f
            nextGazeAtMs = now + Random.nextLong(4_000, 9_000)
        }
        // The gaze approaches its target exponentially. At a 40ms frame it closes 32% of the
        // remaining gap. min(1, ...) stops it overshooting when dt * 8 exceeds 1.
        gazeX += (targetGazeX - gazeX) * min(1f, dt * 8f)
        gazeY += (targetGazeY - gazeY) * min(1f, dt * 8f)
    }

    private fun pathFor(data: String): Path {
        // Paths are cached per path string. Only strings from EMOTIONS reach this method, so the
        // cache stays bounded.
        return pathCache.getOrPut(data) { PathParser.createPathFromPathData(data) }
    }

    private fun boundsFor(data: String): RectF {
        // Bounds are cached alongside the path, so centering never reparses a path or recomputes
        // its bounds.
        return boundsCache.getOrPut(data) {
            RectF().also { pathFor(data).computeBounds(it, true) }
        }
    }

    // Skin is authored as a 1080x2400 plate. Rendered once at the view's size
    // and cached, then blitted.
    private var skinCache: Bitmap? = null
    private var skinCacheW = 0
    private var skinCacheH = 0

    private fun ensureSkinCache(
        drawable: Drawable,
        w: Int,
        h: Int,
        scale: Float,
        ox: Float,
        oy: Float
    ) {
        // The cache is keyed only on the view size. scale, ox and oy derive from width and height,
        // so an equal size yields the same bitmap. A new skin clears the cache through the setter.
        if (skinCache != null && skinCacheW == w && skinCacheH == h) return
        releaseSkinCache()
        // Bitmap.createBitmap throws on a zero or negative size, so an unlaid-out view leaves the
        // cache empty. In that case no plate is drawn.
        if (w <= 0 || h <= 0) return
        // The bitmap is the full view size, with the plate letterboxed inside it. That is why
        // onDraw blits it at (0, 0).
        drawable.setBounds(
            Math.round(ox), Math.round(oy),
            Math.round(ox) + Math.round(SKIN_REF_W * scale), Math.round(oy) + Math.round(SKIN_REF_H * scale)
        )
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        drawable.draw(Canvas(bitmap))
        skinCache = bitmap
        skinCacheW = w
        skinCacheH = h
    }

    private fun releaseSkinCache() {
        // Recycling frees the pixels at once. skinCache is nulled with it, so the recycled bitmap
        // is never drawn.
        skinCache?.recycle()
        skinCache = null
        skinCacheW = 0
        skinCacheH = 0
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Detaching frees the plate bitmap. The next draw after reattach rebuilds it.
        releaseSkinCache()
    }

    private companion object {
        private const val VW = 400f
        private const val VH = 300f
        private const val MOUTH_X = 200f
        private const val MOUTH_Y = 214f
        private const val EYE_X = 200f
        private const val EYE_Y = 112f
        // Placement on the skin plate: the vector face is scaled by
        // FACE_REF_SCALE and its eye point lands on the plate's eye anchor.
        private const val FACE_REF_SCALE = 3.2292001f
        private const val FACE_EYE_TARGET_X = 540f
        private const val FACE_EYE_TARGET_Y = 920f
        private const val SKIN_REF_W = 1080f
        private const val SKIN_REF_H = 2400f
        // Gaze amplitudes (canvas px at offset 1). Eyes move most, the
        // mouth only drifts a little.
        private const val GAZE_EYE = 7f
        private const val GAZE_MOUTH = 3f
        /**
         * A gaze within this distance of its target on both axes counts as settled. Frames then
         * drop to the idle schedule.
         */
        private const val GAZE_EPSILON = 0.01f
        private const val FRAME_MS = 40L
        private const val BLINK_SECONDS = 0.18f

        private val BLACK = Color.rgb(0x0A, 0x0A, 0x0B)
        private val YELLOW = Color.rgb(0xFF, 0xF2, 0x00)

        private val EMOTIONS: Map<String, Emotion> = mapOf(
            "neutral" to Emotion(
                mouth = null,
                leftEye = "M0 46.8987C0 19.5411 17.9826 0 44 0C70.0174 0 88 19.5411 88 46.8987C88 51.5885 83.0261 54.7151 78.8174 51.9794C68.487 44.9446 57.7739 39.8639 44 39.8639C30.2261 39.8639 19.513 44.9446 9.18261 51.9794C4.97391 54.7151 0 51.5885 0 46.8987Z",
                rightEye = "M108 46.8987C108 19.5411 125.983 0 152 0C178.017 0 196 19.5411 196 46.8987C196 51.5885 191.026 54.7151 186.817 51.9794C176.487 44.9446 165.774 39.8639 152 39.8639C138.226 39.8639 127.513 44.9446 117.183 51.9794C112.974 54.7151 108 51.5885 108 46.8987Z"
            ),
            "happy" to Emotion(
                mouth = "M43 115.255C43 125.255 58 131.255 93 131.255C128 131.255 143 125.255 143 115.255C143 111.255 139 109.255 135 110.255C123 115.255 110 117.255 93 117.255C76 117.255 63 115.255 51 110.255C47 109.255 43 111.255 43 115.255Z",
                leftEye = "M193 50.4231C193 37.5433 188.61 24.6635 179.555 14.7981C170.226 4.65865 158.701 0 148 0C137.299 0 125.774 4.65865 116.445 14.7981C107.39 24.6635 103 37.5433 103 50.4231C103 54.2596 104.921 57 107.939 57C111.232 57 113.152 54.8077 114.799 51.2452C120.561 38.9135 132.634 30.6923 148 30.6923C163.366 30.6923 175.439 38.9135 181.201 51.2452C182.848 54.8077 184.768 57 188.061 57C191.079 57 193 54.2596 193 50.4231Z",
                rightEye = "M90 50.4231C90 37.5433 85.6098 24.6635 76.5549 14.7981C67.2256 4.65865 55.7012 0 45 0C34.2988 0 22.7744 4.65865 13.4451 14.7981C4.39024 24.6635 0 37.5433 0 50.4231C0 54.2596 1.92073 57 4.93902 57C8.23171 57 10.1524 54.8077 11.7988 51.2452C17.561 38.9135 29.6341 30.6923 45 30.6923C60.3659 30.6923 72.439 38.9135 78.2012 51.2452C79.8476 54.8077 81.7683 57 85.061 57C88.0793 57 90 54.2596 90 50.4231Z"
            ),
            "sad" to Emotion(
                mouth = "M48 113C48 103 63 97 98 97C133 97 148 103 148 113C148 117 144 119 140 118C128 113 115 111 98 111C81 111 68 113 56 118C52 119 48 117 48 113Z",
                leftEye = "M0.144721 32.7761C2.23945 20.1007 13.9101 8.16223 28.7228 2.70885C43.2363 -2.59714 60.2933 -0.0915309 71.6647 10.0783C79.2955 16.8582 83.7842 24.8171 82.8864 29.5336C82.4376 31.8918 80.3429 32.9235 77.9489 31.7444C66.4279 25.9962 53.261 23.7854 40.0942 25.7015C26.4784 27.7649 14.6582 34.1026 5.98003 41.0299C2.68832 43.6829 -0.753019 40.8825 0.144721 32.7761Z",
                rightEye = "M195.857 32.7761C193.788 20.1007 182.258 8.16223 167.623 2.70885C153.285 -2.59714 136.433 -0.0915309 125.199 10.0783C117.66 16.8582 113.225 24.8171 114.112 29.5336C114.556 31.8918 116.625 32.9235 118.99 31.7444C130.372 25.9962 143.381 23.7854 156.389 25.7015C169.841 27.7649 181.518 34.1026 190.092 41.0299C193.344 43.6829 196.744 40.8825 195.857 32.7761Z"
            ),
            "angry" to Emotion(
                mouth = "M49 117C49 107 64 101 99 101C134 101 149 107 149 117C149 121 145 123 141 122C129 117 116 115 99 115C82 115 69 117 57 122C53 123 49 121 49 117Z",
                leftEye = "M11.5014 0.00330149C20.9917 -0.198565 41.1837 8.88544 62.5873 19.3825C72.2795 24.2273 78.9429 27.8609 81.9717 30.8889C83.587 32.5039 83.1832 34.5225 81.5678 36.1375C76.5198 41.386 70.0583 47.6439 62.3854 52.6905C53.097 58.5447 40.578 59.3521 29.6742 56.1223C17.1552 52.4887 7.26106 44.2121 2.61689 34.3207C-0.411918 27.6591 -0.613838 18.7769 1.00153 12.7209C2.41497 6.6649 6.04954 1.61824 11.5014 0.00330149Z",
                rightEye = "M185.499 0.00330149C176.008 -0.198565 155.816 8.88544 134.413 19.3825C124.721 24.2273 118.057 27.8609 115.028 30.8889C113.413 32.5039 113.817 34.5225 115.432 36.1375C120.48 41.386 126.942 47.6439 134.615 52.6905C143.903 58.5447 156.422 59.3521 167.326 56.1223C179.845 52.4887 189.739 44.2121 194.383 34.3207C197.412 27.6591 197.614 18.7769 195.998 12.7209C194.585 6.6649 190.95 1.61824 185.499 0.00330149Z"
            ),
            "surprised" to Emotion(
                mouth = "M89 157C98.9411 157 107 146.703 107 134C107 121.297 98.9411 111 89 111C79.0589 111 71 121.297 71 134C71 146.703 79.0589 157 89 157Z",
                leftEye = "M36 100C55.8823 100 72 77.6142 72 50C72 22.3858 55.8823 0 36 0C16.1177 0 0 22.3858 0 50C0 77.6142 16.1177 100 36 100Z",
                rightEye = "M143 100C162.882 100 179 77.6142 179 50C179 22.3858 162.882 0 143 0C123.118 0 107 22.3858 107 50C107 77.6142 123.118 100 143 100Z"
            ),
            "sleepy" to Emotion(
                mouth = "M128 86H60C57.7909 86 56 87.7909 56 90C56 92.2091 57.7909 94 60 94H128C130.209 94 132 92.2091 132 90C132 87.7909 130.209 86 128 86Z",
                leftEye = "M1.39388 3.75C20.3939 -1.25 60.3939 -1.25 79.3939 3.75C81.3939 4.75 81.3939 9.75 78.3939 9.75C58.3939 6.75 22.3939 6.75 2.39388 9.75C-0.606123 9.75 -0.606123 4.75 1.39388 3.75Z",
                rightEye = "M109.394 3.75C128.394 -1.25 168.394 -1.25 187.394 3.75C189.394 4.75 189.394 9.75 186.394 9.75C166.394 6.75 130.394 6.75 110.394 9.75C107.394 9.75 107.394 4.75 109.394 3.75Z"
            ),
            "wink" to Emotion(
                mouth = "M53 113.255C53 123.255 68 129.255 103 129.255C138 129.255 153 123.255 153 113.255C153 109.255 149 107.255 145 108.255C133 113.255 120 115.255 103 115.255C86 115.255 73 113.255 61 108.255C57 107.255 53 109.255 53 113.255Z",
                leftEye = "M0 46.8987C0 19.5411 17.9826 0 44 0C70.0174 0 88 19.5411 88 46.8987C88 51.5885 83.0261 54.7151 78.8174 51.9794C68.487 44.9446 57.7739 42.8639 44 42.8639C30.2261 42.8639 19.513 44.9446 9.18261 51.9794C4.97391 54.7151 0 51.5885 0 46.8987Z",
                rightEye = "M111.394 28.75C130.394 23.75 170.394 23.75 189.394 28.75C191.394 29.75 191.394 34.75 188.394 34.75C168.394 31.75 132.394 31.75 112.394 34.75C109.394 34.75 109.394 29.75 111.394 28.75Z"
            )
        )
    }
}

/*
 * Turns a camera frame showing a printed sheet into one normalized image per layout cell. process
 * looks for every marker the layout defines and, if any is missing, retries on a horizontally
 * mirrored copy. processOriented then maps the detected marker centers onto their layout
 * positions, warps the frame to a pageW x pageH page and passes each cell's crop to preprocess.
 * The detector and the canonical positions are built once and reused for every frame, and the
 * caller keeps ownership of the input Mat.
 */
package tech.daldenex.bridge.android.vision.cards

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.ArucoDetector
import org.opencv.objdetect.DetectorParameters
import org.opencv.objdetect.Dictionary
import org.opencv.objdetect.Objdetect

/**
 * Per-frame OpenCV preprocessing:
 *   1. Detect the layout's ArUco markers; if missing try a horizontal flip.
 *   2. Compute a perspective transform from (detected centers) -> (canonical layout positions).
 *   3. Warp the frame into the canonical "page" so each cell lives at a known rect.
 *   4. For each cell: crop, convert to grayscale, apply adaptiveThreshold + resize to cropPx.
 */
class SheetProcessor(
    private val layout: Layout,
) {
    /**
     * dictId resolves any name to DICT_4X4_50, so only that marker family is ever detected.
     */
    private val dict: Dictionary = Objdetect.getPredefinedDictionary(dictId(layout.arucoDictName))
    private val detector = ArucoDetector(dict, DetectorParameters())
    /**
     * Target marker centers in page pixel coordinates, keyed by marker id.
     */
    private val canonical: Map<Int, Point> = layout.markerCentersById()
        .mapValues { Point(it.value.first, it.value.second) }

    /**
     * Cells follow layout.cells order, each a row-major array of cropPx*cropPx values in 0..1.
     */
    data class Result(val cells: List<FloatArray>) // each cell: thresholded cropPx x cropPx

    /** Returns null if markers were not detected (either orientation). */
    fun process(rgba: Mat): Result? {
        val detected = detectCenters(rgba)
            ?: run {
                val flipped = Mat()
                Core.flip(rgba, flipped, 1) // horizontal flip
                val retry = detectCenters(flipped)
                if (retry == null) { flipped.release(); return null }
                // The mirrored frame is also the one that gets warped and cropped.
                val result = processOriented(flipped, retry)
                flipped.release()
                return result
            }
        return processOriented(rgba, detected)
    }

    private fun processOriented(rgba: Mat, centers: HashMap<Int, Point>): Result {
        // Sorting gives both lists the same order, so src[i] and dst[i] are the same marker; the
        // !! holds because detectCenters returns a map only when every canonical id is present.
        val ids = canonical.keys.sorted()
        val src = ids.map { centers[it]!! }
        val dst = ids.map { canonical[it]!! }

        val srcMat = MatOfPoint2f(*src.toTypedArray())
        val dstMat = MatOfPoint2f(*dst.toTypedArray())
        val H = Imgproc.getPerspectiveTransform(srcMat, dstMat)

        val warped = Mat()
        Imgproc.warpPerspective(rgba, warped, H, Size(layout.pageW.toDouble(), layout.pageH.toDouble()))

        val cells = ArrayList<FloatArray>(layout.cells.size)
        for (cell in layout.cells) {
            // submat takes the row range before the column range, so each cell rect must fit
            // inside pageW x pageH.
            val roi = warped.submat(cell.y, cell.y + cell.h, cell.x, cell.x + cell.w)
            cells.add(preprocess(roi))
            roi.release()
        }
        warped.release(); srcMat.release(); dstMat.release(); H.release()
        return Result(cells)
    }

    private fun detectCenters(rgba: Mat): HashMap<Int, Point>? {
        val gray = Mat()
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)
        val corners = ArrayList<Mat>()
        val ids = Mat()
        detector.detectMarkers(gray, corners, ids)
        gray.release()
        if (ids.empty()) { ids.release(); corners.forEach { it.release() }; return null }
        val out = HashMap<Int, Point>()
        var i = 0
        while (i < ids.rows()) {
            val id = ids.get(i, 0)[0].toInt()
            val pts = corners[i]
            var cx = 0.0; var cy = 0.0
            // A center is the mean of the four corners, e.g. (0,0),(10,0),(10,10),(0,10) gives
            // (5,5); if an id appears twice, the later detection overwrites the earlier one.
            for (c in 0 until 4) { val p = pts.get(0, c); cx += p[0]; cy += p[1] }
            out[id] = Point(cx / 4.0, cy / 4.0)
            i++
        }
        ids.release(); corners.forEach { it.release() }
        // Require every layout marker.
        if (canonical.keys.all { out.containsKey(it) }) return out
        return null
    }

    private fun preprocess(cellRgba: Mat): FloatArray {
        val gray = Mat()
        Imgproc.cvtColor(cellRgba, gray, Imgproc.COLOR_RGBA2GRAY)
        val thresh = Mat()
        // With a 35-pixel Gaussian neighbourhood, a pixel becomes 255 when it is more than 10
        // below its local mean, so dark ink turns white even under uneven lighting.
        Imgproc.adaptiveThreshold(
            gray, thresh, 255.0,
            Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
            Imgproc.THRESH_BINARY_INV,
            35, 10.0,
        )
        val resized = Mat()
        Imgproc.resize(thresh, resized, Size(layout.cropPx.toDouble(), layout.cropPx.toDouble()),
            0.0, 0.0, Imgproc.INTER_AREA)

        // Export to float32 normalized 0..1.
        val buf = ByteArray(layout.cropPx * layout.cropPx)
        resized.get(0, 0, buf)
        val out = FloatArray(buf.size)
        // Kotlin bytes are signed, so a 255 pixel reads as -1; masking with 0xFF restores 255,
        // which maps to 1.0f.
        for (i in buf.indices) out[i] = (buf[i].toInt() and 0xFF) / 255f

        gray.release(); thresh.release(); resized.release()
        return out
    }

    private fun dictId(name: String): Int =
        when (name) {
            "DICT_4X4_50" -> Objdetect.DICT_4X4_50
            else -> Objdetect.DICT_4X4_50
        }
}

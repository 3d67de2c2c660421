/*
 * Reads cards_layout.json from assets once, at construction, and turns each millimetre measure
 * into pixels by multiplying it by px_per_mm. Page size and cell positions and sizes are rounded
 * to whole pixels, while marker centres stay doubles. Every cell takes the one size given by
 * cell_mm. A missing key makes the JSONObject getters throw, so the constructor fails.
 */
package tech.daldenex.bridge.android.vision.cards

import android.content.Context
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Parseia o cards_layout.json. As medidas em mm são convertidas para pixels
 * usando px_per_mm.
 */
class Layout(context: Context) {

    data class Marker(val id: Int, val cx: Double, val cy: Double)
    data class Cell(val n: Int, val x: Int, val y: Int, val w: Int, val h: Int)

    val pageW: Int
    val pageH: Int
    val cropPx: Int
    val arucoDictName: String
    val markers: List<Marker>
    val cells: List<Cell>

    init {
        val json = JSONObject(
            context.assets.open("cards_layout.json").bufferedReader().use { it.readText() }
        )
        val pxPerMm = json.getDouble("px_per_mm")
        val page = json.getJSONObject("page_mm")
        // For example, w 210 mm with px_per_mm 4 gives 840 px; fractional results round to the
        // nearest pixel.
        pageW = (page.getDouble("w") * pxPerMm).roundToInt()
        pageH = (page.getDouble("h") * pxPerMm).roundToInt()
        // Already in pixels, so it is not scaled by px_per_mm.
        cropPx = json.getInt("crop_px")

        val aruco = json.getJSONObject("aruco")
        arucoDictName = aruco.getString("dict")
        val ma = aruco.getJSONArray("markers")
        markers = (0 until ma.length()).map { i ->
            val m = ma.getJSONObject(i)
            Marker(m.getInt("id"), m.getDouble("cx_mm") * pxPerMm, m.getDouble("cy_mm") * pxPerMm)
        }

        val cellMm = json.getJSONObject("cell_mm")
        val cw = (cellMm.getDouble("w") * pxPerMm).roundToInt()
        val ch = (cellMm.getDouble("h") * pxPerMm).roundToInt()
        val ca = json.getJSONArray("cells")
        cells = (0 until ca.length()).map { i ->
            val c = ca.getJSONObject(i)
            Cell(
                c.getInt("n"),
                (c.getDouble("x_mm") * pxPerMm).roundToInt(),
                (c.getDouble("y_mm") * pxPerMm).roundToInt(),
                cw, ch,
            )
        }.sortedBy { it.n }
    }

    /** Centros dos marcadores (em pixels) indexados por id. */
    fun markerCentersById(): Map<Int, Pair<Double, Double>> =
        markers.associate { it.id to (it.cx to it.cy) }
}

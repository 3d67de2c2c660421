/*
 * Smooths per-frame predictions by keeping the last window votes for each cell and reporting the
 * most common label with its mean confidence. Each call to update needs at least numCells
 * predictions in cell order, and reset clears all history.
 */
package tech.daldenex.bridge.android.vision.cards

import java.util.ArrayDeque

/**
 * Per-cell ring buffer of predictions. Locks a cell once the window is full, the most
 * common label has ≥ minVotes votes AND their mean confidence is ≥ confThreshold.
 */
class TemporalVoter(
    private val numCells: Int,
    private val window: Int = 10,
    private val minVotes: Int = 7,
    private val confThreshold: Float = 0.8f,
) {
    data class CellState(val label: String?, val locked: Boolean, val confidence: Float)

    private data class Vote(val label: String, val conf: Float)

    private val history: Array<ArrayDeque<Vote>> = Array(numCells) { ArrayDeque() }

    fun update(preds: List<Classifier.Prediction>): List<CellState> {
        val out = ArrayList<CellState>(numCells)
        for (c in 0 until numCells) {
            val q = history[c]
            // Appending first and then trimming keeps at most window votes, dropping the oldest.
            q.addLast(Vote(preds[c].label, preds[c].confidence))
            while (q.size > window) q.removeFirst()

            val voteCount = HashMap<String, Int>()
            val voteScoreSum = HashMap<String, Float>()
            for (v in q) {
                voteCount[v.label] = (voteCount[v.label] ?: 0) + 1
                voteScoreSum[v.label] = (voteScoreSum[v.label] ?: 0f) + v.conf
            }
            // On a tie, the label chosen follows HashMap iteration order.
            val top = voteCount.entries.maxByOrNull { it.value }
            if (top == null) {
                out.add(CellState(null, false, 0f)); continue
            }
            val topCount = top.value
            val meanConf = voteScoreSum[top.key]!! / topCount
            // Locking is recomputed on every frame, so a locked cell can unlock later; e.g. with
            // the defaults, 7 of 10 votes for one label averaging 0.85 locks, while 6 votes do
            // not.
            val locked = q.size >= window && topCount >= minVotes && meanConf >= confThreshold
            out.add(CellState(top.key, locked, meanConf))
        }
        return out
    }

    fun reset() { history.forEach { it.clear() } }
}

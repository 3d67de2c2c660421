package tech.daldenex.bridge.android.vision.cards

import android.content.Context
import android.graphics.Bitmap
import org.opencv.android.Utils
import org.opencv.core.Mat

/**
 * Ponto de entrada da visão. Recebe um Bitmap do preview da câmera e devolve
 * a lista de códigos das cartas (uma por célula) quando a leitura está estável,
 * ou null caso contrário. Stateful: mantém o TemporalVoter entre chamadas.
 */
class CardReader(context: Context) {

    private val app = context.applicationContext

    private val layout = Layout(app)
    private val processor = SheetProcessor(layout)
    private val classifier = Classifier(app, layout.cropPx)
    private val voter = TemporalVoter(layout.cells.size)

    fun read(bmp: Bitmap): List<String>? {
        // The Mat is released in finally, including when processing throws.
        val mat = Mat()
        Utils.bitmapToMat(bmp, mat)
        try {
            val out = processor.process(mat) ?: run {
                // No sheet found, so drop the accumulated votes rather than carry them into the
                // next sighting.
                voter.reset()
                return null
            }
            val preds = out.cells.map { classifier.classify(it) }
            val states = voter.update(preds)
            // A single cell that is not locked with a label blocks the whole read.
            if (states.any { !(it.locked && it.label != null) }) return null

            // Clear the votes after a full read so the next sheet starts fresh.
            voter.reset()
            return states.map { it.label!! }
        } catch (e: Exception) {
            return null
        } finally {
            mat.release()
        }
    }
}

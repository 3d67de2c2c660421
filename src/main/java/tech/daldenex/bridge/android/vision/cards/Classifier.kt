/*
 * Loads the label list and the TFLite model from assets once, then classifies one cell per call.
 * The cell's floats are copied into a reused direct buffer, and the interpreter fills a single-row
 * score array. The highest score picks the label. Every call shares these buffers, so concurrent
 * calls would overwrite each other's data, and no call may follow close.
 */
package tech.daldenex.bridge.android.vision.cards

import android.content.Context
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import org.tensorflow.lite.Interpreter

/** Classificação das células com TFLite (entrada em float). */
class Classifier(context: Context, private val cropPx: Int) {

    data class Prediction(val label: String, val confidence: Float)

    private val labels: List<String> =
        context.assets.open("cards_labels.txt").bufferedReader().useLines { s ->
            s.map { it.trim() }.filter(String::isNotEmpty).toList()
        }

    private val interpreter: Interpreter = run {
        val afd = context.assets.openFd("cards_model.tflite")
        FileInputStream(afd.fileDescriptor).channel.use { fc ->
            val buf = fc.map(FileChannel.MapMode.READ_ONLY, afd.startOffset, afd.declaredLength)
            Interpreter(buf, Interpreter.Options().apply { setNumThreads(2) })
        }
    }

    /**
     * Holds cropPx*cropPx floats of 4 bytes each; for example, cropPx 64 gives 16384 bytes. A cell
     * with more values makes putFloat throw BufferOverflowException.
     */
    private val input: ByteBuffer =
        ByteBuffer.allocateDirect(cropPx * cropPx * 4).order(ByteOrder.nativeOrder())
    /**
     * The row length follows the count of non-empty label lines, so the model's class count must
     * match it.
     */
    private val output: Array<FloatArray> = arrayOf(FloatArray(labels.size))

    fun classify(cell: FloatArray): Prediction {
        input.rewind()
        for (v in cell) input.putFloat(v)
        input.rewind()
        interpreter.run(input, output)
        val probs = output[0]
        var best = 0
        // The strict > keeps the lowest index on ties; for example, scores [0.2, 0.5, 0.5] pick
        // index 1.
        for (i in probs.indices) if (probs[i] > probs[best]) best = i
        return Prediction(labels[best], probs[best])
    }

    fun close() = interpreter.close()
}

// Stand-in for TFLite's Interpreter (served only with Android native code, which does not load
// here). See README, "Stand-ins". It reads the model format of src/main/assets/cards_model.tflite:
// int32 label count, int32 side, then one side×side float32 template per label (little endian).
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * Nearest-template classification: for a side×side float input it scores each label by the
 * cosine similarity of the input and that label's template and writes the softmax of the scores.
 */
class Interpreter(model: ByteBuffer, options: Options = Options()) : AutoCloseable {
    class Options {
        fun setNumThreads(n: Int): Options = this
    }

    private val templates: List<FloatArray>

    init {
        val buf = model.duplicate().order(ByteOrder.LITTLE_ENDIAN).apply { rewind() }
        val count = buf.int
        val side = buf.int
        templates = List(count) { FloatArray(side * side) { buf.float } }
    }

    /** [input] a ByteBuffer of floats, [output] an Array<FloatArray> with one row. */
    fun run(input: Any, output: Any) {
        val floats = (input as ByteBuffer).duplicate().order(ByteOrder.nativeOrder()).apply { rewind() }.asFloatBuffer()
        val x = FloatArray(floats.remaining()).also { floats.get(it) }
        val scores = templates.map { t -> cosine(x, t) }
        val top = scores.maxOrNull() ?: 0.0
        val weights = scores.map { exp((it - top) * SHARPNESS) }
        val sum = weights.sum()
        @Suppress("UNCHECKED_CAST")
        val row = (output as Array<FloatArray>)[0]
        for (i in row.indices) row[i] = (weights.getOrElse(i) { 0.0 } / sum).toFloat()
    }

    private fun cosine(a: FloatArray, b: FloatArray): Double {
        var ab = 0.0
        var aa = 0.0
        var bb = 0.0
        for (i in a.indices) {
            ab += a[i] * b[i]
            aa += a[i] * a[i]
            bb += b[i] * b[i]
        }
        return if (aa == 0.0 || bb == 0.0) 0.0 else ab / sqrt(aa * bb)
    }

    override fun close() = Unit

    private companion object {
        const val SHARPNESS = 25.0
    }
}

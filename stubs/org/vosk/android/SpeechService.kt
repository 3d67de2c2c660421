// Stand-in for the Vosk speech recognizer (a device). See README, "Stand-ins".
package org.vosk.android

import android.os.Handler
import android.os.Looper
import org.vosk.Recognizer

/**
 * Listens on the stand-in's microphone: what a person says reaches [hear] as text, and the
 * listening service passes the recognizer's result to its listener on the main thread.
 */
class SpeechService(private val recognizer: Recognizer, private val sampleRate: Float) {
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var listener: RecognitionListener? = null
    @Volatile private var paused = false

    fun startListening(listener: RecognitionListener): Boolean {
        this.listener = listener
        active = this
        return true
    }

    fun setPause(paused: Boolean) {
        this.paused = paused
    }

    fun reset() = Unit

    fun stop(): Boolean {
        listener = null
        if (active === this) active = null
        return true
    }

    fun shutdown() {
        stop()
    }

    private fun onSaid(text: String) {
        val to = listener ?: return
        if (paused) return
        val result = recognizer.recognize(text) ?: return
        main.post { to.onResult(result) }
    }

    companion object {
        @Volatile private var active: SpeechService? = null

        /** The microphone: a person said [text]. False when nothing is listening. */
        fun hear(text: String): Boolean {
            val service = active ?: return false
            service.onSaid(text)
            return true
        }
    }
}

// Stand-in for the Vosk speech recognizer (a device). See README, "Stand-ins".
package org.vosk.android

interface RecognitionListener {
    fun onPartialResult(hypothesis: String?)
    fun onResult(hypothesis: String?)
    fun onFinalResult(hypothesis: String?)
    fun onError(e: Exception?)
    fun onTimeout()
}

// Stand-in for the Vosk speech recognizer (a device: a microphone plus an offline model that no
// registry serves). Only the members that VoiceEngine calls. See README, "Stand-ins".
package org.vosk

import com.sun.jna.Memory
import com.sun.jna.Pointer

/**
 * The stand-in's model: it knows every Russian word (see stubs/native/vosk.c, which answers
 * `vosk_model_find_word` for it). [pointer] is the native handle that the look-up is given.
 */
class Model(val path: String) : AutoCloseable {
    val pointer: Pointer = Memory(8).apply { setLong(0, 0x564F534BL) }

    override fun close() = Unit
}

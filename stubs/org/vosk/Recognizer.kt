// Stand-in for the Vosk speech recognizer (a device). See README, "Stand-ins".
package org.vosk

import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns what was said into Vosk's result JSON, restricted to [grammar] (a JSON array of
 * phrases): the words are covered by the longest grammar phrases, and a word no phrase covers
 * becomes `[unk]` when the grammar allows it, or is dropped.
 */
class Recognizer(private val model: Model, private val sampleRate: Float, grammar: String) {
    private val phrases: List<List<String>> = JSONArray(grammar).let { a -> List(a.length()) { words(a.getString(it)) } }
    private var words = false

    fun setWords(words: Boolean) {
        this.words = words
    }

    /** The result for an utterance, or null when nothing of it is in the grammar. */
    fun recognize(said: String): String? {
        val heard = words(said)
        val out = ArrayList<String>()
        var i = 0
        while (i < heard.size) {
            val match = phrases.filter { p -> p.isNotEmpty() && p != UNK && heard.subList(i, heard.size).take(p.size) == p }.maxByOrNull { it.size }
            if (match != null) {
                out += match
                i += match.size
            } else {
                if (UNK in phrases) out += UNK[0]
                i++
            }
        }
        if (out.isEmpty()) return null
        val result = JSONObject().put("text", out.joinToString(" "))
        if (words) result.put("result", JSONArray(out.map { JSONObject().put("word", it).put("conf", 1.0) }))
        return result.toString()
    }

    /** Frees the recognizer; this stand-in holds no native memory, so there is nothing to free. */
    fun close() {}

    private fun words(text: String) = text.lowercase().split(Regex("[\\s,.!?]+")).filter { it.isNotEmpty() }

    private companion object {
        val UNK = listOf("[unk]")
    }
}

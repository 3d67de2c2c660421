package tech.daldenex.bridge.android.vision

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Device-local object library: named objects, each with several embedding vectors and a
 * measured size (w×h in cm), persisted to `objects.json`.
 */
class ObjectStore(context: Context) {

    class Entry(
        val label: String,
        val vectors: MutableList<FloatArray> = mutableListOf(),
        var widthCm: Float = 0f,
        var heightCm: Float = 0f,
    )

    private val file = File(context.filesDir, "objects.json")
    /**
     * Insertion order is kept, so labels(), all() and the saved file follow teaching order across
     * reloads.
     */
    private val entries = LinkedHashMap<String, Entry>()
    private val lock = Any()

    /**
     * Reads the file synchronously during construction.
     */
    init {
        load()
    }

    fun all(): List<Entry> = synchronized(lock) { entries.values.toList() }
    fun labels(): List<String> = synchronized(lock) { entries.keys.toList() }

    /** Learn a snapshot of [label] (creates the object if new). Sizes in cm (0 = keep old). */
    fun add(label: String, vector: FloatArray, widthCm: Float, heightCm: Float): Int = synchronized(lock) {
        val e = entries.getOrPut(label) { Entry(label) }
        e.vectors += vector
        // A size of zero or less keeps the previous value. A new object starts at 0, meaning
        // unknown.
        if (widthCm > 0f) e.widthCm = widthCm
        if (heightCm > 0f) e.heightCm = heightCm
        save()
        // The vector count after adding, e.g. the third snapshot of a label returns 3.
        e.vectors.size
    }

    fun forget(label: String): Boolean = synchronized(lock) {
        val removed = entries.remove(label) != null
        if (removed) save()
        removed
    }

    fun setSize(label: String, widthCm: Float, heightCm: Float): Boolean = synchronized(lock) {
        // Unlike add, a non-positive size throws here. The check runs before the lookup, so it
        // throws even for an unknown label.
        require(widthCm > 0f && heightCm > 0f) { "размер должен быть больше нуля" }
        val e = entries[label] ?: return@synchronized false
        e.widthCm = widthCm
        e.heightCm = heightCm
        save()
        true
    }

    /** The taught height for [label] (0 = unknown). */
    fun heightCm(label: String): Float = synchronized(lock) { entries[label]?.heightCm ?: 0f }

    private fun load() {
        if (!file.isFile) return
        // A parse error stops loading. Entries read before it stay, and a file without "objects"
        // loads nothing. An unreadable file is moved aside, so the next save does not overwrite
        // the entries that were not read.
        runCatching {
            val root = JSONObject(file.readText())
            val arr = root.optJSONArray("objects") ?: return
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val e = Entry(
                    label = o.getString("label"),
                    widthCm = o.optDouble("w_cm", 0.0).toFloat(),
                    heightCm = o.optDouble("h_cm", 0.0).toFloat(),
                )
                val vs = o.optJSONArray("vectors") ?: JSONArray()
                for (j in 0 until vs.length()) {
                    val a = vs.getJSONArray(j)
                    e.vectors += FloatArray(a.length()) { k -> a.getDouble(k).toFloat() }
                }
                // If a label appears twice in the file, the later entry replaces the earlier one.
                entries[e.label] = e
            }
        }.onFailure { file.renameTo(File(file.parentFile, "objects.unreadable.json")) }
    }

    private fun save() {
        // Write failures are swallowed, so memory keeps the change while the file may not.
        runCatching {
            val arr = JSONArray()
            for (e in entries.values) {
                val vs = JSONArray()
                for (v in e.vectors) {
                    val a = JSONArray()
                    // Floats are stored as JSON doubles and narrowed back to Float on load.
                    for (x in v) a.put(x.toDouble())
                    vs.put(a)
                }
                arr.put(
                    JSONObject()
                        .put("label", e.label)
                        .put("w_cm", e.widthCm)
                        .put("h_cm", e.heightCm)
                        .put("vectors", vs),
                )
            }
            file.writeText(JSONObject().put("objects", arr).toString())
        }
    }
}

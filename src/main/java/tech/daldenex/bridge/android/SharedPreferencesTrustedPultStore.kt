/*
 * Stores trusted pults as one JSON array string under a single preference key. Each change reads
 * the whole list through `list()`, edits it in memory, and rewrites the whole array with
 * `persist()`. Kotlin's `synchronized` lock is reentrant, so the nested `list()` calls inside
 * `add`, `remove` and `touch` don't deadlock.
 */
package tech.daldenex.bridge.android

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import tech.daldenex.bridge.core.TrustedPult
import tech.daldenex.bridge.core.TrustedPultStore

/**
 * SharedPreferences-backed pult trust list. Operations are serialized
 * via `synchronized(this)` so read-modify-write updates on this
 * instance don't interleave.
 */
class SharedPreferencesTrustedPultStore(context: Context) : TrustedPultStore {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun list(): List<TrustedPult> = synchronized(this) {
        val raw = prefs.getString(KEY_ENTRIES, null) ?: return emptyList()
        // Unparsable stored text reads as empty. The next `add` then overwrites it with a
        // one-entry array.
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        buildList {
            for (index in 0 until array.length()) {
                val obj = array.optJSONObject(index) ?: continue
                // Skips elements that are not objects and objects with a missing or empty
                // `pult_id`. A missing name becomes "" and a missing timestamp becomes 0.
                val pultId = obj.optString("pult_id", "").takeIf { it.isNotEmpty() } ?: continue
                val name = obj.optString("name", "")
                val lastSeenMs = obj.optLong("last_seen_ms", 0L)
                add(TrustedPult(pultId = pultId, name = name, lastSeenMs = lastSeenMs))
            }
        }
    }

    override fun add(pult: TrustedPult) = synchronized(this) {
        // Replaces any entry with the same id and moves it to the end. For example, [A, B] plus a
        // new B gives [A, B'].
        val entries = list().filterNot { it.pultId == pult.pultId } + pult
        persist(entries)
    }

    override fun remove(pultId: String) = synchronized(this) {
        persist(list().filterNot { it.pultId == pultId })
    }

    override fun touch(pultId: String, name: String, atMs: Long) = synchronized(this) {
        val entries = list()
        // Unknown ids are ignored, so `touch` never adds a pult.
        if (entries.none { it.pultId == pultId }) return@synchronized
        val updated = entries.map { entry ->
            if (entry.pultId == pultId) entry.copy(name = name, lastSeenMs = atMs) else entry
        }
        persist(updated)
    }

    private fun persist(entries: List<TrustedPult>) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(JSONObject().apply {
                put("pult_id", entry.pultId)
                put("name", entry.name)
                put("last_seen_ms", entry.lastSeenMs)
            })
        }
        // `apply()` updates the in-memory preferences right away and writes to disk in the
        // background, so the next `list()` sees the change.
        prefs.edit().putString(KEY_ENTRIES, array.toString()).apply()
    }

    companion object {
        private const val PREFS_NAME = "pult-trust-list"
        private const val KEY_ENTRIES = "entries"
    }
}

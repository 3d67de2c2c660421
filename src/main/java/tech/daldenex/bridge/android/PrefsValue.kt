package tech.daldenex.bridge.android

import android.content.Context
import android.content.SharedPreferences
import tech.daldenex.bridge.core.lan.RawValueStore

/**
 * SharedPreferences-backed [RawValueStore]: one String pref
 * ([KEY_ENTRIES]). `commit()` (not `apply()`) so a write returns only
 * after it is durable.
 */
internal class PrefsValue(context: Context) : RawValueStore {
    private val prefs =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Null when nothing has been written yet.
     */
    override fun read(): String? = prefs.getString(KEY_ENTRIES, null)

    /**
     * commit() blocks until the write finishes and returns false if it failed.
     */
    override fun write(value: String): Boolean =
        prefs.edit().putString(KEY_ENTRIES, value).commit()

    private companion object {
        const val PREFS_NAME = "lan-trusted-laptops"
        const val KEY_ENTRIES = "entries"
    }
}

/*
 * Reads the install's admission identity from private preferences, leaving LanRobotId.resolve to
 * decide the returned id from whatever is stored.
 */
package tech.daldenex.bridge.android

import android.content.Context
import android.content.SharedPreferences
import tech.daldenex.bridge.core.lan.LanRobotId

/**
 * Persists the install's admission identity in SharedPreferences, written
 * synchronously via commit().
 */
object LanRobotIdStore {
    private const val PREFS_NAME = "lan-admission"
    private const val KEY_ROBOT_ID = "robot_id"

    fun get(context: Context): String? {
        val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The stored id, or null when none is saved, goes to resolve; any fresh value it hands
        // back is written with commit(), which blocks until stored.
        return LanRobotId.resolve(prefs.getString(KEY_ROBOT_ID, null)) { fresh ->
            prefs.edit().putString(KEY_ROBOT_ID, fresh).commit()
        }
    }
}

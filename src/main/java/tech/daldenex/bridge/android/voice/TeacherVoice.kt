/*
 * Gives the process one TeacherVoicePolicy, whose PrefsStore keeps the "commands_allowed" flag in
 * the "teacher_voice" preferences file.
 */
package tech.daldenex.bridge.android.voice

import android.content.Context
import android.content.SharedPreferences
import tech.daldenex.bridge.core.voice.TeacherVoicePolicy
import tech.daldenex.bridge.core.voice.TeacherVoiceStore

/**
 * Глобальный переключатель «Учитель управляет голосом».
 * Общее состояние [TeacherVoicePolicy] из core; тут только Android-обёртка (SharedPreferences).
 */
object TeacherVoice {
    @Volatile
    private var instance: TeacherVoicePolicy? = null

    /** Текст, когда учитель выключил голосовые команды. */
    const val OFF_TEXT = "Учитель выключил голосовые команды"

    /**
     * Double-checked locking: the volatile read skips the lock once the policy exists, and the
     * second check inside synchronized stops two threads from creating separate policies.
     */
    fun policy(context: Context): TeacherVoicePolicy =
        instance ?: synchronized(this) {
            instance ?: TeacherVoicePolicy(PrefsStore(context.applicationContext)).also { instance = it }
        }

    private class PrefsStore(private val context: Context) : TeacherVoiceStore {
        private val prefs: SharedPreferences get() = context.getSharedPreferences("teacher_voice", Context.MODE_PRIVATE)
        /**
         * When nothing is stored, commands count as allowed.
         */
        override fun load(): Boolean = prefs.getBoolean("commands_allowed", true)
        override fun save(allowed: Boolean) {
            prefs.edit().putBoolean("commands_allowed", allowed).apply()
        }
    }
}

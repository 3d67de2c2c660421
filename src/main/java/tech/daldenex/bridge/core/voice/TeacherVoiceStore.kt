package tech.daldenex.bridge.core.voice

/** Где хранится рубильник. */
interface TeacherVoiceStore {
    /**
     * The policy calls load once at construction; set calls save even when the value is unchanged.
     */
    fun load(): Boolean
    fun save(allowed: Boolean)
}

package tech.daldenex.bridge.core.voice

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Рубильник голоса учителя.
 *
 * Единственное место, отвечающее на вопрос «можно ли сейчас слушать учителя».
 * Без хранилища по умолчанию включён.
 */
class TeacherVoicePolicy(private val store: TeacherVoiceStore = object : TeacherVoiceStore {
    /**
     * The default store lives only in memory and starts enabled.
     */
    private var v = true
    override fun load() = v
    override fun save(allowed: Boolean) { v = allowed }
}) {
    @Volatile
    var allowed: Boolean = store.load()
        private set

    // A copy-on-write list lets listeners add or remove themselves while being notified.
    private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()
    fun addListener(l: (Boolean) -> Unit) { listeners.add(l) }
    fun removeListener(l: (Boolean) -> Unit) { listeners.remove(l) }

    /** Сохраняет значение и, если оно изменилось, оповещает слушателей. */
    fun set(value: Boolean) {
        // Saved on every call; listeners hear only real changes.
        store.save(value)
        if (allowed == value) return
        allowed = value
        listeners.forEach { it(value) }
    }
}

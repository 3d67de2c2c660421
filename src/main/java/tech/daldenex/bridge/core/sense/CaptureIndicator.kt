package tech.daldenex.bridge.core.sense

/**
 * Индикатор включённых источников захвата: камера, запись видео и микрофон.
 */
class CaptureIndicator {
    /** Источники захвата, которые мы показываем. */
    enum class Source { CAMERA, VIDEO_RECORDING, MIC_LEVEL, MIC_VOICE }

    private val lock = Any()
    /**
     * The set is always replaced and never mutated, so snapshot can return it after releasing the
     * lock.
     */
    private var active: Set<Source> = emptySet()

    /** Отметить [source] включённым (true) или выключенным (false). */
    fun report(source: Source, on: Boolean) {
        // Repeated reports are idempotent. Two "on" reports keep one entry, and a single "off"
        // clears it.
        synchronized(lock) { active = if (on) active + source else active - source }
    }

    /** Включён ли [source] прямо сейчас. */
    fun isActive(source: Source): Boolean = snapshot().contains(source)

    /**
     * Строки баннера: камера, запись видео, затем одна строка микрофона
     * для любого аудио-источника.
     */
    fun banner(): List<String> {
        val s = snapshot()
        // Line order is fixed regardless of report order, and both mic sources share one line.
        return listOfNotNull(
            CAMERA_LINE.takeIf { Source.CAMERA in s },
            RECORDING_LINE.takeIf { Source.VIDEO_RECORDING in s },
            MIC_LINE.takeIf { Source.MIC_LEVEL in s || Source.MIC_VOICE in s },
        )
    }

    /** Сбросить все источники. */
    fun releaseAll() = synchronized(lock) { active = emptySet() }

    private fun snapshot(): Set<Source> = synchronized(lock) { active }

    companion object {
        const val CAMERA_LINE = "Камера включена"
        const val RECORDING_LINE = "Идёт запись видео"

        // Одна строка на все аудио-источники.
        const val MIC_LINE = "Микрофон включён"
    }
}

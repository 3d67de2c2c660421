package tech.daldenex.bridge.core

// Входящий конверт от IDE.
sealed class IdeMessage {
    /**
     * Every subtype must supply id, including Unknown, so code holding any IdeMessage can read it
     * without a type check. Because the class is sealed, a when used as an expression over
     * IdeMessage stops compiling when a new subtype is added until that case is handled.
     */
    abstract val id: Long

    /**
     * Only id, ide and proto are required. A minimal Hello therefore has no token, no pult
     * identity, no lan part and an empty caps list.
     */
    data class Hello(
        override val id: Long,
        val ide: String,
        val proto: Long,
        val caps: List<String> = emptyList(),
        val pultId: String? = null,
        val pultName: String? = null,
        val token: String? = null,
        val lan: LanHello? = null,
    ) : IdeMessage() {
        /**
         * True only when caps holds the exact, case-sensitive string "role_pult". Other entries do
         * not affect it, and a Hello sent without caps gets the empty default, so it is false. It
         * is computed from caps on every read, so it cannot drift from the list.
         */
        val isPult: Boolean get() = caps.contains("role_pult")
    }

    /** Запрос статуса. */
    data class GetStatus(override val id: Long) : IdeMessage()

    /** Запрос трейса: motion, motors, vision. */
    data class GetTrace(override val id: Long, val motion: Long? = null, val motors: Long? = null, val vision: Long? = null) : IdeMessage()

    /** Запуск исходника [source] на языке [lang]. */
    data class Run(
        override val id: Long,
        val runId: String,
        val lang: String,
        val source: String,
        val force: Boolean = false,
        val voice: Boolean = true,
    ) : IdeMessage()

    /** Чтение листа с таймаутом в миллисекундах. */
    data class ReadSheet(
        override val id: Long,
        val timeoutMs: Long = 8000L,
    ) : IdeMessage()

    /** Команда drive. [aux] — необязательные дополнительные значения. */
    data class Drive(
        override val id: Long,
        val left: Long,
        val right: Long,
        val aux: Map<Int, Int>? = null,
    ) : IdeMessage()

    /** Остановка запуска [runId]. */
    data class Stop(override val id: Long, val runId: String) : IdeMessage()

    /** Частота телеметрии в Гц. */
    data class SetTelemetry(override val id: Long, val hz: Long) : IdeMessage()

    /** Голосовые команды: вкл/выкл. */
    data class SetVoicePolicy(override val id: Long, val commands: Boolean) : IdeMessage()

    /** Сырой запрос на устройство. */
    data class Raw(override val id: Long, val data: String) : IdeMessage()

    /** Сохранить программу в каталоге. */
    data class ProgPut(
        override val id: Long,
        val program: JsonValue.Obj,
    ) : IdeMessage()

    /** Стереть программу по id. */
    data class ProgDel(override val id: Long, val programId: String) : IdeMessage()

    /** Список программ каталога. */
    data class ProgList(override val id: Long) : IdeMessage()

    /** Полная запись программы по id. */
    data class ProgGet(override val id: Long, val programId: String) : IdeMessage()

    /** Запуск программы из каталога по id. */
    data class ProgRun(
        override val id: Long,
        val programId: String,
        val runId: String,
        val force: Boolean = false,
    ) : IdeMessage()

    /** Список известных объектов. */
    data class ObjList(override val id: Long) : IdeMessage()

    /** Пробное распознавание кадра; preview — с данными для предпросмотра. */
    data class ObjProbe(override val id: Long, val preview: Boolean = false) : IdeMessage()

    /** Обучение объекта по присланному снимку [jpeg]. */
    data class ObjEnroll(
        override val id: Long,
        val label: String,
        val widthCm: Double,
        val heightCm: Double,
        val jpeg: String,
    ) : IdeMessage()

    /** Обучение объекта по обведённой области кадра. */
    data class ObjEnrollSeen(
        override val id: Long,
        val label: String,
        val widthCm: Double,
        val heightCm: Double,
        /** Обведённый прямоугольник: левый, верхний, ширина, высота. */
        val x: Double,
        val y: Double,
        val w: Double,
        val h: Double,
    ) : IdeMessage()

    /** Калибровка известного объекта по расстоянию в сантиметрах. */
    data class ObjCalibrate(override val id: Long, val label: String, val cm: Double) : IdeMessage()

    /** Задать размер объекта вручную (ширина и высота в сантиметрах). */
    data class ObjSetSize(override val id: Long, val label: String, val widthCm: Double, val heightCm: Double) : IdeMessage()

    /** Забыть объект. */
    data class ObjForget(override val id: Long, val label: String) : IdeMessage()

    /** Запрос логов.
     *  reqId — корреляция ответа; seq — с какой записи; maxBytes — потолок размера;
     *  files — фильтр файлов. */
    data class LogsGet(
        override val id: Long,
        val reqId: String?,
        val seq: Long?,
        val maxBytes: Long?,
        val files: String?,
    ) : IdeMessage()

    /** Чанк загружаемого файла: seq из total, b64 — данные чанка. */
    data class ClipPut(
        override val id: Long,
        val name: String,
        val sha256: String,
        val bytes: Long,
        val seq: Int,
        val total: Int,
        val b64: String,
    ) : IdeMessage()

    /** Список загруженных файлов. */
    data class ClipList(override val id: Long) : IdeMessage()

    /** Удалить загруженный файл по имени. */
    data class ClipDel(override val id: Long, val name: String) : IdeMessage()

    /** Сообщения сопряжения по локальной сети. */
    sealed class LanMessage : IdeMessage()

    /**
     * LanPairStart, LanPair and LanAuth share the sealed LanMessage parent, so one `is LanMessage`
     * check catches all three. They are still IdeMessage subtypes, so an exhaustive when over
     * IdeMessage must still cover LanMessage or each of them.
     */
    data class LanPairStart(override val id: Long) : LanMessage()

    data class LanPair(override val id: Long, val laptopPub: String, val confirm: String) : LanMessage()

    data class LanAuth(override val id: Long, val proof: String) : LanMessage()

    data class Ping(override val id: Long) : IdeMessage()

    /** Сообщение неизвестного типа [t]. */
    data class Unknown(override val id: Long, val t: String) : IdeMessage()

}

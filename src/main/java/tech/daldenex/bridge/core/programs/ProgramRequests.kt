/*
 * Routes prog-requests from the IDE to ProgramLibrary and answers with deferred reply builders,
 * where the caller supplies the timestamp. Put, list, get and delete each yield exactly one
 * builder. A run request yields an error builder, or else it calls startRun and yields an empty
 * list. Any other message yields nothing. The UI methods change the same library and, only when
 * the change succeeds, return a library snapshot that carries a null request id.
 */
package tech.daldenex.bridge.core.programs

import tech.daldenex.bridge.core.IdeMessage
import tech.daldenex.bridge.core.JsonValue
import tech.daldenex.bridge.core.PhoneMessage

/**
 * Диспетчер prog*-запросов: связывает протокол (IdeMessage) с библиотекой
 * программ и запуском.
 */
class ProgramRequests(
    private val library: ProgramLibrary,
    /** Запуск python-кода программы: id запроса, runId, исходник, force. */
    private val startRun: (txId: Long, runId: String, pythonSource: String, force: Boolean) -> Unit,
) {

    /**
     * Возвращает построители ответов; метку времени подставляет вызывающий.
     */
    fun handle(msg: IdeMessage): List<(Long) -> PhoneMessage> = when (msg) {
        is IdeMessage.ProgPut -> listOf(handlePut(msg))
        is IdeMessage.ProgList -> listOf(handleList(msg))
        is IdeMessage.ProgGet -> listOf(handleGet(msg))
        is IdeMessage.ProgDel -> listOf(handleDel(msg))
        is IdeMessage.ProgRun -> handleProgRun(msg)
        else -> emptyList()
    }

    /**
     * Each put outcome maps to one reply; Invalid, Newer and IoError all share the E_ARGS code and
     * differ only in message text.
     */
    private fun handlePut(msg: IdeMessage.ProgPut): (Long) -> PhoneMessage = when (val r = library.put(msg.program)) {
        is ProgramLibrary.PutResult.Ok ->
            { ts -> PhoneMessage.ProgAck(ts, msg.id, r.programId, r.title) }
        ProgramLibrary.PutResult.TooLong ->
            { ts -> PhoneMessage.Error(ts, msg.id, "E_TOOLONG", "программа больше разрешённого размера") }
        ProgramLibrary.PutResult.Invalid ->
            { ts -> PhoneMessage.Error(ts, msg.id, "E_ARGS", "неверный формат программы") }
        ProgramLibrary.PutResult.Newer ->
            { ts -> PhoneMessage.Error(ts, msg.id, "E_ARGS", "файл из более новой версии приложения") }
        ProgramLibrary.PutResult.Full ->
            { ts -> PhoneMessage.Error(ts, msg.id, "E_FULL", "Память робота заполнена — удалите старые программы") }
        ProgramLibrary.PutResult.IoError ->
            { ts -> PhoneMessage.Error(ts, msg.id, "E_ARGS", "не удалось сохранить программу") }
    }

    private fun handleList(msg: IdeMessage.ProgList): (Long) -> PhoneMessage {
        // The list is read now, so the reply shows the library as it was when handled, not when
        // the builder is later invoked.
        val items = library.list().map { it.toSummary() }
        return { ts -> PhoneMessage.ProgLibraryMsg(ts, msg.id, items) }
    }

    private fun handleGet(msg: IdeMessage.ProgGet): (Long) -> PhoneMessage {
        val full = library.get(msg.programId)
        return if (full == null) {
            { ts -> PhoneMessage.Error(ts, msg.id, "E_NOT_FOUND", "программа не найдена") }
        } else {
            { ts -> PhoneMessage.ProgItem(ts, msg.id, full) }
        }
    }

    private fun handleDel(msg: IdeMessage.ProgDel): (Long) -> PhoneMessage {
        // A false result from delete is reported as E_NOT_FOUND. A successful delete is
        // acknowledged with the requested id and a null title.
        if (!library.delete(msg.programId)) {
            return { ts -> PhoneMessage.Error(ts, msg.id, "E_NOT_FOUND", "программа не найдена") }
        }
        return { ts -> PhoneMessage.ProgAck(ts, msg.id, msg.programId, null) }
    }

    /**
     * progRun из IDE: берём pythonSource программы из библиотеки и отдаём на
     * исполнение с тем же runId. При успешном запуске ответов здесь нет.
     */
    private fun handleProgRun(msg: IdeMessage.ProgRun): List<(Long) -> PhoneMessage> {
        val program = library.get(msg.programId)
        if (program == null) {
            return listOf { ts: Long ->
                PhoneMessage.Error(
                    ts,
                    msg.id,
                    "E_NOT_FOUND",
                    "программа не найдена",
                )
            }
        }
        // A pythonSource field that is missing, or present but not a JSON string, gives null here
        // and ends in E_ARGS instead of a cast failure.
        val programSource = program.fields["pythonSource"] as? JsonValue.Str
        val source = programSource?.value
        return if (source == null) {
            // У программы нет исполняемого python-кода — проигрывать нечего.
            listOf { ts: Long ->
                PhoneMessage.Error(
                    ts,
                    msg.id,
                    "E_ARGS",
                    "у программы нет python-кода",
                )
            }
        } else {
            // startRun receives the request id, so any later reply about the run comes from it;
            // the empty list tells the caller of handle to send nothing now.
            startRun(msg.id, msg.runId, source, msg.force)
            emptyList()
        }
    }

    // ─── Программы через UI бриджа ────────────────────

    /** Сохранить программу из UI бриджа в общую библиотеку; при успехе —
     *  построитель сообщения с обновлённым списком, иначе null. */
    fun putFromUi(raw: JsonValue.Obj): Pair<ProgramLibrary.PutResult, ((Long) -> PhoneMessage.ProgLibraryMsg)?> {
        val result = library.put(raw)
        // A failed put returns its result without a builder, so the UI can show the reason but
        // nothing is broadcast.
        if (result !is ProgramLibrary.PutResult.Ok) return Pair(result, null)
        val items = library.list().map { it.toSummary() }
        // The snapshot has a null request id because it answers no IDE request.
        return Pair(result, { ts: Long -> PhoneMessage.ProgLibraryMsg(ts, null, items) })
    }

    /** Удалить программу из общей библиотеки. Возвращает построитель сообщения
     *  с актуальным списком, или null, если удалять было нечего. */
    fun deleteFromUi(programId: String): ((Long) -> PhoneMessage.ProgLibraryMsg)? {
        // If nothing was deleted, null is returned and no refreshed list is built.
        if (!library.delete(programId)) return null
        val items = library.list().map { it.toSummary() }
        return { ts -> PhoneMessage.ProgLibraryMsg(ts, null, items) }
    }

    /**
     * Summaries carry only index metadata, so list replies never include program bodies such as
     * pythonSource.
     */
    private fun ProgramLibrary.IndexEntry.toSummary() = PhoneMessage.ProgramSummary(
        programId = programId,
        title = title,
        author = author,
        mode = mode,
        updatedAt = updatedAt,
        size = size,
        apiVersion = apiVersion,
        lessonTitle = lessonTitle,
    )
}

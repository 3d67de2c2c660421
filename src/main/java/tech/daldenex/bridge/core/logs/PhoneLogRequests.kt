/*
 * Answers logs_get requests. The caller's thread only checks that the sender is the active IDE
 * link, then queues the work. On the worker, seq 0 reads, cleans and trims the log into one
 * snapshot with its SHA-256, and later seqs hand out that snapshot as Base64 parts. Each served
 * part restarts the snapshot's expiry timer, and a running program or a failed build drops it.
 */
package tech.daldenex.bridge.core.logs

import java.util.Base64
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.IdeMessage
import tech.daldenex.bridge.core.NoOpBridgeLog
import tech.daldenex.bridge.core.PhoneMessage

private const val FILES_ALL = "all"
private const val FILES_NEWEST = "newest"
private const val RUNNING_TEXT = "программа выполняется, журнал телефона недоступен"

/** Отвечает на logs_get: собирает снимок хвоста журнала и отдаёт его
 *  частями по seq. */
internal class PhoneLogRequests(
    private val worker: LogsWorker,
    private val readFiles: (newestOnly: Boolean) -> String,
    private val clean: (String) -> String,
    private val isRunning: () -> Boolean,
    private val replies: IdeReplies,
    private val log: BridgeLog = NoOpBridgeLog,
) {
    /** Ответ уходит в соединение, приславшее запрос; после close -- никуда. */
    private val reply: ((Long) -> PhoneMessage) -> Unit = build@{ build ->
        val to = origin
        // Close is checked when the reply is sent, so a build still running during close() sends
        // nothing.
        if (closed.get() || to == null) {
            log.debug("PhoneLogRequests: reply dropped, the service is closing")
            return@build
        }
        // send returns false when the asking link is gone; the reply is then dropped, not
        // redirected to the new active link.
        if (replies.send(to, build)) return@build
        log.debug("PhoneLogRequests: reply dropped, the IDE link that asked is gone")
    }
    private val closed = AtomicBoolean(false)
    /** Соединение IDE, приславшее запрос, который сейчас обрабатывается. */
    private var origin: Any? = null
    /** Запрос устарел, если активным стало другое соединение IDE. */
    private val isSuperseded: () -> Boolean = {
        (replies.current() !== origin).also { replaced ->
            if (replaced) log.debug("PhoneLogRequests: logs_get dropped, its IDE link is no longer the active one")
        }
    }
    /**
     * Holds at most one snapshot. A seq 0 with another reqId replaces it, and further parts of the
     * old reqId then get E_ARGS.
     */
    private var snapshot: Snapshot? = null
    /** Отмена таймера срока снимка. */
    private var cancelExpiry: (() -> Unit)? = null

    /** Принимает logs_get только от активного соединения IDE; сборка идёт на воркере. */
    fun handle(msg: IdeMessage.LogsGet, sender: Any?) {
        val active = replies.current()
        when {
            active == null ->
                log.debug("PhoneLogRequests: logs_get dropped, no IDE is connected")
            // Compared by identity: a request from a link that has since been replaced is dropped
            // without any reply.
            sender !== active ->
                log.debug("PhoneLogRequests: logs_get dropped, its IDE link is no longer the active one")
            else -> try {
                worker.execute { guarded(msg, active) }
            } catch (rejected: RejectedExecutionException) {
                log.warn("PhoneLogRequests: logs_get dropped, the worker is closed: $rejected")
            }
        }
    }

    /** Ответы больше не уходят, воркер останавливается. */
    fun close() {
        closed.set(true)
        worker.shutdown()
    }

    /**
     * origin is set here and read by reply and isSuperseded within the same task; on
     * ExecutorLogsWorker's single thread, tasks do not overlap.
     */
    private fun guarded(msg: IdeMessage.LogsGet, asking: Any) {
        // Ответы этого запроса уходят в приславшее его соединение.
        origin = asking
        try {
            if (isSuperseded()) return
            process(msg)
        } catch (failure: Throwable) {
            // A failure seen after close() is logged only at debug level, with no error reply.
            if (closed.get()) {
                log.debug("PhoneLogRequests: build stopped by close: $failure")
                return
            }
            log.error("PhoneLogRequests: building the phone log failed", failure)
            // Any other failure drops the snapshot, so the IDE must restart from seq 0 after this
            // E_ARGS.
            dropSnapshot()
            reject(msg, "E_ARGS", "не удалось собрать журнал телефона")
        }
    }

    private fun process(msg: IdeMessage.LogsGet) {
        val reqId = msg.reqId?.takeIf(REQ_ID::matches)
        // A seq outside 0..Int.MAX_VALUE, for example -1 or 2147483648, counts as invalid, the
        // same as a missing one.
        val seq = msg.seq?.takeIf { it in 0..Int.MAX_VALUE }?.toInt()
        if (reqId == null || seq == null) {
            reject(msg, "E_ARGS", "req_id или seq указан неверно")
            return
        }
        var restart: Start? = null
        // Start parameters are checked only for seq 0; max_bytes and files are ignored on later
        // parts.
        if (seq == 0) {
            restart = startParams(msg)
            if (restart == null) {
                reject(msg, "E_ARGS", "max_bytes или files указан неверно")
                return
            }
        }
        // Checked after the arguments, so a malformed request gets E_ARGS even while the program
        // runs; E_RUNNING also discards the snapshot.
        if (isRunning()) {
            dropSnapshot()
            reject(msg, "E_RUNNING", RUNNING_TEXT)
            return
        }
        if (restart != null) begin(msg, reqId, restart) else next(msg, reqId, seq)
    }

    /** seq 0: собрать новый снимок и отдать первую часть. */
    private fun begin(msg: IdeMessage.LogsGet, reqId: String, start: Start) {
        val tail = PhoneLogTail.tail(clean(readFiles(start.newestOnly)), start.maxBytes)
        // Программа могла запуститься, пока журнал читался.
        if (isRunning()) {
            dropSnapshot()
            reject(msg, "E_RUNNING", RUNNING_TEXT)
            return
        }
        // If the link changed during the read, the result is dropped silently before it becomes
        // the snapshot.
        if (isSuperseded()) return
        val built = Snapshot(reqId, tail, PhoneLogTail.sha256Hex(tail))
        snapshot = built
        serve(msg, built, 0)
    }

    private fun next(msg: IdeMessage.LogsGet, reqId: String, seq: Int) {
        val held = snapshot?.takeIf { it.reqId == reqId }
        if (held == null) {
            reject(msg, "E_ARGS", "снимок журнала заменён или устарел, начните с seq 0")
            return
        }
        // With servedSeq 3, seq 3 resends part 3, and seq 4 advances only if the tail has more
        // than four parts. seq 0 never reaches this point because it always rebuilds.
        val repeat = seq == held.servedSeq
        val advance = seq == held.servedSeq + 1 &&
            seq < PhoneLogTail.chunkCount(held.tail.size)
        if (!repeat && !advance) {
            reject(msg, "E_ARGS", "seq вне порядка")
            return
        }
        serve(msg, held, seq)
    }

    /** Части по 96 КБ. */
    private fun serve(msg: IdeMessage.LogsGet, held: Snapshot, seq: Int) {
        // With 96 KB parts and a 150 KB tail, seq 1 sends bytes 96 KB to 150 KB and is marked
        // last.
        val from = seq * PhoneLogTail.CHUNK_BYTES
        val to = minOf(held.tail.size, from + PhoneLogTail.CHUNK_BYTES)
        val data = Base64.getEncoder().encodeToString(held.tail.copyOfRange(from, to))
        // Отдано -- дальше либо эта часть ещё раз, либо следующая.
        held.servedSeq = seq
        // Срок снимка отсчитывается заново от каждой отданной части.
        armExpiry(held)
        reply { given -> PhoneMessage.LogsChunk(
            given, msg.id, held.reqId, seq, last = to >= held.tail.size, data,
            bytes = if (seq == 0) held.tail.size.toLong() else null,
            sha256 = if (seq == 0) held.sha256 else null,
        ) }
    }

    private fun reject(msg: IdeMessage.LogsGet, code: String, message: String) {
        reply { id -> PhoneMessage.Error(id, msg.id, code, message) }
    }

    private fun armExpiry(held: Snapshot) {
        // Cancelling does not stop a timer that has already started, hence the identity check
        // below.
        cancelExpiry?.invoke()
        cancelExpiry = worker.schedule(SNAPSHOT_TTL_MS) {
            // The timer drops only the snapshot it was armed for, never one built after it.
            if (snapshot === held) dropSnapshot()
        }
    }

    private fun dropSnapshot() {
        cancelExpiry?.invoke()
        cancelExpiry = null
        snapshot = null
    }

    private class Snapshot(val reqId: String, val tail: ByteArray, val sha256: String) {
        /** Последняя отданная часть. */
        var servedSeq: Int = 0
    }

    companion object {
        /** Снимок сбрасывается через 2 минуты после последней отданной части. */
        const val SNAPSHOT_TTL_MS = 120_000L
        private val REQ_ID = Regex("^[A-Za-z0-9_-]{8,64}$")
    }
}

/** max_bytes и files для seq 0; null -- поле указано неверно. */
private fun startParams(msg: IdeMessage.LogsGet): Start? {
    // A missing max_bytes or one below 1 gives null and so E_ARGS; larger values are capped at
    // MAX_TAIL_BYTES.
    val bytes = msg.maxBytes?.takeIf { it >= 1 } ?: return null
    // A missing files or "all" reads both files, "newest" reads only the newest, and any other
    // value is invalid.
    val which = when (msg.files) { FILES_ALL, null -> false; FILES_NEWEST -> true; else -> return null }
    return Start(minOf(bytes, PhoneLogTail.MAX_TAIL_BYTES.toLong()).toInt(), which)
}

package tech.daldenex.bridge.core.analytics

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.DateTimeException
import java.time.Instant
import java.util.UUID
import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.Json
import tech.daldenex.bridge.core.JsonException
import tech.daldenex.bridge.core.JsonValue
import tech.daldenex.bridge.core.longOrNull
import tech.daldenex.bridge.core.objOrNull
import tech.daldenex.bridge.core.str

/**
 * Persistent analytics queue in one directory:
 * ```
 * queue.jsonl       one [QueuedLine] per line
 * seq.txt           last client seq, written atomically
 * ```
 *
 * Durability:
 *  - [enqueue] filters through [AnalyticsCatalog] and appends one serialized line.
 *  - On append failure the file may end mid-line; it is marked `tailDirty`
 *    and the next [load] rewrites the whole file, discarding that fragment,
 *    so a later append can never produce a mixed line.
 *  - [open] deletes `.tmp` leftovers. A queue file that is not valid UTF-8
 *    is replaced by one `analytics.dropped(reason="corrupt")` line.
 *  - Unparseable lines are counted, never kept; on the next rewrite
 *    they collapse into one `analytics.dropped(reason="corrupt")` line.
 *  - Rewrites go through a synced temporary file and an atomic rename.
 *
 * All access is serialized on one monitor.
 */
class AnalyticsQueue(
    private val dir: File,
    private val context: AnalyticsContext,
    private val clock: () -> Long,
    private val log: BridgeLog,
    private val newId: () -> String = { UUID.randomUUID().toString() },
    /**
     * Test hook: invoked with the fully written temporary file immediately
     * before every atomic rename in [writeAtomically].
     */
    private val beforeRename: (File) -> Unit = {},
) {
    private val lock = Any()
    private val queueFile = File(dir, QUEUE_FILE_NAME)
    private val queueTemp = File(dir, "$QUEUE_FILE_NAME$TEMP_SUFFIX")
    private val seqFile = File(dir, SEQ_FILE_NAME)
    private val seqTemp = File(dir, "$SEQ_FILE_NAME$TEMP_SUFFIX")

    private var lastSeq: Long = 0
    private var count = 0
    private var opened = false
    // true after an append failure whose torn tail has not been repaired yet,
    // cleared by the next successful [load].
    private var tailDirty = false

    // Event id of the open dropped row per reason; [addLoss] aggregates by reason
    // (never more than one open row per reason).
    private val openDropped = HashMap<String, String>()

    fun size(): Int = synchronized(lock) { count }

    fun open(): OpenReport = synchronized(lock) {
        // Set before the directory check, so a failed open is not retried on every enqueue.
        opened = true
        if (!dir.isDirectory && !dir.mkdirs()) {
            log.error("AnalyticsQueue: cannot create ${dir.path}")
            return@synchronized OpenReport(createdNow = false, usable = false)
        }
        // .tmp survives any failed rewrite. Never load it as live data.
        queueTemp.delete()
        seqTemp.delete()
        lastSeq = readSeq()
        // Checked before load, which may create the file while repairing or replacing it.
        val hadQueue = queueFile.exists()
        val loaded = load()
        OpenReport(
            createdNow = !hadQueue,
            usable = loaded is Loaded.Ok,
        )
    }

    /**
     * Validates and appends one event. Events rejected by [AnalyticsCatalog]
     * return [AppendResult.Rejected], write nothing and consume no seq.
     *
     * The cap is enforced in-call (no background job): on overflow the file
     * drops down to [LOW_WATER_EVENTS] synchronously and queues one
     * `analytics.dropped(reason="cap")` row.
     */
    fun enqueue(name: String, props: Map<String, Any>, tsMs: Long): AppendResult =
        synchronized(lock) {
            // Filtering runs before open and buildLine, so a rejected event touches no file and
            // consumes no seq.
            val filtered = when (val result = AnalyticsCatalog.filter(name, props)) {
                is FilterResult.Rejected -> {
                    log.warn("AnalyticsQueue: event $name dropped: ${result.why}")
                    return@synchronized AppendResult.Rejected(result.why)
                }

                is FilterResult.Accepted -> result.props
            }

            if (!opened) open()

            // The seq is consumed here, before the append, even when the append fails.
            val line = buildLine(name, filtered, tsMs)

            try {
                appendRaw(line.raw)
            } catch (e: IOException) {
                // The file may now end mid-line; the next append or load rewrites it first.
                tailDirty = true
                log.warn("AnalyticsQueue: append failed: ${e.message}")
                return@synchronized AppendResult.Failed(e)
            }

            count++
            if (count > MAX_EVENTS) purgeToLowWater()
            AppendResult.Ok
        }

    /**
     * Oldest prefix that fits one batch: rows of one device, at most
     * [MAX_BATCH_EVENTS] of them and at most [MAX_BODY_BYTES] together with
     * the batch overhead. The first row is always taken.
     */
    fun peekBatch(sentAt: String): List<QueuedLine> = synchronized(lock) {
        val lines = (load() as? Loaded.Ok)?.lines ?: return@synchronized emptyList()
        val batch = ArrayList<QueuedLine>()
        var bytes = BatchBody.overheadBytes(sentAt)
        for (line in lines) {
            // Each row costs its UTF-8 size plus one byte; a 1,000-byte row adds 1,001 to the
            // running total.
            bytes += line.raw.toByteArray(Charsets.UTF_8).size + 1
            if (!fitsBatch(batch, line, bytes)) break
            batch.add(line)
        }
        batch
    }

    // The first row always fits, even if it alone exceeds MAX_BODY_BYTES, so one oversized row
    // cannot stall the queue. Later rows must share the first row's device and keep the running
    // total within MAX_BODY_BYTES.
    private fun fitsBatch(batch: List<QueuedLine>, line: QueuedLine, bytesWithLine: Int): Boolean =
        batch.size < MAX_BATCH_EVENTS &&
            (batch.isEmpty() || line.deviceId == batch[0].deviceId && bytesWithLine <= MAX_BODY_BYTES)

    /**
     * Closes the open dropped rows among [ids], so later losses start new rows.
     */
    fun markAttempted(ids: Collection<String>) {
        synchronized(lock) {
            // A dropped row that may have been sent must keep its count; closing it makes the next
            // loss for that reason start a new row.
            openDropped.values.removeAll(ids.toSet())
        }
    }

    /** One load, remove and rewrite; returns false if the queue could not be read or rewritten. */
    fun remove(ids: Set<String>): Boolean = synchronized(lock) {
        val lines = when (val loaded = load()) {
            // A failed rewrite keeps the old file.
            is Loaded.Ok -> loaded.lines ?: return@synchronized false
            else -> return@synchronized false
        }
        lines.removeAll { it.eventId in ids }
        openDropped.values.removeAll(ids)
        writeAllQuietly(lines)
    }

    /** Records [lost] events lost for [reason] and rewrites the queue. */
    fun addLoss(reason: String, lost: Int): Boolean = synchronized(lock) {
        val lines = when (val loaded = load()) {
            is Loaded.Ok -> loaded.lines ?: return@synchronized false
            else -> return@synchronized false
        }
        addLoss(lines, reason, lost, corruptBase = false)
        writeAllQuietly(lines)
    }

    private fun load(): Loaded {
        // An unreadable file is left untouched; callers see Failed and write nothing.
        val bytes = readQueueBytes() ?: return Loaded.Failed
        val text = decodeStrict(bytes) ?: return replaceCorruptFile()

        val lines = ArrayList<QueuedLine>()
        var corrupt = 0

        for (line in text.split('\n')) {
            if (line.isBlank()) continue
            val parsed = parseLine(line)
            if (parsed == null) {
                corrupt++
                continue
            }
            lines.add(parsed)
        }

        // Rewrite to repair a torn tail or discard corrupt rows; purging
        // expired rows below also forces one.
        val needsRewrite = corrupt > 0 || (text.isNotEmpty() && !text.endsWith('\n')) || tailDirty

        // All unparseable rows of this load become one loss entry.
        if (corrupt > 0) addLoss(lines, "corrupt", corrupt, corruptBase = true)
        // purgeOld is evaluated on every load, even when a rewrite is already needed, so expired
        // rows never outlive a load; either reason leads to one rewrite.
        needsRewrite.let { changed -> if (purgeOld(lines)) true else changed }.let { changed ->
            count = lines.size
            if (changed && !writeAllQuietly(lines)) return Loaded.Failed
        }

        tailDirty = false
        return Loaded.Ok(lines)
    }

    /** Raw queue bytes, empty when there is no file, null when it cannot be read. */
    private fun readQueueBytes(): ByteArray? = try {
        // A missing file is an empty queue, not an error.
        if (queueFile.exists()) Files.readAllBytes(queueFile.toPath()) else ByteArray(0)
    } catch (e: IOException) {
        log.warn("AnalyticsQueue: queue read failed, file kept: ${e.message}"); null
    }

    /** null when [bytes] are not valid UTF-8 (file is not a text queue). */
    private fun decodeStrict(bytes: ByteArray): String? = try {
        // REPORT makes malformed bytes throw instead of being replaced, so a binary file is
        // detected.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (e: CharacterCodingException) {
        log.error("AnalyticsQueue: queue file is not text, replaced: ${e.message}"); null
    }

    private fun replaceCorruptFile(): Loaded {
        val lines = ArrayList<QueuedLine>()
        // Every earlier row is gone, so no open id can still point into the file.
        openDropped.clear()
        addLoss(lines, "corrupt", UNKNOWN_LOSS_COUNT, corruptBase = true)
        count = lines.size
        return if (writeAllQuietly(lines)) Loaded.Ok(lines) else Loaded.Failed
    }

    private fun purgeOld(lines: MutableList<QueuedLine>): Boolean {
        val cutoff = clock() - MAX_AGE_MS
        val old = lines.filter { it.tsMs < cutoff }
        if (old.isEmpty()) return false
        lines.removeAll(old.toSet())
        openDropped.values.removeAll(old.mapTo(HashSet()) { it.eventId })
        // Only expired event rows count as "cap" loss; expired dropped rows are discarded without
        // adding their counts again.
        old.count { !it.isDropped }.takeIf { it > 0 }?.let { addLoss(lines, "cap", it, false) }
        return true
    }

    private fun purgeToLowWater() { // best-effort
        val lines = when (val loaded = load()) {
            is Loaded.Ok -> loaded.lines ?: return
            else -> return
        }
        var overflow = lines.size - LOW_WATER_EVENTS
        var purged = 0
        val iterator = lines.iterator()
        while (overflow > 0 && iterator.hasNext()) {
            val next = iterator.next()
            // Dropped rows are never purged and do not reduce the overflow. With 50,001 rows, the
            // 5,001 oldest event rows go, leaving 45,000 plus one new cap row if none is open.
            if (!next.isDropped) {
                iterator.remove()
                overflow--
                purged++
            }
        }
        if (purged > 0) {
            addLoss(lines, "cap", purged, corruptBase = false)
        }
        writeAllQuietly(lines)
    }

    @Throws(IOException::class)
    private fun appendRaw(raw: String) {
        // A torn tail has to be repaired before appending, otherwise two
        // records would mix in one line.
        if (tailDirty && load() is Loaded.Failed)
            throw IOException("queue unreadable")
        FileOutputStream(queueFile, true).use { out ->
            out.write((raw + "\n").toByteArray(Charsets.UTF_8))
        }
    }

    private fun writeAllQuietly(lines: List<QueuedLine>): Boolean = try {
        // Every row ends with '\n'; an empty list writes an empty file.
        writeAtomically(queueFile, queueTemp, lines.joinToString("") { it.raw + '\n' })
        count = lines.size
        true
    } catch (e: IOException) {
        queueTemp.delete()
        log.warn("AnalyticsQueue: queue rewrite failed, old file kept: ${e.message}"); false
    }

    /** New content written and synced to the temporary file before the rename. */
    @Throws(IOException::class)
    private fun writeAtomically(target: File, tempFile: File, content: String) {
        FileOutputStream(tempFile).use { out ->
            out.write(content.toByteArray(Charsets.UTF_8))
            // Synced before the rename, so the name never points at unwritten data.
            out.fd.sync()
        }
        beforeRename(tempFile)
        // Readers see either the whole old file or the whole new one.
        Files.move(
            tempFile.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    /**
     * Adds [lost] to the open `analytics.dropped` line for [reason], or starts
     * a new line when none is open. With [corruptBase] a new line is started
     * even when [lost] is not positive.
     */
    private fun addLoss(lines: MutableList<QueuedLine>, reason: String, lost: Int, corruptBase: Boolean) {
        val openId = openDropped[reason]
        // An open id whose row is no longer in lines gives -1, so a new row is started.
        val index = if (openId == null) -1 else lines.indexOfFirst { it.eventId == openId }
        // The open row keeps its id, seq and ts; only its count grows.
        if (index >= 0) lines[index] = rebuildDropped(lines[index], droppedCount(lines[index]) + lost)
        else if (lost > 0 || corruptBase) {
            val new = buildLine(
                "analytics.dropped",
                mapOf(KEY_COUNT to lost, "reason" to reason),
                clock(),
            )
            lines.add(new)
            openDropped[reason] = new.eventId
        }
    }

    // A count that cannot be read counts as 0, so new losses restart from 0.
    private fun droppedCount(line: QueuedLine): Int {
        var n = 0
        try {
            (Json.decode(line.raw) as JsonValue.Obj).objOrNull(KEY_PROPS)
                ?.longOrNull(KEY_COUNT)
                ?.let { n = it.toInt() }
        } catch (e: JsonException) { log.warn("AnalyticsQueue: dropped row unreadable: ${e.message}") }
        return n
    }

    /**
     * Rebuilds a dropped row with [total] and keeps every other field
     * (event id/seq/ts) of the original row unchanged.
     */
    private fun rebuildDropped(line: QueuedLine, total: Int): QueuedLine {
        val obj = Json.decode(line.raw) as JsonValue.Obj
        val props = obj.objOrNull(KEY_PROPS) ?: JsonValue.Obj()
        props.fields[KEY_COUNT] = JsonValue.Num(total.toLong())
        obj.fields[KEY_PROPS] = props
        return QueuedLine(
            raw = Json.encode(obj),
            eventId = line.eventId,
            name = line.name,
            deviceId = line.deviceId,
            tsMs = line.tsMs,
        )
    }

    /**
     * Builds one event line and consumes one seq. The `props` slot goes
     * through [AnalyticsCatalog.toJson].
     */
    private fun buildLine(name: String, props: Map<String, Any>, tsMs: Long): QueuedLine {
        val seq = nextSeq()
        val eventId = newId()
        val obj = JsonValue.Obj()
        obj.fields[KEY_EVENT_ID] = JsonValue.Str(eventId)
        obj.fields["name"] = JsonValue.Str(name)
        obj.fields["v"] = JsonValue.Num(EVENT_VERSION.toLong())
        // ISO-8601 UTC text; parseLine reads it back with Instant.parse.
        obj.fields["ts"] = JsonValue.Str(Instant.ofEpochMilli(tsMs).toString())
        obj.fields["seq"] = JsonValue.Num(seq)
        obj.fields["app"] = JsonValue.Str(APP_ANDROID)
        obj.fields["app_version"] = JsonValue.Str(context.appVersion)
        obj.fields["platform"] = JsonValue.Str(context.platform)
        obj.fields["env"] = JsonValue.Str(context.env)
        obj.fields["device_id"] = JsonValue.Str(context.deviceId)
        obj.fields["session_id"] = JsonValue.Str(context.sessionId)
        obj.fields[KEY_PROPS] = AnalyticsCatalog.toJson(props)
        return QueuedLine(
            raw = Json.encode(obj),
            eventId = eventId,
            name = name,
            deviceId = context.deviceId,
            tsMs = tsMs,
        )
    }

    private fun nextSeq(): Long {
        // Incremented before the write, so a failed write still yields a new in-memory seq.
        lastSeq++
        try {
            writeAtomically(seqFile, seqTemp, lastSeq.toString())
        } catch (e: IOException) {
            // Keep the in-memory seq; a failed write does not stop the event.
            seqTemp.delete()
            log.warn("AnalyticsQueue: seq write failed: ${e.message}")
        }
        return lastSeq
    }

    private fun readSeq(): Long {
        if (!seqFile.exists()) return 0
        try {
            val raw = seqFile.readText().trim()
            raw.toLongOrNull()?.let { return it }
            log.warn("AnalyticsQueue: seq file unreadable, restart at 1")
        } catch (e: IOException) {
            log.warn("AnalyticsQueue: seq read failed, restart at 1: ${e.message}")
        }
        // 0 makes the next seq 1.
        return 0
    }

    private fun parseLine(raw: String): QueuedLine? = try {
        // Valid JSON that is not an object yields null and is counted as corrupt.
        val obj = Json.decode(raw) as? JsonValue.Obj
        obj?.let {
            QueuedLine(
                raw = raw,
                eventId = it.str(KEY_EVENT_ID),
                name = it.str("name"),
                deviceId = it.str("device_id"),
                tsMs = Instant.parse(it.str("ts")).toEpochMilli(),
            )
        }
    } catch (e: JsonException) { log.debug("AnalyticsQueue: bad line: ${e.message}"); null }
    catch (e: DateTimeException) { log.debug("AnalyticsQueue: bad ts: ${e.message}"); null }

    private interface Loaded {
        class Ok(val lines: MutableList<QueuedLine>) : Loaded
        data object Failed : Loaded
    }

    companion object {
        /** Stable queue file names in [dir]. */
        const val QUEUE_FILE_NAME = "queue.jsonl"
        const val SEQ_FILE_NAME = "seq.txt"

        /** Suffix for crash-safe atomic replacement files. */
        const val TEMP_SUFFIX = ".tmp"

        /** The `app` value on Android events. */
        const val APP_ANDROID = "android"

        /**
         * Loss recorded when the whole queue file is unreadable and the
         * number of lost events is unknown.
         */
        const val UNKNOWN_LOSS_COUNT = 1

        /**
         * Maximum number of queued events; [enqueue] purges down to
         * [LOW_WATER_EVENTS] when it is exceeded.
         */
        const val MAX_EVENTS = 50_000

        /** Cap purge watermark (leaves room for new events). */
        const val LOW_WATER_EVENTS = 45_000

        /** Age cap (30 days): older events are purged on load. */
        const val MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000

        /** Maximum number of events in one batch. */
        const val MAX_BATCH_EVENTS = 200

        /** Maximum batch body size in bytes. */
        const val MAX_BODY_BYTES = 262_144

        const val EVENT_VERSION = 1

        private const val KEY_COUNT = "count"
        private const val KEY_EVENT_ID = "event_id"
        private const val KEY_PROPS = "props"
    }
}

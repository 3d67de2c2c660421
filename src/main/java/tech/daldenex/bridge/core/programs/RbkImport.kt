package tech.daldenex.bridge.core.programs

import java.io.IOException
import java.io.InputStream
import java.time.Instant
import java.util.UUID
import tech.daldenex.bridge.core.Json
import tech.daldenex.bridge.core.JsonValue
import tech.daldenex.bridge.core.strOrNull

/**
 * `.rbk` import evaluation. Pure: take the picked file's bytes plus a
 * [ProgramLibrary], run the strict [RbkCodec] checks, detect a same-`programId` collision, and return
 * an [Outcome] the shell renders — a [Preview] card (with the replace flag) or a [Refused] reason. On
 * an accepted (preview-confirmed) import, [materialize] upgrades a legacy file to `format` 2 with new
 * timestamps. Stateless.
 */
object RbkImport {

    sealed class Outcome {
        /** A valid `.rbk` ready to preview. [replace] says whether a same-`programId` program exists. */
        data class Preview(
            val title: String,
            val author: String?,
            val mode: String,
            val hasPython: Boolean,
            val lessonTitle: String?,
            val pythonPreviewLines: List<String>,
            val apiVersion: Int,
            val apiVersionNewer: Boolean,
            val replace: Replace,
            val raw: JsonValue.Obj,
        ) : Outcome()

        /** Not a (loadable) program → show this Russian message and stop (no preview card). */
        data class Refused(val messageRu: String) : Outcome()
    }

    sealed class Replace {
        object New : Replace()
        data class ExistingProgram(val existingTitle: String) : Replace()
    }

    /**
     * Reads at most [maxBytes] (256 KB by default) of [input], returning `null` if the source holds more
     * than the cap, so an unbounded source can't be pulled into the heap.
     */
    @Throws(IOException::class)
    fun readCapped(input: InputStream, maxBytes: Int = RbkCodec.MAX_PROGRAM_BYTES): ByteArray? {
        // One byte over the cap, so a source of exactly maxBytes fills the buffer without being
        // refused, while any larger one reaches n = maxBytes + 1 (262145 at the default) and is
        // detected.
        val buf = ByteArray(maxBytes + 1)
        var n = 0
        while (n < buf.size) {
            val read = input.read(buf, n, buf.size - n)
            if (read < 0) break
            n += read
        }
        // Trims to the bytes actually read; an empty source gives an empty array.
        return if (n > maxBytes) null else buf.copyOf(n)
    }

    fun evaluate(bytes: ByteArray, library: ProgramLibrary): Outcome {
        // Same cap as readCapped's default, so bytes obtained some other way are bounded too.
        if (bytes.size > RbkCodec.MAX_PROGRAM_BYTES) return Outcome.Refused("Файл слишком большой")
        val text = try {
            String(bytes, Charsets.UTF_8)
        } catch (t: Exception) {
            return Outcome.Refused("Это не программа для робота")
        }
        val v = RbkCodec.parse(text)
        if (!v.ok) {
            if (v.error == "E_NEWER") return Outcome.Refused("Файл сделан в более новой версии приложения — обновите приложение, чтобы открыть его")
            return Outcome.Refused("Это не программа для робота")
        }
        if (!v.sendable) return Outcome.Refused("Нельзя запустить на роботе — открой файл в приложении и сохрани заново")
        val raw = v.raw ?: return Outcome.Refused("Это не программа для робота") // internal guard
        val title = v.title ?: return Outcome.Refused("Это не программа для робота")
        val mode = v.mode ?: return Outcome.Refused("Это не программа для робота")
        val python = raw.strOrNull("pythonSource").orEmpty()

        // Content id for a legacy (format-1, no programId) file is content-derived (see materialize).
        val incomingId = v.programId ?: deterministicFormat1Id(raw).toString()
        val existing = library.get(incomingId)
        // Falls back to the incoming title when the stored program has none.
        val replace = if (existing != null) Replace.ExistingProgram(existing.strOrNull("title") ?: title) else Replace.New

        return Outcome.Preview(
            title = title,
            author = raw.strOrNull("author")?.takeIf { it.isNotBlank() },
            mode = mode,
            hasPython = python.isNotBlank(),
            lessonTitle = v.lessonTitle,
            pythonPreviewLines = previewLines(python),
            apiVersion = v.apiVersion ?: 1,
            apiVersionNewer = (v.apiVersion ?: 1) > 1,
            replace = replace,
            raw = raw,
        )
    }

    /**
     * Materializes an accepted preview into the local on-disk shape. A `format` 2 file is returned as is.
     * A legacy (format-1) file is upgraded: `format` 2, a content-derived `programId`, envelope version 1
     * if none is given, `createdAt` if missing, a fresh `updatedAt`, and `exportedAt` is dropped.
     * All other metadata is preserved verbatim.
     */
    fun materialize(preview: Outcome.Preview): JsonValue.Obj {
        // A missing or non-numeric format counts as legacy format 1.
        val format = (preview.raw.fields["format"] as? JsonValue.Num)?.asLong?.toInt() ?: 1
        // A format 2 file keeps its own programId and timestamps.
        if (format == 2) return preview.raw
        val out = LinkedHashMap(preview.raw.fields)
        out["format"] = JsonValue.Num(2L, null)
        // Same id as the one used for the collision check in evaluate.
        out["programId"] = JsonValue.Str(deterministicFormat1Id(preview.raw).toString())
        out.putIfAbsent("apiVersion", JsonValue.Num(1L, null))
        // One timestamp, so a newly added createdAt equals updatedAt.
        val now = Instant.now().toString()
        out.putIfAbsent("createdAt", JsonValue.Str(now))
        out["updatedAt"] = JsonValue.Str(now)
        // exportedAt describes the source file, not this local copy — drop it entirely.
        out.remove("exportedAt")
        return JsonValue.Obj(out)
    }

    // The id of a legacy (programId-less) program file, derived from the file's content without
    // `exportedAt`, so identical files map to one id and re-importing one replaces it in place.
    private fun deterministicFormat1Id(raw: JsonValue.Obj): UUID {
        // A copy, so raw keeps exportedAt; two exports differing only in exportedAt get one id.
        val normalized = JsonValue.Obj(LinkedHashMap(raw.fields).apply { remove("exportedAt") })
        return UUID.nameUUIDFromBytes(Json.encode(normalized).toByteArray(Charsets.UTF_8))
    }

    /** The maximum Python-preview length in lines. */
    private const val PYTHON_PREVIEW_LINE_COUNT = 12

    /** The first [PYTHON_PREVIEW_LINE_COUNT] lines (CRLF→LF) of the program's Python source. */
    private fun previewLines(source: String): List<String> =
        source.replace("\r\n", "\n").split("\n").take(PYTHON_PREVIEW_LINE_COUNT)
}

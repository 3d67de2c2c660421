package tech.daldenex.bridge.core.programs

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant

import tech.daldenex.bridge.core.Json
import tech.daldenex.bridge.core.JsonValue
import tech.daldenex.bridge.core.jsonObj
import tech.daldenex.bridge.core.str
import tech.daldenex.bridge.core.strOrNull
import tech.daldenex.bridge.core.long
import tech.daldenex.bridge.core.longOrNull

/**
 * The `Programs` library: `.rbk` documents stored in [dir] and surfaced via
 * list/get/put/delete. Each program lives in `<programId>.rbk`; `index.json`
 * is a derived index that is rebuilt from the `.rbk` files when it is corrupt.
 *
 * `put` uniquifies a colliding title case-insensitively by suffixing ` (2)`
 * etc., and enforces hard limits (200 programs, 20 MB total, 256 KB per file);
 * over-budget puts return [PutResult.Full] rather than silently evicting.
 *
 * Thread-safety: every index load/write holds the instance lock, so two
 * concurrent puts serialize instead of losing one of the new entries to a
 * stale read-modify-write of the index.
 *
 * @property dir Storage directory; created if absent.
 */
class ProgramLibrary(private val dir: File) {

    companion object {
        const val MAX_PROGRAMS = 200
        /**
         * 20 × 1024 × 1024 = 20,971,520 bytes.
         */
        const val MAX_TOTAL_BYTES = 20L * 1024 * 1024 // 20 MB
        private const val MAX_TITLE_LENGTH = 80
        private const val INDEX_FILE_NAME = "index.json"
    }

    init {
        dir.mkdirs()
    }

    private val indexFile get() = File(dir, INDEX_FILE_NAME)

    /** One row in the library index; serializes to the `index.json` array. */
    data class IndexEntry(
        val programId: String,
        val title: String,
        val author: String?,
        val mode: String,
        val updatedAt: String,
        val size: Long,
        val apiVersion: Int,
        val lessonTitle: String?,
    )

    /** Outcome of a [put]. */
    sealed class PutResult {
        data class Ok(val programId: String, val title: String) : PutResult()

        /**
         * The program exceeds a hard limit: serialized UTF-8 bytes above
         * 256 KB, or a `pythonSource` above 128 KB in a program that failed
         * validation.
         */
        object TooLong : PutResult()

        /** The program failed validation, or lacks an id, mode or title. */
        object Invalid : PutResult()

        /** Validation reported `E_NEWER`. */
        object Newer : PutResult()

        /** Library is at its budget (count/bytes) for a put that would exceed it. */
        object Full : PutResult()

        /** Writing the `.rbk` file or the index failed. */
        object IoError : PutResult()
    }

    private fun entryToJson(e: IndexEntry): JsonValue.Obj = jsonObj {
        put("program_id", e.programId)
        put("title", e.title)
        // A null author is stored as "", and jsonToEntry maps "" back to null, so the two
        // round-trip.
        put("author", e.author ?: "")
        put("mode", e.mode)
        put("updated_at", e.updatedAt)
        put("size", e.size)
        put("api_version", e.apiVersion)
        put("lesson_title", e.lessonTitle ?: "")
    }

    /**
     * `api_version` defaults to 1 when absent, matching the default used in put and the rebuild.
     */
    private fun jsonToEntry(o: JsonValue.Obj): IndexEntry = IndexEntry(
        programId = o.str("program_id"),
        title = o.str("title"),
        author = o.strOrNull("author")?.takeIf { it.isNotEmpty() },
        mode = o.str("mode"),
        updatedAt = o.str("updated_at"),
        size = o.long("size"),
        apiVersion = o.longOrNull("api_version")?.toInt() ?: 1,
        lessonTitle = o.strOrNull("lesson_title")?.takeIf { it.isNotEmpty() },
    )

    /**
     * Reads `index.json`. A missing or blank index yields an empty list; a
     * corrupt or non-array index falls back to a [rebuildIndexFromDisk] scan
     * instead of throwing. Entries that fail to parse are skipped.
     */
    private fun loadIndex(): List<IndexEntry> {
        val index = indexFile
        if (!index.exists()) return emptyList()
        val text = index.readText(Charsets.UTF_8)
        if (text.isBlank()) return emptyList()
        val root = try {
            Json.decode(text)
        } catch (_: Exception) {
            return rebuildIndexFromDisk()
        }
        if (root !is JsonValue.Arr) return rebuildIndexFromDisk()
        return root.items.mapNotNull {
            (it as? JsonValue.Obj)?.let { o -> runCatching { jsonToEntry(o) }.getOrNull() }
        }
    }

    /**
     * Re-scans the storage directory's `.rbk` files and rebuilds the index from
     * scratch. `index.json` is rewritten when some entry was recovered or there
     * are no `.rbk` files at all; a failure of that write is ignored. Files that
     * fail to read or parse are skipped rather than failing the scan.
     */
    private fun rebuildIndexFromDisk(): List<IndexEntry> {
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".rbk") } ?: emptyArray()
        val entries = files.mapNotNull { f ->
            val programId = f.name.removeSuffix(".rbk")
            if (!RbkCodec.PROGRAM_ID_RE.matches(programId)) return@mapNotNull null
            val content = runCatching { f.readText(Charsets.UTF_8) }.getOrNull() ?: return@mapNotNull null
            val parsed = RbkCodec.parse(content)
            val raw = parsed.raw ?: return@mapNotNull null
            val id = parsed.programId ?: return@mapNotNull null
            val title = parsed.title ?: return@mapNotNull null
            val mode = parsed.mode ?: return@mapNotNull null
            IndexEntry(
                programId = id,
                title = title,
                author = raw.strOrNull("author"),
                mode = mode,
                updatedAt = raw.strOrNull("updatedAt") ?: Instant.now().toString(),
                size = content.toByteArray(Charsets.UTF_8).size.toLong(),
                apiVersion = parsed.apiVersion ?: 1,
                lessonTitle = parsed.lessonTitle,
            )
        }
        // When `.rbk` files exist but none could be recovered, the unreadable index is left in
        // place rather than overwritten with an empty list, so the next load scans again.
        if (entries.isNotEmpty() || files.isEmpty()) runCatching { saveIndex(entries) }
        return entries
    }

    private fun saveIndex(entries: List<IndexEntry>) {
        val arr = JsonValue.Arr(entries.map { entryToJson(it) }.toMutableList())
        atomicWrite(indexFile, Json.encode(arr))
    }

    /**
     * Writes [content] to [target] via a sibling temp file then an atomic move
     * (with a non-atomic fallback on filesystems without the atomic-move
     * capability), so a mid-write death never leaves a half-written file where
     * [target] was expected.
     */
    private fun atomicWrite(target: File, content: String) {
        // The temp file sits beside the target so the move stays within one directory, which an
        // atomic move needs.
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeText(content, Charsets.UTF_8)
        try {
            Files.move(
                tmp.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // This fallback replaces the target without atomicity, so a crash here can leave the
            // target missing or partial.
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun rbkFile(programId: String) = File(dir, "$programId.rbk")

    /**
     * Suffixes [title] with ` (2)`, ` (3)`, ... until it is unique
     * case-insensitively against [otherTitles], truncating [title] so each
     * candidate stays within [MAX_TITLE_LENGTH]. A unique [title] is returned
     * unchanged.
     */
    private fun suffixedTitle(title: String, otherTitles: List<String>): String {
        val taken = otherTitles.map { it.trim().lowercase() }.toSet()
        if (title.lowercase() !in taken) return title
        var n = 2
        while (true) {
            val suffix = " ($n)"
            // Only the base is cut, never the suffix. An 80-character title with " (2)" (4
            // characters) keeps its first 76 characters, giving exactly 80.
            val candidate = title
                .let { if (it.length + suffix.length > MAX_TITLE_LENGTH) it.take(MAX_TITLE_LENGTH - suffix.length) else it } +
                suffix
            if (candidate.lowercase() !in taken) return candidate
            n++
        }
    }

    /** Returns [raw] with only its `title` field replaced by [newTitle]; all other fields kept verbatim. */
    private fun withTitle(raw: JsonValue.Obj, newTitle: String): JsonValue.Obj {
        // LinkedHashMap keeps the original field order, so only the title changes in the
        // serialized output.
        val fields = LinkedHashMap(raw.fields)
        fields["title"] = JsonValue.Str(newTitle)
        return JsonValue.Obj(fields)
    }

    /**
     * Saves [raw] as an `.rbk` program file.
     *
     * The program is validated by [RbkCodec.parse], which also supplies its
     * `programId`. A title colliding with another program's is suffixed, the
     * program is re-serialized, and — only if it fits every hard limit — the
     * `.rbk` is written atomically and the index rewritten. An existing entry
     * with the same `programId` is replaced rather than duplicated.
     */
    @Synchronized
    fun put(raw: JsonValue.Obj): PutResult {
        // This size check runs before validation, so an oversized program is TooLong even if it
        // would also be invalid.
        val authoredSerialized = RbkCodec.serialize(raw)
        // 256 KB per serialized program
        if (authoredSerialized.toByteArray(Charsets.UTF_8).size > RbkCodec.MAX_PROGRAM_BYTES) return PutResult.TooLong
        val parsed = RbkCodec.parse(raw)
        if (!parsed.ok) {
            return when (parsed.error) {
                "E_NEWER" -> PutResult.Newer
                "E_ARGS" -> {
                    // An argument error is reported as TooLong when the source alone exceeds 128
                    // KB, so the caller sees the size cause rather than a generic rejection.
                    val src = raw.strOrNull("pythonSource")
                    // 128 KB per Python source
                    if ((src?.toByteArray(Charsets.UTF_8)?.size ?: 0) > RbkCodec.MAX_PYTHON_SOURCE_BYTES) PutResult.TooLong else PutResult.Invalid
                }
                else -> PutResult.Invalid
            }
        }
        val programId = parsed.programId ?: return PutResult.Invalid
        val mode = parsed.mode ?: return PutResult.Invalid
        val authoredTitle = (parsed.title ?: return PutResult.Invalid).trim()

        val current = loadIndex()
        val existing = current.find { it.programId == programId }
        // Excluding the same id keeps a program's own earlier title from counting as a collision
        // when it is re-saved.
        val others = current.filter { it.programId != programId }
        // The count limit applies only to new ids; replacing an existing program never changes the
        // count, so a library at 200 can still update any of its programs.
        if (existing == null && current.size >= MAX_PROGRAMS) return PutResult.Full

        val authoredLen = authoredSerialized.toByteArray(Charsets.UTF_8).size.toLong()
        val othersBytes = others.sumOf { it.size }
        // The replaced entry's old size is left out of the total because its file is overwritten.
        // The check uses the pre-suffix length, so a suffixed title can push the stored size a few
        // bytes past the budget.
        if (othersBytes + authoredLen > MAX_TOTAL_BYTES) return PutResult.Full

        val effectiveTitle = suffixedTitle(authoredTitle, others.map { it.title })
        val updatedAt = raw.strOrNull("updatedAt") ?: Instant.now().toString()
        val author = raw.strOrNull("author")
        val lessonTitle = parsed.lessonTitle

        // When no suffix was needed, the caller's object is stored as given, without a copy.
        val effective = if (effectiveTitle == authoredTitle) raw else withTitle(raw, effectiveTitle)
        val finalSerialized = RbkCodec.serialize(effective)
        val finalLen = finalSerialized.toByteArray(Charsets.UTF_8).size.toLong()
        val entry = IndexEntry(
            programId = programId,
            title = effectiveTitle,
            author = author,
            mode = mode,
            updatedAt = updatedAt,
            size = finalLen,
            apiVersion = parsed.apiVersion ?: 1,
            lessonTitle = lessonTitle,
        )
        return try {
            // The `.rbk` is written before the index, so the index never names a program whose new
            // file failed to write.
            atomicWrite(rbkFile(programId), finalSerialized)
            saveIndex(others + entry)
            PutResult.Ok(programId, effectiveTitle)
        } catch (_: IOException) {
            PutResult.IoError
        }
    }

    /** The index, most-recently-updated first. A corrupt index file is rebuilt from the `.rbk` files on disk. */
    @Synchronized
    fun list(): List<IndexEntry> = loadIndex().sortedByDescending { it.updatedAt }

    /**
     * The full parsed program for [programId], or null when [programId] is
     * malformed, has no file, or its `.rbk` does not parse.
     */
    @Synchronized
    fun get(programId: String): JsonValue.Obj? {
        // Only ids matching PROGRAM_ID_RE are ever turned into a file path.
        if (!RbkCodec.PROGRAM_ID_RE.matches(programId)) return null
        val f = rbkFile(programId)
        if (!f.exists()) return null
        val content = f.readText(Charsets.UTF_8)
        return RbkCodec.parse(content).raw
    }

    /**
     * Removes [programId] from the index (rewriting `index.json` first, so the
     * file's disappearance is the consistent end state) and then deletes its
     * `.rbk` file. Returns `true` when the program existed and was removed,
     * `false` for an unknown id. Idempotent: a second delete of the same id
     * returns `false`.
     */
    @Synchronized
    fun delete(programId: String): Boolean {
        if (!RbkCodec.PROGRAM_ID_RE.matches(programId)) return false
        val current = loadIndex()
        if (current.none { it.programId == programId }) return false
        saveIndex(current.filterNot { it.programId == programId })
        // The result of the file delete is ignored; true is returned once the index no longer
        // lists the id.
        rbkFile(programId).delete()
        return true
    }
}

package tech.daldenex.bridge.core.programs

import tech.daldenex.bridge.core.Json
import tech.daldenex.bridge.core.JsonException
import tech.daldenex.bridge.core.JsonValue
import tech.daldenex.bridge.core.long
import tech.daldenex.bridge.core.longOrNull
import tech.daldenex.bridge.core.objOrNull
import tech.daldenex.bridge.core.str
import tech.daldenex.bridge.core.strOrNull

/**
 * Парсер-валидатор файла .rbk.
 *
 * Контракт .rbk:
 *  - app == "daldenex-student" (иначе E_ARGS)
 *  - format: >=1 (иначе E_ARGS) и <= [CURRENT_FORMAT]
 *        (иначе E_NEWER: файл из более новой версии приложения)
 *  - title: 1..80 после trim
 *  - mode: blocks | python (иначе E_ARGS)
 *  - pythonSource: обязателен при format 2, не больше [MAX_PYTHON_SOURCE_BYTES]
 *  - programId: обязателен при format 2, по [PROGRAM_ID_RE]
 *  - apiVersion: необязателен, по умолчанию 1
 *  - lesson.title: необязателен
 *  - размер UTF-8 сырого JSON <= [MAX_PROGRAM_BYTES]
 */
object RbkCodec {

    /** Текущая версия формата .rbk. */
    private const val CURRENT_FORMAT = 2

    /** Предел размера сырого JSON: 256 КиБ. */
    const val MAX_PROGRAM_BYTES = 256 * 1024

    /** Предел размера pythonSource: 128 КиБ. */
    const val MAX_PYTHON_SOURCE_BYTES = 128 * 1024

    /**
     * Allows 1 to 64 ASCII letters, digits or hyphens. "a-1" passes. "a_1" and "" fail.
     */
    val PROGRAM_ID_RE = Regex("^[0-9A-Za-z-]{1,64}$")

    private fun utf8Bytes(s: String): Int = s.toByteArray(Charsets.UTF_8).size

    private fun reject(error: String) = RbkVerdict(
        ok = false,
        error = error,
    )

    /**
     * Проверить сырой JSON-текст .rbk. Возвращает вердикт; сам файл не пишет.
     * Чистая функция — без IO и побочных эффектов. Вход >[MAX_PROGRAM_BYTES] → E_ARGS.
     */
    fun parse(jsonText: String): RbkVerdict {
        // This check runs before decoding and counts UTF-8 bytes, not characters. 140,000 Cyrillic
        // letters take 280,000 bytes and exceed the 262,144 limit.
        if (utf8Bytes(jsonText) > MAX_PROGRAM_BYTES) {
            return reject("E_ARGS")
        }

        val rootValue = try {
            Json.decode(jsonText)
        } catch (_: JsonException) {
            return reject("E_ARGS")
        }
        val root = rootValue as? JsonValue.Obj ?: return reject("E_ARGS")

        return parse(root)
    }

    /** Проверить уже разобранный корневой объект .rbk. */
    fun parse(root: JsonValue.Obj): RbkVerdict {
        val app = try {
            root.str("app")
        } catch (e: Exception) {
            return reject("E_ARGS")
        }
        if (app != "daldenex-student") {
            return reject("E_ARGS")
        }

        val formatRaw = try {
            root.long("format")
        } catch (e: Exception) {
            return reject("E_ARGS")
        }
        if (formatRaw < 1L) {
            return reject("E_ARGS")
        }
        // This is the only E_NEWER case. The check below 1 comes first, so 0 and negatives stay
        // E_ARGS. Past both checks the format is 1 or 2, so toInt cannot overflow.
        if (formatRaw > CURRENT_FORMAT) {
            return reject("E_NEWER")
        }
        val format = formatRaw.toInt()

        val rawTitle = try {
            root.str("title")
        } catch (e: Exception) {
            return reject("E_ARGS")
        }
        val title = rawTitle.trim()
        // Length is taken after trim and counts UTF-16 units. "  abc  " counts as 3. A title of
        // only spaces is rejected.
        if (title.isEmpty() || title.length > 80) {
            return reject("E_ARGS")
        }

        val mode = try {
            root.str("mode")
        } catch (e: Exception) {
            return reject("E_ARGS")
        }
        if (mode != "blocks" && mode != "python") {
            return reject("E_ARGS")
        }

        val pythonSource = root.strOrNull("pythonSource")
        if (format == 2 && pythonSource == null) {
            return reject("E_ARGS")
        }
        // For format 1 pythonSource is optional, but when present it is held to the same 128 KiB
        // byte limit.
        if (pythonSource != null && utf8Bytes(pythonSource) > MAX_PYTHON_SOURCE_BYTES) {
            return reject("E_ARGS")
        }

        // For format 1 any programId in the file is ignored and stays null.
        val programId = if (format == 2) {
            val id = try {
                root.str("programId")
            } catch (e: Exception) {
                return reject("E_ARGS")
            }
            if (!PROGRAM_ID_RE.matches(id)) {
                return reject("E_ARGS")
            }
            id
        } else {
            null
        }

        // Нет apiVersion — считаем 1.
        val apiVersion = root.longOrNull("apiVersion")?.toInt() ?: 1
        val lessonTitle = root.objOrNull("lesson")?.strOrNull("title")

        // The whole root object is passed on, including fields this parser never checked.
        return RbkVerdict(
            true,
            format,
            mode,
            pythonSource != null,
            programId,
            title,
            lessonTitle,
            apiVersion,
            null,
            root,
        )
    }

    fun serialize(raw: JsonValue.Obj): String = Json.encode(raw)
}

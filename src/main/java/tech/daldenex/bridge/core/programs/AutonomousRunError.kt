package tech.daldenex.bridge.core.programs

import tech.daldenex.bridge.core.PhoneMessage

/**
 * Краткая выжимка причины досрочной остановки программы: заголовок (с номером строки,
 * если он известен) и сжатое сообщение об ошибке.
 */
object AutonomousRunError {

    /** Предел длины сообщения в сводке. */
    const val MAX_DETAIL_CHARS = 200

    /** Готовые строки: заголовок и сжатое сообщение. */
    data class Info(val headline: String, val detail: String)

    /** Обрезает длинный текст до [MAX_DETAIL_CHARS] символов вместе с «…». */
    private fun truncate(s: String): String =
        if (s.length > MAX_DETAIL_CHARS) s.take(MAX_DETAIL_CHARS - 1).trimEnd() + "…" else s

    /**
     * [exc] — структурированный снимок исключения, если есть;
     * [error] — текст ошибки из статуса (запасной путь).
     *
     * Для `exc.daldenex`: непустой `exc.msg` → он; иначе `error`; иначе `exc.type`.
     * Для прочих `exc`: «Тип: msg» или только тип. Без `exc` — `error`, а если он пуст — «неизвестная ошибка».
     */
    fun build(programTitle: String, exc: PhoneMessage.ExcInfo?, error: String?): Info {
        // The headline names a line only when the exception snapshot carries one.
        val headline = when {
            exc?.line != null ->
                "Программа «$programTitle» остановилась: ошибка в строке ${exc.line}"
            else ->
                "Программа «$programTitle» остановилась: ошибка"
        }
        val detail = when {
            // A blank msg falls back to error first; exc.type is used only when error is null.
            exc != null && exc.daldenex -> exc.msg?.takeIf { it.isNotBlank() } ?: error ?: exc.type
            exc != null -> if (exc.msg.isNullOrBlank()) exc.type else "${exc.type}: ${exc.msg}"
            error != null -> error.ifBlank { "неизвестная ошибка" }
            else -> "неизвестная ошибка"
        }
        // A 250-character detail becomes at most 199 characters, trailing spaces trimmed, plus
        // "…", so 200 at most.
        return Info(headline = headline, detail = truncate(detail))
    }
}

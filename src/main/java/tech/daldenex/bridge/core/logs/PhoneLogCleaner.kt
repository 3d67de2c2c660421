package tech.daldenex.bridge.core.logs

import tech.daldenex.bridge.core.crash.CleanContext
import tech.daldenex.bridge.core.crash.TextCleaner

/** Очистка журнала телефона той же процедурой, что и отчёты о падении:
 *  построчно, очищенные строки склеиваются обратно через перевод строки. */
internal class PhoneLogCleaner(private val context: () -> CleanContext) {
    /** Контекст очистки берётся один раз на весь текст. */
    fun clean(raw: String): String {
        // Taken once, so every line of one text is cleaned with the same context.
        val cleanContext = context()
        // Splitting keeps empty pieces, so blank lines and a trailing newline survive the rejoin.
        return raw.split('\n').joinToString("\n") { line ->
            TextCleaner.clean(line, cleanContext, MAX_LINE_CHARS)
        }
    }

    companion object {
        /** Предел длины одной строки для TextCleaner. */
        const val MAX_LINE_CHARS = 1_000
    }
}

package tech.daldenex.bridge.core.programs

import kotlin.text.Regex

/**
 * Чистая очистка пользовательского имени программы для файла `<имя>.rbk`.
 *
 * Кириллицу и пробелы оставляем, но запрещённые/управляющие символы
 * выкидываем, чтобы исключить разделители пути и мусор.
 */
object FileNameSanitizer {
    /** Запрет по символам — `/ \ : * ? " < > |` (управляющие ловятся ниже отдельно). */
    private val FORBIDDEN = Regex("""[/\\:*?"<>|]""")

    /** управляющие символы — заменяем пробелом. */
    private val CONTROL = Regex("""\p{Cntrl}""")

    /** повторы пробелов — схлопываем в один. */
    private val SPACES = Regex(""" {2,}""")

    /** Максимальная длина очищенного имени (без `.rbk`). */
    const val MAX_LENGTH = 60

    /**
     * Очищает [title] до безопасного базового имени файла (без расширения).
     *
     * Убирает запрещённые символы, заменяет управляющие пробелом, схлопывает повторы
     * пробелов, обрезает края и длину до [MAX_LENGTH]. Если после очистки ничего не
     * осталось, возвращает запасное `программа`.
     */
    fun sanitize(title: String): String {
        // Order matters: forbidden characters are deleted, so "a/b" becomes "ab", while control
        // characters become spaces that the next step collapses.
        val cleaned =
            title
                .replace(FORBIDDEN, "")
                .replace(CONTROL, " ")
                .replace(SPACES, " ")
                .trim()
        val base = cleaned.ifEmpty { "программа" }
        // Cutting to 60 can leave a trailing space, hence the second trim; the result may be
        // shorter than 60.
        return if (base.length > MAX_LENGTH) base.take(MAX_LENGTH).trim() else base
    }

    /** То же имя файла с расширением `.rbk`. */
    fun rbkFileName(title: String): String = "${sanitize(title)}.rbk"
}

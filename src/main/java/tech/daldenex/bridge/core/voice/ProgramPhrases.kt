package tech.daldenex.bridge.core.voice

/**
 * Фразы, на которые программа реагирует сама: проверка, сверка со словарём
 * и вставка в грамматику распознавателя.
 *
 * Чистый object без Android.
 */
object ProgramPhrases {

    const val MAX_WORDS = 6
    const val MAX_PHRASES = 30

    /** Фраза → её слова в нижнем регистре. */
    fun words(phrase: String): List<String> =
        Regex("[\\p{L}\\p{Nd}]+").findAll(phrase.lowercase()).map { it.value }.toList()

    /**
     * Варианты написания слова для сверки со словарём: «ё» заменяется на «е»,
     * а каждая «е» по очереди — на «ё». Исходное написание идёт первым.
     */
    fun spellings(word: String): List<String> {
        // A linked set keeps the written form first and drops repeats; for example «ёлке» gives
        // «ёлке», «елке», «ёлкё».
        val out = linkedSetOf(word)
        if (word.contains('ё')) out.add(word.replace('ё', 'е'))
        word.forEachIndexed { i, ch ->
            if (ch == 'е') out.add(word.substring(0, i) + 'ё' + word.substring(i + 1))
        }
        return out.toList()
    }

    sealed class Result {
        data class Ok(val entries: List<String>) : Result()
        data class Rejected(val message: String) : Result()
    }

    /** Быстрая проверка без сравнения с лексиконом. */
    fun precheck(phrases: List<String>): String? {
        if (phrases.isEmpty())
            return "robot.listen_for: дай хотя бы одну фразу, например [\"привет\"]"
        if (phrases.size > MAX_PHRASES)
            return "robot.listen_for: фраз ${phrases.size}, а робот слушает не больше $MAX_PHRASES за раз"
        for (phrase in phrases) {
            val w = words(phrase)
            if (w.isEmpty())
                return "robot.listen_for: пустая фраза «${phrase.trim()}» — в ней нет ни одного слова"
            if (w.size > MAX_WORDS)
                return "robot.listen_for: фраза «${phrase.trim()}» длиннее $MAX_WORDS слов — скажи её короче"
        }
        return null
    }

    /**
     * [known] — знает ли словарь слово.
     *
     * Каждое слово фразы заменяется первым его написанием, которое знает
     * словарь; если словарь не знает ни одного — отказ.
     */
    fun resolve(phrases: List<String>, known: (String) -> Boolean): Result {
        // Limits are checked before any dictionary lookup.
        precheck(phrases)?.let { return Result.Rejected(it) }
        val out = linkedSetOf<String>()
        for (phrase in phrases) {
            // The return inside map leaves resolve at the first unknown word, so later phrases go
            // unchecked.
            val adapted = words(phrase).map { word ->
                spellings(word).firstOrNull(known)
                    ?: return Result.Rejected(unknownWord(word, phrase))
            }.joinToString(" ")
            // Phrases that resolve to the same text are kept once, in first-seen order.
            out.add(adapted)
        }
        return Result.Ok(out.toList())
    }

    fun unknownWord(word: String, phrase: String): String {
        val inPhrase = if (words(phrase) == listOf(word)) "" else " (фраза «${phrase.trim()}»)"
        return "Робот не знает слова «$word»$inPhrase и никогда его не услышит. " +
            "Замени его другим словом."
    }

    /**
     * Вставляет фразы демонстраций и программы в грамматику перед `"[unk]"`.
     * Фразы программы, которые уже есть в [base] или среди [demo], пропускаются.
     */
    fun grammar(base: String, demo: List<String>, program: List<String>): String {
        if (demo.isEmpty() && program.isEmpty()) return base
        // Every quoted string in base, including "[unk]" itself, counts as already present.
        val have = Regex("\"([^\"]*)\"").findAll(base)
            .map { it.groupValues[1] }
            .plus(demo)
            .map(VoiceCommand::norm)
            .toMutableSet()
        // add returns false for a repeat, so duplicates within program are dropped too.
        val fresh = program.filter { have.add(VoiceCommand.norm(it)) }
        val phrases = demo + fresh
        if (phrases.isEmpty()) return base

        // Backslashes and quotes are removed so an entry cannot break the quoting; if base has no
        // quoted "[unk]", nothing is inserted.
        val entries = phrases.joinToString("") { "\"${it.replace("\\", "").replace("\"", "")}\", " }
        return base.replace("\"[unk]\"", entries + "\"[unk]\"")
    }
}

package tech.daldenex.bridge.core.voice

/**
 * Матчинг распознанной фразы к VoiceCommand.
 *
 * Финальный результат распознавателя приходит словами с таймингом и уверенностью,
 * из этого матчер решает: имя, стоп, команда или отказ.
 *
 * После фразы из одного имени открывается окно на listenMs: в нём команда принимается
 * и без имени, если пауза после имени не больше maxPauseMs. Уверенность каждого слова
 * должна быть не ниже minConf.
 */
class VoiceMatcher(
    var minConf: Double = DEFAULT_MIN_CONF,
    var maxPauseMs: Long = DEFAULT_MAX_PAUSE_MS,
) {
    private var windowUntilMs: Long = 0
    /**
     * End of the lone name in recognizer seconds; NaN when no name is pending.
     */
    private var nameEndS = Double.NaN

    /** Сколько держать окно после одиночного имени: maxPauseMs плюс запас. */
    val listenMs: Long get() = maxPauseMs + ARRIVAL_SLACK_MS

    /** Сброс состояния: закрывает окно после имени. */
    fun reset() {
        windowUntilMs = 0
        nameEndS = Double.NaN
    }

    /** Открыто ли окно после одиночного имени на момент nowMs. */
    fun windowOpen(nowMs: Long): Boolean = nowMs < windowUntilMs

    fun onFinal(words: List<HeardWord>, nowMs: Long): VoiceOutcome {
        val windowOpen = windowOpen(nowMs)
        // Name ends at 1.2, phrase starts at 3.0: 1.8 s = 1800 ms, within the default 2000. NaN
        // without a pending name or without words.
        val pause = words.firstOrNull()?.startS?.minus(nameEndS) ?: Double.NaN
        // Продолжение после имени: окно открыто и пауза после имени не больше maxPauseMs
        // (неизвестная или отрицательная пауза тоже подходит).
        val fit = windowOpen && (pause.isNaN() || pause < 0 || pause * 1000 <= maxPauseMs + 1e-6)
        // Any final result consumes the window; only a new name-only phrase reopens it.
        windowUntilMs = 0
        nameEndS = Double.NaN

        val all = words.map { VoiceCommand.norm(it.word) }.filter { it.isNotEmpty() }
        // "[unk]" stays in all, so a phrase of only "[unk]" is EMPTY, and any "[unk]" mixed in
        // rejects the phrase below.
        val heard = all.filter { it != "[unk]" }
        if (heard.isEmpty()) return VoiceOutcome.Rejected(RejectReason.EMPTY)

        // Стоп-слово где угодно во фразе — остановка.
        if (heard.any { it in VoiceCommand.STOP_WORDS }) return VoiceOutcome.Stop

        // Уверенность по каждому слову, включая "[unk]".
        val confident = words.all { it.conf >= minConf }

        // Фраза из одного имени: открываем окно для команды.
        if (all.size == 1 && all[0] in VoiceCommand.NAMES) {
            // Unlike a stop, a lone name must pass minConf.
            if (!confident) return VoiceOutcome.Rejected(RejectReason.LOW_CONFIDENCE)
            // With defaults the window lasts 2000 + 1500 = 3500 ms.
            windowUntilMs = nowMs + listenMs
            nameEndS = words.last().endS
            return VoiceOutcome.NameOnly
        }

        // Во фразе есть нераспознанные слова.
        if (all.size != heard.size) return VoiceOutcome.Rejected(RejectReason.NOT_A_COMMAND)

        // A lone name has already returned, so a leading name here has more words; "рубрик рубрик"
        // matches nothing.
        val command = when {
            // Имя в начале: команда — остальные слова.
            all[0] in VoiceCommand.NAMES -> VoiceCommand.byWords(heard.drop(1).joinToString(" "))
            // Без имени команда принимается только как продолжение после имени.
            fit -> VoiceCommand.byWords(heard.joinToString(" "))
            else -> null
        } ?: return VoiceOutcome.Rejected(RejectReason.NOT_A_COMMAND)
        // Checked after matching, so a non-command reports NOT_A_COMMAND rather than
        // LOW_CONFIDENCE.
        if (!confident) return VoiceOutcome.Rejected(RejectReason.LOW_CONFIDENCE)
        return VoiceOutcome.Command(command)
    }

    companion object {
        const val DEFAULT_MIN_CONF = 0.7

        /** Порог уверенности по умолчанию для isCleanStop. */
        const val CLEAN_STOP_CONF = 0.9

        /** Допустимая пауза между именем и командой по умолчанию. */
        const val DEFAULT_MAX_PAUSE_MS = 2000L

        /** Запас, добавляемый к maxPauseMs в listenMs. */
        const val ARRIVAL_SLACK_MS = 1500L

        /** Чистый "стоп": во фразе есть стоп-слово, кроме стоп-слов и имени других слов нет,
         *  и каждое слово распознано с уверенностью не ниже minConf. */
        fun isCleanStop(words: List<HeardWord>, minConf: Double = CLEAN_STOP_CONF): Boolean {
            val heard = words.map { VoiceCommand.norm(it.word) }.filter { it.isNotEmpty() }
            // "[unk]" counts as an ordinary word here, so "[unk] стоп" is not clean; "рубрик стоп"
            // is.
            if (heard.isEmpty() || heard.none { it in VoiceCommand.STOP_WORDS }) return false
            // Любое слово, кроме стоп-слова или имени, делает стоп нечистым.
            if (heard.any { it !in VoiceCommand.STOP_WORDS && it !in VoiceCommand.NAMES }) return false
            return words.all { it.conf >= minConf }
        }
    }
}

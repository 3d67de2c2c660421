/*
 * Holds the fixed voice command table: each entry carries its spoken words, a display label,
 * whether it is a motion command, an optional mp3 clip prefix and extra aliases. The companion
 * turns words into commands through a normalized lookup, builds recognizer grammar lines prefixed
 * with the name, and maps clip file names back to commands. Lookups go through norm, so case, ё
 * and spacing do not matter.
 */
package tech.daldenex.bridge.core.voice

enum class VoiceCommand(
    val words: String,
    val label: String,
    val motion: Boolean,
    val clipPrefix: String?,
    val aliases: List<String> = emptyList()
) {
    // Разговорные реплики
    HELLO("привет", "привет", motion = false, clipPrefix = "privet"),
    BYE("пока", "пока", motion = false, clipPrefix = "poka"),
    ABOUT("расскажи о себе", "расскажи о себе", motion = false, clipPrefix = "o_sebe"),
    MEANING("в чём смысл жизни", "в чём смысл жизни", motion = false, clipPrefix = "smysl"),
    FACES("покажи рожицы", "покажи рожицы", motion = false, clipPrefix = "rozhicy"),
    SMILE("улыбнись", "улыбнись", motion = false, clipPrefix = "ulybka"),
    MEGAPHONE("рупор", "рупор", motion = false, clipPrefix = "rupor"),

    // Моторные команды
    FORWARD("вперёд", "вперёд", motion = true, clipPrefix = null),
    BACK("назад", "назад", motion = true, clipPrefix = null),
    TURN_RIGHT("повернись направо", "направо", motion = true, clipPrefix = null, aliases = listOf("направо", "вправо")),
    TURN_LEFT("повернись налево", "налево", motion = true, clipPrefix = null, aliases = listOf("налево", "влево")),
    ARM_UP("подними руку", "подними руку", motion = true, clipPrefix = null),
    ARM_DOWN("опусти руку", "опусти руку", motion = true, clipPrefix = null),
    SPIN("крутись", "крутись", motion = true, clipPrefix = null),
    DANCE("танцуй", "танцуй", motion = true, clipPrefix = "tanec");

    // Для рупора ответные клипы берутся от MEANING
    val answerClips: VoiceCommand get() = if (this == MEGAPHONE) MEANING else this
    /**
     * The grammar phrase keeps the raw words, so it keeps ё, for example "рубрик вперёд".
     */
    val phrase: String get() = "$NAME $words"

    companion object {
        const val NAME = "рубрик"
        val NAMES = setOf("рубрик", "рубрика", "рубик")
        /**
         * setOf keeps insertion order, so STOP_WORDS.first() in grammarEntries is "стоп".
         */
        val STOP_WORDS = setOf("стоп", "стой")

        /**
         * Example: "  Повернись   НАПРАВО " becomes "повернись направо", and "вперёд" becomes
         * "вперед".
         */
        fun norm(s: String): String =
            s.lowercase().replace('ё', 'е').trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")

        // текст фразы (с алиасами) -> команда
        private val byWords: Map<String, VoiceCommand> = entries
            .flatMap { c -> (listOf(c.words) + c.aliases).map { norm(it) to c } }
            .toMap()

        /**
         * The map is built once from normalized words and aliases. If two keys collide, toMap
         * keeps the later entry.
         */
        fun byWords(words: String): VoiceCommand? = byWords[norm(words)]

        // Все фразы с именем (вместе с алиасами) для грамматики распознавателя, плюс фраза остановки
        fun grammarEntries(): List<String> =
            entries.flatMap { c ->
                listOf(c.phrase) + c.aliases.map { "$NAME $it" }
            } + "$NAME ${STOP_WORDS.first()}"

        // Команда по имени mp3-клипа: выбирается самый длинный подходящий префикс "<prefix>_"
        fun forClipFile(fileName: String): VoiceCommand? {
            val f = fileName.lowercase()
            // Names are compared lowercased, so "PRIVET_1.MP3" is accepted and resolves to HELLO.
            if (!f.endsWith(".mp3")) return null
            // Prefixes are tried longest first, and each needs a following underscore, so one
            // prefix that begins another cannot take the other's clips.
            return entries.asSequence()
                .filter { it.clipPrefix != null }
                .sortedByDescending { it.clipPrefix!!.length }
                .firstOrNull { f.startsWith("${it.clipPrefix}_") }
        }
    }
}

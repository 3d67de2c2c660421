package tech.daldenex.bridge.core.crash

/**
 * Очистка текста диагностики от персональных данных.
 *
 * Зачем: диагностика должна помогать, но не сливать ничью персональщину: имена/MAC/телефоны
 * роботов и владельцев, пути с именем пользователя, почту, секреты. Удаляем и МАСКИРУЕМ,
 * не выбрасываем содержательную строку.
 */
object TextCleaner {

    /** Верхняя граница длины текста по умолчанию. */
    const val MAX_TEXT = 4000

    const val EMAIL_MASK = "<email>"
    const val PHONE_MASK = "<phone>"
    const val DEVICE_MASK = "<устройство>"
    const val SECRET_MASK = "<скрыто>"

    private const val MIN_DEVICE_NAME = 2
    private const val MIN_HOME_DIR = 3

    fun clean(text: String, context: CleanContext, maxLength: Int = MAX_TEXT): String {
        val wasTruncated = text.length > maxLength
        var result = text.take(maxLength * 2)

        // Имя и MAC робота прячем под метки с номером, чтобы следующие замены их не задели;
        // в конце метки заменяются обратно на исходные значения.
        val sentinels = mutableListOf<String>()
        listOfNotNull(context.robotName, context.robotMac).map { it.trim() }.filter { it.isNotEmpty() }.forEach { value ->
            result = Regex("" + Regex.escape(value) + "", FLAGS).replace(result) { found ->
                sentinels.add(found.value)
                "" + sentinels.lastIndex + ""
            }
        }

        // Ссылки укорачиваем.
        result = URL_IN_TEXT.replace(result) { m -> stripUrl(m.value) }

        // В строках сканирования поля проверяем через keepOrMask.
        result = SCAN_LINE.replace(result) { m -> "${m.groupValues[1]}${keepOrMask(m.groupValues[2])}${m.groupValues[3]}${keepOrMask(m.groupValues[4])}${m.groupValues[5]}" }

        // Имена устройств и MAC.
        result = deviceRegex(context)?.replace(result, DEVICE_MASK) ?: result
        result = MAC.replace(result, DEVICE_MASK)

        // Путь к домашней папке с именем пользователя — короткий «~».
        homeRegex(context.homeDir)?.let { result = it.replace(result) { m -> homeReplacement(m.value) } }
        result = WIN_HOME.replace(result) { m -> homeReplacement(m.value) }
        result = UNIX_HOME.replace(result) { m -> homeReplacement(m.value) }

        result = maskSecrets(EMAIL.replace(result, EMAIL_MASK))
        result = PHONE.replace(result, PHONE_MASK)

        // Возвращаем спрятанные значения; неизвестные метки убираем.
        result = Regex("").replace(result) { m ->
            val index = m.groupValues[1].toInt()
            if (index >= 0 && index < sentinels.size) sentinels[index] else ""
        }

        return cut(if (wasTruncated) result + "" else result, maxLength)
    }

    fun cut(text: String, maxLength: Int): String =
        if (text.length > maxLength) text.take((maxLength - 1).coerceAtLeast(0)) + "" else text

    private val FLAGS = setOf(RegexOption.IGNORE_CASE)

    private val URL_IN_TEXT = Regex("", FLAGS)

    private val MAC = Regex("", FLAGS)

    private val SCAN_LINE = Regex("", FLAGS)

    private val EMAIL = Regex("", FLAGS)

    private val WIN_HOME = Regex("", FLAGS)

    private val UNIX_HOME = Regex("", FLAGS)

    private val PHONE = Regex(
        listOf(
            "",
            "",
            ""
        ).joinToString("|")
    )

    private const val SECRET_LONG =
        "(?:password|passwd|pwd|token|secret|authorization|api[_\\-]?key|парол[\\p{L}\\p{N}]*|токен|секрет)[\\p{L}\\p{N}_\\-]*"
    private const val SECRET_PIN = "(?<![\\p{L}])(?:pin|пин)(?:[_\\-\\s]?(?:code|hash|salt|код))?(?![\\p{L}])"
    private const val SECRET_VALUE =
        "(?:([\"'])(?:\\\\.|(?!\\3)[^\\\\\\n])*+\\3|(?:Bearer|Basic|Token)\\s+[^\\s,;\"'}\\])]+|" +
            "[\"'][^\\s,;&\"'}\\])]+|[^\\s,;&\"'}\\])]+)"
    private const val SECRET_QUOTE_GROUP = 3

    private val SECRET_LONG_PATTERN = Regex(
        "($SECRET_LONG)([\"']?\\s*[=:]\\s*)$SECRET_VALUE",
        FLAGS
    )
    private val SECRET_PIN_PATTERN = Regex(
        "($SECRET_PIN)([\"']?\\s*[=:]\\s*|\\s+(?=\\d{4}))$SECRET_VALUE",
        FLAGS
    )
    private val JWT = Regex("")
    private val BEARER =
        Regex("\\b(Bearer|Basic)\\s+[A-Za-z0-9\\-._~+/]{6,}=*")

    private fun maskSecrets(text: String): String {
        // Ключ и разделитель остаются, значение заменяется маской; кавычки вокруг значения сохраняются.
        fun guardedMask(match: MatchResult): String {
            val quote = match.groups[SECRET_QUOTE_GROUP]?.value.orEmpty()
            return "${match.groupValues[1]}${match.groupValues[2]}$quote$SECRET_MASK$quote"
        }

        val withNamedSecrets = SECRET_LONG_PATTERN.replace(text, ::guardedMask)
        val withPins = SECRET_PIN_PATTERN.replace(withNamedSecrets, ::guardedMask)
        val withBearer = BEARER.replace(withPins, "\$1 $SECRET_MASK")
        return JWT.replace(withBearer, SECRET_MASK)
    }

    private fun stripUrl(url: String): String {
        var stripped = url
        val end = stripped.indexOfAny(charArrayOf())
        if (end >= 0) {
            stripped = stripped.substring(0, end)
        }
        return Regex("", FLAGS).replace(stripped, "\$1")
    }

    /** Поле строки сканирования остаётся, только если подходит под шаблон; иначе маскируется. */
    private fun keepOrMask(part: String): String = if (!Regex("").matches(part)) DEVICE_MASK else part

    /** Подстрока совпавшая с путём к домашней папке → короткий «~»+разделитель. */
    private fun homeReplacement(match: String): String =
        if (match.endsWith("/") || match.endsWith("\\")) "~/" else "~"

    /** Регулярка по именам устройств (кроме имени робота), длинные имена первыми. */
    private fun deviceRegex(context: CleanContext): Regex? {
        val robotName = context.robotName?.trim()
        val names = context.deviceNames.map { it.trim() }
            .filter { it.length >= MIN_DEVICE_NAME && !it.equals(robotName, ignoreCase = true) }
            .sortedByDescending { it.length }
        if (names.isEmpty()) return null
        return Regex(names.joinToString("|") { Regex.escape(it) }, RegexOption.IGNORE_CASE)
    }

    /** Регулярка по пути домашней папки из контекста, без учёта регистра. */
    private fun homeRegex(homeDir: String?): Regex? {
        if (homeDir == null || homeDir.length < MIN_HOME_DIR) return null
        val segments = homeDir.split(Regex("")).filter { it.isNotEmpty() }.map { Regex.escape(it) }
        if (segments.isEmpty()) return null
        val prefix = if (homeDir.startsWith("/") || homeDir.startsWith("\\")) "(?<![\\\\/])[\\\\/]+" else ""
        return Regex(prefix + segments.joinToString("") + "", RegexOption.IGNORE_CASE)
    }
}

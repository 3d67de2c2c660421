/*
 * Holds the user-facing strings for Wi-Fi connection, as fixed constants and small templates that
 * insert a number or label. It also formats a pairing code into spaced groups for display.
 */
package tech.daldenex.bridge.core.lan

/** Тексты LAN-подключения, которые видит пользователь. */
object LanTexts {
    /**
     * Group size for spacedCode.
     */
    private const val CODE_GROUP = 3

    const val UPDATE_IDE = "Обновите Daldenex на ноутбуке: подключение по Wi-Fi требует новой версии. По Bluetooth можно подключаться как раньше"

    const val ORDER = "Подключение по Wi-Fi: неожиданное сообщение. Подключитесь заново"

    const val BAD_PROOF = "Ключ ноутбука не подходит — подключите ноутбук к роботу заново"

    const val EXPIRED = "Код больше не действует. Начните подключение заново"

    const val DENIED = "Робот не разрешил подключение. Попробуйте ещё раз"

    const val NO_SECURE_STORE = "Подключение по Wi-Fi сейчас недоступно. Подключайтесь по Bluetooth"

    /**
     * For example, wrongCode(2) ends with "Осталось попыток: 2".
     */
    fun wrongCode(attemptsLeft: Int) = "Неверный код. Осталось попыток: $attemptsLeft"

    const val CARD_BUSY = "Робот показывает код другому ноутбуку — подождите"

    /**
     * The seconds value is inserted unchanged, with no rounding or unit conversion.
     */
    fun cooldown(seconds: Long): String =
        "Подождите $seconds с, подключитесь по Bluetooth или попросите открыть «Ноутбуки по Wi-Fi» на роботе"

    /**
     * The label is inserted inside guillemets as given.
     */
    fun cardTitle(label: String) = "Ноутбук «$label» хочет подключиться по Wi-Fi."

    /** Разбивает код на группы по три символа через пробел. */
    fun spacedCode(code: String): String = code.chunked(CODE_GROUP).joinToString(" ")
}

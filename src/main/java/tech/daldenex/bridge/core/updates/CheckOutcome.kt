package tech.daldenex.bridge.core.updates

/** Итог одной проверки обновлений. */
enum class CheckOutcome {
    /** Доступно обновление. */
    AVAILABLE,

    /** Уже последняя версия. */
    UP_TO_DATE,

    /** Узнать не удалось. */
    UNAVAILABLE,
}

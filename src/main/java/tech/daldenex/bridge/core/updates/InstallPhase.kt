package tech.daldenex.bridge.core.updates

/**
 * Фаза установки, застревание в которой отслеживает [InstallHold].
 */
enum class InstallPhase {
    /** Установка не идёт. */
    NONE,
    /** Скачивание. */
    DOWNLOADING,

    /** Нет разрешения на установку. */
    NEEDS_PERMISSION,

    /** Сессия готова и ждёт подтверждения. */
    AWAITING_CONFIRMATION,
}

package tech.daldenex.bridge.core.updates

/**
 * Итог обработки коллбэка `EXTRA_STATUS` `PackageInstaller`.
 *
 * Коды статуса — из `android.content.pm.PackageInstaller`: `0` = [Installed], `-1` =
 * [ConfirmNeeded], иначе [Failed].
 */
internal sealed interface InstallVerdict {
    /** `STATUS_SUCCESS`: установка завершилась. */
    data class Installed(val text: String) : InstallVerdict

    /** `STATUS_PENDING_USER_ACTION`: нужно подтверждение пользователя. */
    data object ConfirmNeeded : InstallVerdict

    /**
     * Установка не удалась. [cancelNotification] — нужно ли снять уведомление об установке.
     */
    data class Failed(val text: String, val cancelNotification: Boolean) : InstallVerdict

    companion object {
        const val STATUS_SUCCESS = 0
        const val STATUS_PENDING_USER_ACTION = -1

        const val TEXT_INSTALLED = "Обновление установлено"

        const val TEXT_NO_CONFIRM = "Система не прислала окно подтверждения установки"
        const val TEXT_UNKNOWN_REASON = "причина неизвестна"

        /** Сырой status + [message] коллбэка → итог. */
        fun map(status: Int, message: String?, confirmIntentPresent: Boolean): InstallVerdict =
            when (status) {
                // Only 0 counts as success. Any code other than 0 and -1 becomes Failed and
                // cancels the notification, and a null message is shown as TEXT_UNKNOWN_REASON.
                STATUS_SUCCESS -> Installed(TEXT_INSTALLED)
                // A pending user action with no confirm intent cannot be shown, so it fails but
                // keeps the notification.
                STATUS_PENDING_USER_ACTION ->
                    if (confirmIntentPresent) ConfirmNeeded
                    else Failed(TEXT_NO_CONFIRM, cancelNotification = false)
                else ->
                    Failed(
                        "Установка не прошла: ${message ?: TEXT_UNKNOWN_REASON}",
                        cancelNotification = true,
                    )
            }
    }
}

package tech.daldenex.bridge.core.updates

/**
 * Итог попытки запустить ручную проверку. [text] — что сказать пользователю;
 * `null` значит, что проверка запущена.
 */
enum class ManualCheckStart(
    val text: String?,
) {
    /**
     * Only STARTED has null text; every refusal carries a message.
     */
    STARTED(text = null),
    CHECK_RUNNING("Проверка уже идёт"),
    INSTALL_RUNNING("Идёт установка"),
}

package tech.daldenex.bridge.core.updates

/** Итог закрепления обновлений. */
enum class PinResult {
    /**
     * OK is the only success; the other two say why pinning failed.
     */
    OK,
    NOT_A_HOST,
    WRITE_FAILED,
}

package tech.daldenex.bridge.core.updates

/**
 * Состояние прошивки на диске: проверена, повреждена или отсутствует.
 */
sealed class FirmwareState {
    /** Прошивка на месте и прошла проверку. */
    data class Verified(val firmware: BoardFirmware) : FirmwareState()

    /** На диске файл с другим хэшем; [actualSha256] — фактический хэш. */
    data class Corrupt(val firmware: BoardFirmware, val actualSha256: String) : FirmwareState()

    /** Прошивки нет. */
    object Absent : FirmwareState()
}

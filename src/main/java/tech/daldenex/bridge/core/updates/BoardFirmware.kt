package tech.daldenex.bridge.core.updates

import java.io.InputStream
import java.security.MessageDigest
import tech.daldenex.bridge.core.Json
import tech.daldenex.bridge.core.JsonValue
import tech.daldenex.bridge.core.long
import tech.daldenex.bridge.core.str

/**
 * Прошивка модуля, вложенная в приложение: `firmware/firmware.json` описывает
 * `firmware/firmware.bin`. [flashTarget] — `UM` (основной контроллер) или `US` (ведомый);
 * первые [flashSkip] байт файла — загрузчик, он не пишется.
 */
data class BoardFirmware(
    val version: String,
    val sha256: String,
    val board: String,
    val flashTarget: String,
    val sizeBytes: Long,
    val flashSkip: Int,
)

/**
 * Сверяет образ из [openBin] с описанием [manifestJson]: размер и sha256 должны совпасть.
 * Негодное описание бросает исключение, которое вызывающий считает отсутствием прошивки.
 */
fun checkBoardFirmware(manifestJson: String, openBin: () -> InputStream): FirmwareState {
    val o = Json.decode(manifestJson) as? JsonValue.Obj ?: throw UpdateRejected("firmware.json не объект")
    val fw = BoardFirmware(
        version = o.str("version"),
        sha256 = o.str("sha256").lowercase(),
        board = o.str("board"),
        flashTarget = o.str("flash_target").takeIf { it == "UM" || it == "US" }
            ?: throw UpdateRejected("firmware.json: flash_target не UM и не US"),
        sizeBytes = o.long("size_bytes"),
        flashSkip = o.long("flash_skip").toInt(),
    )
    val digest = MessageDigest.getInstance("SHA-256")
    var size = 0L
    openBin().use { input ->
        val buf = ByteArray(8192)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            digest.update(buf, 0, n)
            size += n
        }
    }
    val actual = digest.digest().joinToString("") { "%02x".format(it) }
    return if (actual == fw.sha256 && size == fw.sizeBytes) FirmwareState.Verified(fw) else FirmwareState.Corrupt(fw, actual)
}

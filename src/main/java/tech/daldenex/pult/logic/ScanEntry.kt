package tech.daldenex.pult.logic

/**
 * Where scanning starts: connect from a link, show the scanner, or go to the remembered robot.
 */
sealed class ScanEntry {
    data class ConnectFromLink(val robotName: String, val token: String) : ScanEntry()
    data class ShowScanner(val linkRejected: Boolean) : ScanEntry()
    object GoToRemembered : ScanEntry()
}

/**
 * Решает, что делать при входе на экран сканирования.
 *
 * Если приложение получило данные QR-ссылки и они разобрались — сразу подключаемся,
 * не показывая камеру. Иначе: если уже есть запомненный робот — переходим к управлению,
 * иначе показываем сканер.
 *
 * Ссылка проверяется первой и имеет приоритет над ранее запомненным роботом.
 * Битая ссылка (parse != Parsed): при запомненном — переходим к управлению,
 * при пустой памяти — сканер с признаком того, что ссылка была передана.
 */
fun decideScanEntry(hasRememberedRobot: Boolean, viewData: String?): ScanEntry {
    // Any result other than Parsed, and a null viewData, becomes null here, so a broken link falls
    // through to the remembered robot or the scanner.
    val fromQr = viewData?.let { parsePultQr(it) } as? PultQrResult.Parsed
    return when {
        fromQr != null -> ScanEntry.ConnectFromLink(fromQr.robotName, fromQr.token)
        hasRememberedRobot -> ScanEntry.GoToRemembered
        else -> ScanEntry.ShowScanner(viewData != null)
    }
}

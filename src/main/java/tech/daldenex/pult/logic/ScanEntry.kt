package tech.daldenex.pult.logic

/**
 * Where scanning starts: connect from a link, show the scanner, or go to the remembered robot.
 */
sealed class ScanEntry {
    data class ConnectFromLink(val robotName: String, val token: String) : ScanEntry()
    data class ShowScanner(val linkRejected: Boolean) : ScanEntry()
    object GoToRemembered : ScanEntry()
}

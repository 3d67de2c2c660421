/*
 * Picks the self-check row from four facts: the first failed condition gives a WARN with its text,
 * and only all four holding give OK.
 */
package tech.daldenex.bridge.core

/** The self-check's class-network row, from the phone's address and the LAN parts' state. */
object LanSelfCheck {
    data class Row(val verdict: LanCheckVerdict, val detail: String)

    /**
     * Order matters: a service still starting hides every later problem, and only the last two
     * texts can show the address.
     */
    fun row(localIp: String?, serviceUp: Boolean, lanListening: Boolean, lanAdvertising: Boolean): Row = when {
        !serviceUp -> Row(LanCheckVerdict.WARN, "Служба ещё запускается")
        localIp == null -> Row(LanCheckVerdict.WARN, "Телефон не в сети Wi-Fi — ноутбук подключится только по Bluetooth")
        !lanListening -> Row(LanCheckVerdict.WARN, "Приём по сети не запущен — подключайтесь по Bluetooth")
        !lanAdvertising -> Row(LanCheckVerdict.WARN, "Робот ждёт на $localIp, но в поиске не виден — введите адрес на ноутбуке")
        else -> Row(LanCheckVerdict.OK, "Робот виден в сети: $localIp")
    }
}

@file:JvmName("UpdateCheckPolicyKt")

package tech.daldenex.bridge.core.updates

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** "Checked at HH:MM" — in the given time zone, the device's by default. */
fun describeLastCheck(last: UpdateCheckPolicy.LastCheck?, zone: ZoneId = ZoneId.systemDefault()): String {
    if (last == null) return "Ещё не проверялось"
    // last.at is converted in the given zone before formatting, so the shown hour follows that
    // zone.
    val time = HH_MM.format(Instant.ofEpochMilli(last.at).atZone(zone))
    return if (last.reachedNobody) {
        "Проверено в $time — сеть недоступна"
    } else {
        "Проверено в $time"
    }
}

/**
 * A 24-hour clock with two-digit hours: 9:05 pm shows as 21:05.
 */
private val HH_MM = DateTimeFormatter.ofPattern("HH:mm")

package tech.daldenex.bridge.core.programs

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** «только что», «N мин назад», «N ч назад» (сегодня), «вчера», раньше — «dd.MM». Чистый; now/zone — из вызова. */
object RelativeTimeRu {
    private val DAY_MONTH: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM")

    /** [thenMs] в прошлом, [nowMs] сейчас; [zone] — календарный день. */
    fun format(thenMs: Long, nowMs: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val diff = nowMs - thenMs
        // A negative diff, where thenMs is after nowMs, also lands here.
        if (diff < 60_000L) return "только что"
        if (diff < 3_600_000L) return "${diff / 60_000L} мин назад"
        val thenDay = Instant.ofEpochMilli(thenMs).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        // Hours truncate, so 179 minutes gives 2. Past midnight in zone, even 61 minutes ago reads
        // as yesterday.
        if (thenDay == today) return "${diff / 3_600_000L} ч назад"
        if (thenDay == today.minusDays(1)) return "вчера"
        return DAY_MONTH.format(thenDay)
    }
}

package tech.daldenex.bridge.core.analytics

/**
 * Декодированная строка очереди: [eventId]/[name]/[deviceId]/[tsMs] и
 * исходная строка [raw]; [isDropped] — маркер собственных потерь клиента
 * `analytics.dropped`.
 */
class QueuedLine(
    val raw: String,
    val eventId: String,
    val name: String,
    val deviceId: String,
    val tsMs: Long,
) {
    /** Запись-маркер собственных потерь клиента. */
    val isDropped: Boolean get() = name == "analytics.dropped"
}

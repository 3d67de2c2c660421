package tech.daldenex.bridge.core.programs

/**
 * Гейт автозапуска pendingStart: старт разрешён, только если последний stop
 * запрошен раньше начала отсчёта.
 */
object PendingStartGate {
    /**
     * The comparison is strict. A stop stamped at the same nanosecond as the countdown start still
     * blocks the start.
     */
    fun shouldStart(countdownStartedAtNanos: Long, lastStopRequestedAtNanos: Long): Boolean =
        lastStopRequestedAtNanos < countdownStartedAtNanos
}

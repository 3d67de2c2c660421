package tech.daldenex.bridge.core.sense

/**
 * Гейт детектора хлопков: пока моторы работают и ещё [TAIL_MS] после
 * этого, микрофону не доверяем.
 */
object ClapGate {
    /** Хвост после остановки моторов, в течение которого не слушаем. */
    const val TAIL_MS = 200L

    /**
     * true → моторы не заняты и остановились больше tailMs назад
     * (или ни разу не были заняты: lastBusyMs <= 0).
     */
    fun trustsEars(nowMs: Long, motorsBusy: Boolean, lastBusyMs: Long, tailMs: Long = TAIL_MS): Boolean {
        if (motorsBusy) return false
        // A real timestamp of zero or below also reads as never busy.
        if (lastBusyMs <= 0L) return true
        // The comparison is strict. With lastBusyMs 1_000 and tailMs 200, the mic is trusted from
        // 1_201, not at 1_200.
        return nowMs - lastBusyMs > tailMs
    }
}

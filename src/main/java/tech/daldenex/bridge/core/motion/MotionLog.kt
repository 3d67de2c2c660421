/*
 * Receives each motion event as a single flat call of twelve values, from the source and event
 * name through acceptance, reason and board mode. Implementations are injected, and NONE is the
 * default.
 */
package tech.daldenex.bridge.core.motion

/**
 * Logger de eventos de movimiento, inyectable. Default no-op: [NONE].
 */
interface MotionLog {
    fun event(
        source: String,
        event: String,
        intentDir: String,
        speedPct: Int,
        left: Int,
        right: Int,
        raw: String,
        owner: String,
        ttlMs: Long,
        accepted: Boolean,
        reason: String,
        boardMode: String
    )

    companion object {
        // NONE ignores every call, so callers can log without checking for a logger.
        val NONE: MotionLog = object : MotionLog {
            override fun event(
                source: String,
                event: String,
                intentDir: String,
                speedPct: Int,
                left: Int,
                right: Int,
                raw: String,
                owner: String,
                ttlMs: Long,
                accepted: Boolean,
                reason: String,
                boardMode: String
            ) = Unit
        }
    }
}

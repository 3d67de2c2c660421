package tech.daldenex.bridge.core

/**
 * When a session that holds the robot counts as dead. A session is dead when it is not a
 * pult, has shown that it sends heartbeats (declared the capability or sent a ping), and has then
 * been silent for at least the limit. Its silence means nothing otherwise.
 */
object LanSessionLiveness {

    /** The raw facts of one session, joined by `SppServer.ClientSession.livenessView`. */
    class SessionView(
        val isLan: Boolean,
        val heartbeatSeen: Boolean,
        val isPult: Boolean,
        val idleMs: Long,
        val declaredHeartbeat: Boolean,
    )

    private fun silentAfterHeartbeats(view: SessionView, limitMs: Long): Boolean =
        !view.isPult && (view.declaredHeartbeat || view.heartbeatSeen) && view.idleMs >= limitMs

    /** Discovery reports the robot busy while a session holds it and is not dead. */
    fun busyForDiscovery(view: SessionView?, takeoverIdleMs: Long): Boolean =
        view != null && !mayTakeOver(view, takeoverIdleMs)

    /** A new connection may take the slot over from a dead session. */
    fun mayTakeOver(view: SessionView, takeoverIdleMs: Long): Boolean =
        silentAfterHeartbeats(view, takeoverIdleMs)

    /** The idle watch closes a dead session. */
    fun shouldCloseIdle(view: SessionView, idleCloseMs: Long): Boolean =
        silentAfterHeartbeats(view, idleCloseMs)
}

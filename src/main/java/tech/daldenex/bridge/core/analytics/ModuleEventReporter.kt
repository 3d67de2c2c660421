package tech.daldenex.bridge.core.analytics

/**
 * Eventos del ciclo de vida del módulo (`module.connected` / `module.disconnected` /
 * `module.error`), deducidos de las respuestas del firmware. El `disconnected` sale
 * una sola vez por sesión: por caída del enlace o por silencio, nunca los dos a la
 * vez. Sin Android ni hilos propios.
 */
class ModuleEventReporter(
    private val clock: () -> Long,
    private val emit: (name: String, props: Map<String, Any>) -> Unit,
) {
    private val lock = Any()

    // Todo el estado se lee y escribe bajo [lock]: los callbacks llegan desde
    // varios hilos y nunca ven un estado a medias.
    private var linkToken: Any? = null
    private var usbVidPid: String? = null // null mientras hay enlace, pero no es por USB
    private var lastAnswerMs = 0L

    // `connected` sale una vez por sesión de enlace, cuando el firmware contesta;
    // sin él no sale ningún `disconnected`.
    private var connectedQueued = false

    // Marca de cierre deliberado: ese cierre no se reporta como `disconnected`.
    private var deliberateClose = false

    // USB desconectado con el `connected` ya emitido: el `disconnected` sale
    // como `unplugged`.
    private var detachedSeen = false
    private var timedOut = false // tras el timeout no se vuelve a emitir `connected` en este enlace

    /** Se acaba de abrir el enlace (sin confirmación aún). */
    fun onLinkAttached(
        token: Any,
        vidPid: String?,
    ) = synchronized(lock) {
        linkToken = token
        usbVidPid = vidPid
        connectedQueued = false
        timedOut = false
        deliberateClose = false
        detachedSeen = false
        lastAnswerMs = clock()
    }

    /** El módulo contestó. */
    fun onBoardAnswered() {
        synchronized(lock) {
            lastAnswerMs = clock()
            // On a non-USB link no `connected` is ever emitted, so that link gets no
            // `disconnected` or `error` either.
            val vid = usbVidPid ?: return
            // Once timed out, answers on the same link never re-emit `connected`. Only
            // onLinkAttached clears timedOut.
            if (!connectedQueued && !timedOut) {
                connectedQueued = true
                emit("module.connected", mapOf("usb_vid_pid" to vid))
            }
        }
    }

    /** Cierre deliberado: la próxima caída del enlace no se reporta. */
    fun markDeliberateClose() {
        synchronized(lock) {
            // If the unplug was seen first, the close is not marked deliberate and the drop still
            // reports `unplugged`.
            if (connectedQueued && !detachedSeen) deliberateClose = true
        }
    }

    /** Se vio desconectarse un USB con este vid:pid. */
    fun onUsbDetachedSeen(vidPid: String) {
        synchronized(lock) {
            if (connectedQueued && vidPid == usbVidPid) detachedSeen = true
        }
    }

    /** El enlace cayó. */
    fun onLinkDown(token: Any): Unit =
        synchronized(lock) {
            // Identity check: a late callback from a replaced link must not close the current
            // session.
            if (token !== linkToken) return // enlace anterior
            // After a timeout connectedQueued is already false, so the drop emits nothing. That
            // keeps one `disconnected` per session.
            val emitDisconnect = connectedQueued && !deliberateClose
            val reason = if (detachedSeen) "unplugged" else "error"
            // Antes del emit: quien reaccione a él ve la sesión ya cerrada.
            connectedQueued = false
            deliberateClose = false
            detachedSeen = false
            if (emitDisconnect) emit("module.disconnected", mapOf("reason" to reason))
        }

    /** ¿Lleva el módulo callado lo bastante como para darlo por perdido? */
    fun checkPresenceTimeout(): Unit =
        synchronized(lock) {
            // Sin `connected` emitido, o con cierre deliberado, no hay nada que reportar.
            if (!connectedQueued || deliberateClose) return
            // Example: last answer at 10_000 ms. A check at 24_999 does nothing; one at 25_000
            // emits `timeout`.
            if (clock() - lastAnswerMs < PRESENCE_TIMEOUT_MS) return
            connectedQueued = false
            timedOut = true
            emit("module.disconnected", mapOf("reason" to "timeout"))
        }

    /** Se pausó el sondeo: el silencio que sigue no es una desconexión. */
    fun onPresencePollPaused() = synchronized(lock) { lastAnswerMs = clock() }

    /**
     * El firmware reportó un fallo. Antes del `connected` de la sesión no se
     * reporta.
     */
    fun onFaultLatched(code: String) =
        synchronized(lock) {
            // After a timeout or a link drop connectedQueued is false, so faults go unreported
            // until the next `connected`.
            if (connectedQueued) emit("module.error", mapOf("code" to code))
        }

    companion object {
        const val PRESENCE_TIMEOUT_MS = 15_000L
    }
}

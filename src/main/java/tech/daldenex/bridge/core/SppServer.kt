package tech.daldenex.bridge.core

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import tech.daldenex.bridge.core.lan.LanAdmission
import tech.daldenex.bridge.core.lan.LanReason
import tech.daldenex.bridge.core.lan.LanSessionGate
import tech.daldenex.bridge.core.lan.LanSessionPort
import tech.daldenex.bridge.core.lan.LanTexts

/**
 * Single-slot server for IDE and pult connections over Bluetooth RFCOMM and LAN TCP.
 *
 * Only one session holds the active slot at a time; a competing connection is rejected with `E_BUSY`.
 *
 * **Dead-session holder.** A session that declared the heartbeat capability and then
 * went silent must not hold the robot. Two layers react to it:
 *  - **active** ([ClientSession]'s idle watch): the session is closed after [lanIdleCloseMs] of
 *    silence ([LanSessionLiveness.shouldCloseIdle]);
 *  - **lazy**: discovery ([isBusyForDiscovery]) ignores such a session, and a new connection
 *    takes it over ([evictStaleActiveSession]) once [LanSessionLiveness.mayTakeOver] allows it.
 */
class SppServer(
    /**
     * RFCOMM listener; null when there is no Bluetooth adapter. LAN is then the only
     * channel, and it is started separately ([startLan]).
     */
    private val rfcomm: RfcommListenerFactory?,
    internal val log: BridgeLog = NoOpBridgeLog,
    private val provideHello: () -> HelloInfo,
    private val onFrameFromIde: (IdeMessage) -> Unit,
    private val onClientConnected: () -> Unit = {},
    private val onClientDisconnected: () -> Unit = {},
    private val sleeper: Sleeper = ThreadSleeper,
    /**
     * Pult admission. When null, a Bluetooth connection becomes the active session right away;
     * otherwise it stays pending until its first frame has been checked.
     */
    private val pultAuth: PultAuth? = null,
    /**
     * How long a freshly accepted connection may stay silent — no first frame decoded — before
     * it is rejected with `E_BUSY` and closed.
     */
    private val pendingFrameTimeoutMs: Long = 3000L,
    /**
     * How long a session that declared heartbeats may stay silent before its idle watch
     * closes it (see [ClientSession.startIdleWatch]).
     */
    private val lanIdleCloseMs: Long = 25_000L,
    /**
     * How long an active session must be silent before a new connection may take it over;
     * also used by [isBusyForDiscovery].
     */
    internal val lanTakeoverIdleMs: Long = 15_000L,
) {
    @Volatile private var running = false
    private var acceptThread: Thread? = null

    /** The live RFCOMM listening socket; closed by [stop]. */
    @Volatile private var listeningSocket: RfcommServerSocket? = null

    /** Whether the RFCOMM accept loop currently holds a listening socket. */
    @Volatile var isListening: Boolean = false
        private set

    /** A connection accepted but not yet resolved by its first frame; at most one at a time. */
    private var pendingSession: ClientSession? = null

    /**
     * Serializes session admission: the pending slot, the active slot and [lanPreAdmission].
     * Without it two first frames arriving together could both see a free slot and both take it.
     */
    internal val admissionLock = Any()

    /**
     * TCP sessions not yet admitted. Holding them lets [stop] and [closeLanSessionsOf] close them
     * directly.
     */
    private val lanPreAdmission = mutableSetOf<ClientSession>()

    @Volatile private var lanRunning = false
    @Volatile private var lanListening = false
    private var lanThread: Thread? = null
    private var lanTimerThread: Thread? = null
    @Volatile private var lanListeningSocket: ServerSocket? = null

    /**
     * The LAN admission, or null while LAN is not configured. The setter installs the hook that
     * closes the sessions of a removed laptop.
     */
    @Volatile var lanAdmission: LanAdmission? = null
        set(value) {
            field = value
            // Installed on each new admission. Removing a laptop closes its admitted and
            // not-yet-admitted sessions.
            value?.onLaptopRemoved = { laptopId -> closeLanSessionsOf(laptopId) }
        }

    /** Close every LAN session, admitted or not, that is bound to [laptopId]. */
    fun closeLanSessionsOf(laptopId: String) {
        // The sessions are snapshotted under the lock and closed outside it. close() runs
        // onClosed, which removes the session from lanPreAdmission, so looping over the set itself
        // would modify it mid-iteration; the `+` builds a new list.
        for (session in synchronized(admissionLock) {
                (listOfNotNull(activeSession) + lanPreAdmission).filter { it.isLan && it.lanLaptopId == laptopId }
            }) {
            session.close()
        }
    }

    /** Total traffic over the server's lifetime. */
    private val bytesInTotal = AtomicLong(0)
    private val bytesOutTotal = AtomicLong(0)
    private val messagesInTotal = AtomicLong(0)
    private val messagesOutTotal = AtomicLong(0)
    /** Sum of the sessions' [OutboundQueue.droppedCount]. */
    private val droppedTotal = AtomicLong(0)
    /** Sum of the sessions' [OutboundQueue.droppedOutCount]. */
    private val droppedOutTotal = AtomicLong(0)

    fun getBytesIn(): Long = bytesInTotal.get()
    fun getBytesOut(): Long = bytesOutTotal.get()
    fun getMessagesIn(): Long = messagesInTotal.get()
    fun getMessagesOut(): Long = messagesOutTotal.get()
    fun getDroppedCount(): Long = droppedTotal.get()
    fun getDroppedOutCount(): Long = droppedOutTotal.get()

    @Volatile private var activeSession: ClientSession? = null

    /** Incremented each time the RFCOMM accept loop publishes a new listening socket. */
    @Volatile var generation: Int = 0
        private set

    /** True while a session holds the active slot. */
    fun isConnected(): Boolean = activeSession != null

    /**
     * Whether discovery should report the slot as busy ([LanSessionLiveness.busyForDiscovery]):
     * an active session counts, unless it is treated as dead.
     */
    fun isBusyForDiscovery(): Boolean =
        LanSessionLiveness.busyForDiscovery(activeSession?.livenessView(), lanTakeoverIdleMs)

    /** Whether the active client is a pult. */
    fun activeClientIsPult(): Boolean = activeSession?.isPult ?: false

    /**
     * Whose frame [onFrameFromIde] is delivering on this thread: `true` = pult, `false` = IDE,
     * null outside a delivery.
     */
    private val deliveringFromPult = ThreadLocal<Boolean>()

    fun frameSenderIsPult(): Boolean? = deliveringFromPult.get()

    /**
     * The session whose frame is being delivered on this thread, as an opaque token for [sendTo];
     * null outside a delivery.
     */
    private val deliveringFrom = ThreadLocal<Any>()

    fun frameSenderToken(): Any? = deliveringFrom.get()

    /** Whether the active session arrived through the LAN entry path. */
    fun activeClientIsLan(): Boolean = activeSession?.isLan ?: false

    /** Close the active session if it is the pult [pultId]; true when one was closed. */
    fun closeIfActivePult(pultId: String): Boolean {
        // The target is chosen under the lock and closed outside it; onClosed clears the slot.
        val target = synchronized(admissionLock) {
            activeSession?.takeIf { it.isPult && it.pultId == pultId }
        } ?: return false
        target.close()
        return true
    }

    /** Whether the LAN accept loop currently holds a listening socket. */
    fun isLanListening(): Boolean = lanListening

    /** The active client's remote address, or null when nobody is connected. */
    fun remoteAddress(): String? = activeSession?.remoteAddress

    /** Start the RFCOMM accept loop on a daemon thread. */
    fun start() {
        // Without an adapter start() does nothing; LAN is started separately.
        val factory = rfcomm ?: run {
            log.warn("BtSppServer: no Bluetooth adapter -- LAN only")
            return
        }
        if (running) return
        running = true
        acceptThread = Thread({ acceptLoop(factory) }, "BtSppServer-accept").apply {
            isDaemon = true
            start()
        }
    }

    /** Stop: close the listeners and all sessions and wait for the threads to end. */
    fun stop() {
        running = false
        lanRunning = false
        lanListening = false
        // Closing the listening sockets wakes the accept loops out of accept().
        try {
            lanListeningSocket?.close()
        } catch (_: IOException) {
        }
        lanListeningSocket = null
        try {
            listeningSocket?.close()
        } catch (_: IOException) {
        }
        // Closing the active session runs onClosed, which clears the slot and calls
        // onClientDisconnected.
        activeSession?.close()
        // Iterates a copy: each close() removes its session from lanPreAdmission through onClosed.
        for (session in synchronized(admissionLock) { lanPreAdmission.toList() }) session.close()
        lanAdmission?.cancelAll()
        acceptThread?.let { thread ->
            if (Thread.currentThread() != thread) {
                // Each thread gets at most 1000 ms to end. The join is skipped when stop() runs on
                // that thread itself, which would otherwise wait out the full timeout on itself.
                thread.interrupt()
                thread.join(1000)
            }
        }
        acceptThread = null
        lanThread?.let { thread ->
            if (Thread.currentThread() != thread) {
                thread.interrupt()
                thread.join(1000)
            }
        }
        lanThread = null
        lanTimerThread?.let { thread ->
            thread.interrupt()
            // The timer is interrupted even from its own thread. The interrupt makes its sleep
            // throw and its loop end.
            if (Thread.currentThread() != thread) thread.join(1000)
        }
        lanTimerThread = null
    }

    /**
     * Queue an outgoing frame for the active client; the session writer sends it.
     * True if the frame is in the queue; false if there is no active client or the queue refused it.
     */
    fun send(build: (Long) -> PhoneMessage): Boolean {
        val session = activeSession ?: return false
        return session.enqueue(build)
    }

    /** Opaque token of the active session for a later [sendTo]; null when nobody is connected. */
    fun activeSessionToken(): Any? = activeSession

    /** Queue a frame only if the session behind [token] is still the active one. */
    fun sendTo(token: Any, build: (Long) -> PhoneMessage): Boolean {
        val session = activeSession ?: return false
        // Identity check: a reply built for a session that has since lost the slot is not queued
        // for the new holder.
        if (session !== token) return false
        return session.enqueue(build)
    }

    // ---- LAN ----------------------------------------------------------------------------

    /**
     * Start listening for IDE/pult over LAN TCP on [port] on all interfaces, parallel to the
     * RFCOMM accept loop, plus the LAN admission timer. Both share the single active slot.
     */
    fun startLan(port: Int = LAN_PORT) {
        // startLan is a no-op while LAN is running. After stop() clears lanRunning it can be
        // started again.
        if (lanRunning) return
        lanRunning = true
        lanThread = Thread({ lanAcceptLoop(port) }, "BtSppServer-lan-accept").apply {
            isDaemon = true
            start()
        }
        lanTimerThread = Thread({ lanTimerLoop() }, "BtSppServer-lan-timer").apply {
            isDaemon = true
            start()
        }
    }

    // Separate from lanAcceptLoop, which blocks in accept(): expires the LAN admission deadlines.
    private fun lanTimerLoop() {
        while (lanRunning) {
            try {
                // Poll fast while deadlines are pending, slowly otherwise.
                val scheduled = lanAdmission
                Thread.sleep(if (scheduled != null && scheduled.hasDeadlines()) LAN_TIMER_POLL_MS else LAN_TIMER_IDLE_MS)
                scheduled?.expireDue()
            } catch (e: InterruptedException) {
                log.debug("BtSppServer: LAN timer stopped: ${e.message}")
                break
            } catch (e: RuntimeException) {
                log.warn("BtSppServer: LAN timer check failed: $e")
            }
        }
    }

    private fun lanAcceptLoop(port: Int) {
        // The backoff doubles per failed listen: 500, 1000, 2000, 4000, 8000, then capped at 15000
        // ms. A successful listen resets it.
        var delay = RELISTEN_BACKOFF_MIN_MS
        while (lanRunning) {
            val sock = try {
                ServerSocket(port)
            } catch (e: IOException) {
                log.warn("BtSppServer: LAN listen on $port failed: ${e.message}")
                if (!sleepUnlessLanStopped(delay)) return
                delay = (delay * 2).coerceAtMost(RELISTEN_BACKOFF_MAX_MS)
                continue
            }
            delay = RELISTEN_BACKOFF_MIN_MS
            lanListeningSocket = sock
            lanListening = true
            log.info("BtSppServer: listening for IDE on TCP $port")
            while (lanRunning) {
                val socket: Socket = try {
                    sock.accept()
                } catch (e: IOException) {
                    // stop() closes the socket to break accept(). That expected failure is not
                    // logged.
                    if (lanRunning) log.warn("BtSppServer: LAN accept() failed: ${e.message}")
                    break
                }
                handleNewLanConnection(socket)
            }
            lanListening = false
            try {
                sock.close()
            } catch (_: IOException) {
            }
            // After a listening socket fails, there is a fixed 500 ms pause before opening a new
            // one.
            if (lanRunning && !sleepUnlessLanStopped(500)) return
        }
    }

    /**
     * Sleep before a LAN retry; `true` when it elapsed and the LAN server still runs, `false` when
     * it was stopped or the sleep was interrupted.
     */
    private fun sleepUnlessLanStopped(ms: Long): Boolean = try {
        sleeper.sleep(ms)
        lanRunning
    } catch (e: InterruptedException) {
        // The interrupt status is restored so the caller's loop can still see it.
        Thread.currentThread().interrupt()
        false
    }

    // Only one LAN connection may be pending at a time; another one is closed without a reply.
    // The session leaves the pending slot and lanPreAdmission through its onClosed hook.
    private fun handleNewLanConnection(socket: Socket) {
        try {
            // Frames are short newline-terminated lines; with Nagle disabled each is sent without
            // waiting. A refusal here is not fatal.
            socket.tcpNoDelay = true
        } catch (e: SocketException) {
            log.debug("BtSppServer: tcpNoDelay refused: ${e.message}")
        }
        // The active slot is not checked here. Over LAN, a busy slot is decided by the gate and
        // admitLan.
        synchronized(admissionLock) {
            if (pendingSession != null) {
                log.warn("BtSppServer: LAN connection while another is pending -- closing without a byte")
                closeQuietly(socket)
                return
            }
            log.info("BtSppServer: client connected over LAN from ${socket.inetAddress?.hostAddress}")
            val session = newSession(
                input = socket.getInputStream(),
                output = socket.getOutputStream(),
                remoteAddress = socket.inetAddress?.hostAddress,
                closeTransport = { socket.close() },
                busyLogLine = "BtSppServer: LAN connection while a session is active -- E_BUSY, closing",
                initiallyResolved = false,
                isLan = true,
            )
            pendingSession = session
            lanPreAdmission.add(session)
            // The phone's Hello is held back until the LAN gate admits this session.
            session.helloDeferred = true
            session.start()
            // Frees the pending slot if the peer sends nothing in time.
            startPendingTimeoutWatchdog(session)
        }
    }

    /**
     * The session's onClosed hook is the only place that clears `pendingSession` / `activeSession`
     * and releases its LAN admission slots.
     */
    private fun newSession(
        input: InputStream,
        output: OutputStream,
        remoteAddress: String?,
        closeTransport: () -> Unit,
        busyLogLine: String,
        initiallyResolved: Boolean,
        isLan: Boolean = false,
    ): ClientSession {
        // lateinit lets the onClosed lambda refer to the very session it is passed into. The
        // lambda runs only on close, which is after this assignment.
        lateinit var session: ClientSession
        session = ClientSession(
            input = input,
            output = output,
            remoteAddress = remoteAddress,
            closeTransport = closeTransport,
            busyLogLine = busyLogLine,
            initiallyResolved = initiallyResolved,
            isLan = isLan,
            onClosed = {
                val wasActive = synchronized(admissionLock) {
                    if (pendingSession === session) pendingSession = null
                    lanPreAdmission.remove(session)
                    val active = activeSession === session
                    if (active) activeSession = null
                    active
                }
                session.releaseLanSlots()
                if (wasActive) onClientDisconnected()
            },
        )
        return session
    }

    /**
     * Watchdog for a freshly accepted socket: after [pendingFrameTimeoutMs] with no first frame
     * resolved, the session is rejected with `E_BUSY` and closed.
     */
    private fun startPendingTimeoutWatchdog(session: ClientSession) {
        Thread({
            try {
                Thread.sleep(pendingFrameTimeoutMs)
            } catch (e: InterruptedException) {
                return@Thread
            }
            // This is the other side of the CAS in routeFrame and routeLanPreAdmission. False
            // means the first frame arrived in time, and this thread just ends.
            val timedOut = session.claimUnresolved()
            if (!timedOut) return@Thread
            // The pending slot is cleared before the alive check, so a peer that already hung up
            // does not block later connections.
            synchronized(admissionLock) {
                if (pendingSession === session) pendingSession = null
            }
            // A peer that is already gone has been cleaned up by onClosed, so there is nothing to
            // write.
            if (!session.isAlive) return@Thread
            log.warn("BtSppServer: pending connection sent no first frame within ${pendingFrameTimeoutMs}ms -- E_BUSY, closing")
            session.rejectWithBusyAndClose()
        }, "BtSppServer-pending-timeout").apply {
            isDaemon = true
            start()
        }
    }

    private fun acceptLoop(rfcomm: RfcommListenerFactory) {
        var delay = RELISTEN_BACKOFF_MIN_MS
        while (running) {
            // A fresh listen() every round, so a dead listening socket gets replaced.
            val listener: RfcommServerSocket = try {
                rfcomm.listen()
            } catch (e: IOException) {
                log.warn("BtSppServer: listenUsingRfcommWithServiceRecord failed: ${e.message}")
                if (!sleepUnlessStopped(delay)) break
                delay = (delay * 2).coerceAtMost(RELISTEN_BACKOFF_MAX_MS)
                continue
            }
            delay = RELISTEN_BACKOFF_MIN_MS
            listeningSocket = listener
            isListening = true
            // Counts published listening sockets, so the log can tell one socket from the next.
            generation++
            log.info("BtSppServer: RFCOMM listening, SPP service published (сокет №$generation)")
            while (running) {
                // A failed accept() ends this listening socket, or stop() closed it.
                val socket: RfcommClientSocket? = try {
                    listener.accept()
                } catch (e: IOException) {
                    if (running) log.warn("BtSppServer: сокет №$generation потерян: $e")
                    null
                }
                // A null socket ends this listener. The outer loop pauses, then listens again.
                if (socket != null) handleNewConnection(socket) else break
            }
            // This listening socket is done: free it and, after a pause, publish a fresh one.
            isListening = false
            try { listener.close() } catch (_: IOException) { /* already dead */ }
            if (running && !sleepUnlessStopped(500L)) break
        }
        isListening = false
    }

    /**
     * Sleep before an RFCOMM retry; `true` when it elapsed and the server still runs, `false` when
     * it was stopped or the sleep was interrupted.
     */
    private fun sleepUnlessStopped(ms: Long): Boolean = try {
        sleeper.sleep(ms)
        running
    } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        false
    }

    private fun handleNewConnection(socket: RfcommClientSocket) {
        // Reclaim the slot from a provably dead session before deciding.
        evictStaleActiveSession()
        // No pult auth configured: the connection becomes the active session at once.
        if (pultAuth == null) {
            // Without pult auth a free slot is taken at once. The session starts resolved and gets
            // no pending watchdog. The check and the take are one locked step, as for a LAN session.
            val session = synchronized(admissionLock) {
                val session = bluetoothSessionOrBusy(socket, occupied = activeSession != null, initiallyResolved = true)
                    ?: return
                // The slot is taken before the reader starts. routeFrame drops frames of a resolved
                // session that is not the active one, so a first frame read before this assignment
                // would be lost.
                activeSession = session
                session
            }
            session.start()
            val info = provideHello()
            session.enqueue { id -> PhoneMessage.Hello(id, info.proto, info.device, info.app, info.link, info.caps) }
            onClientConnected()
            return
        }
        // Pult auth configured: the session stays pending until its first frame is resolved
        // (ClientSession.routeFrame). Only one connection may be pending.
        synchronized(admissionLock) {
            // Only another pending connection is refused here. An occupied active slot is settled
            // at the first frame, where a pult may replace an IDE.
            val session = bluetoothSessionOrBusy(socket, occupied = pendingSession != null, initiallyResolved = false)
                ?: return
            pendingSession = session
            session.start()
            // Hello goes out now only while the slot is free; otherwise it is sent once this
            // session takes the slot.
            if (activeSession == null) {
                val info = provideHello()
                session.enqueue { id ->
                    PhoneMessage.Hello(id, info.proto, info.device, info.app, info.link, info.caps)
                }
            } else {
                session.helloDeferred = true
            }
            startPendingTimeoutWatchdog(session)
        }
    }

    /**
     * Refuses [socket] with `E_BUSY` when its slot is [occupied]; otherwise builds its session.
     * Both callers hold [admissionLock], so the check and the take that follows are one step.
     */
    private fun bluetoothSessionOrBusy(
        socket: RfcommClientSocket,
        occupied: Boolean,
        initiallyResolved: Boolean,
    ): ClientSession? {
        val busyLogLine = "BtSppServer: second connection while one is active -- E_BUSY, closing"
        if (occupied) {
            log.warn(busyLogLine)
            rejectBusy(socket.outputStream, socket::close)
            return null
        }
        log.info("BtSppServer: client connected over Bluetooth")
        return newSession(
            input = socket.inputStream,
            output = socket.outputStream,
            remoteAddress = socket.remoteAddress(),
            closeTransport = socket::close,
            busyLogLine = busyLogLine,
            initiallyResolved = initiallyResolved,
        )
    }

    /**
     * Free the active slot if its session is provably dead, by the same
     * [LanSessionLiveness.mayTakeOver] rule discovery uses. This also covers sessions that have
     * no idle watch. Takes [admissionLock] itself; the stale session is closed outside of it.
     */
    private fun evictStaleActiveSession() {
        val (stale, idleMs) = synchronized(admissionLock) {
            // This return leaves evictStaleActiveSession itself (synchronized is inline). Nothing
            // is evicted when the slot is free or the session still qualifies as live.
            val current = activeSession ?: return
            val view = current.livenessView()
            if (!LanSessionLiveness.mayTakeOver(view, lanTakeoverIdleMs)) return
            current to view.idleMs
        }
        val transport = if (stale.isLan) "LAN" else "Bluetooth"
        log.warn(
            "BtSppServer: active $transport session silent for ${idleMs}ms (heartbeat stopped)" +
                " -- new connection takes over",
        )
        // Closed outside the lock. Its onClosed frees the slot and fires onClientDisconnected
        // before the caller re-checks the slot.
        stale.close()
    }

    private fun closeQuietly(socket: Socket) {
        try {
            socket.close()
        } catch (e: IOException) {
            log.debug("BtSppServer: closing a refused LAN socket failed: ${e.message}")
        }
    }

    /** Write `E_BUSY` to a connection that gets no session, then close it. */
    private fun rejectBusy(output: OutputStream, closeTransport: () -> Unit) {
        try {
            // There is no session, hence no id counter: the frame uses fixed id 1 and re 0.
            val bytes = (BtChannelCodec.encode(
                PhoneMessage.Error(1L, 0L, "E_BUSY", "another IDE connection is already active"),
            ) + "\n").toByteArray(Charsets.UTF_8)
            output.write(bytes)
            output.flush()
        } catch (e: IOException) {
            log.debug("BtSppServer: failed writing E_BUSY to rejected client: ${e.message}")
        } finally {
            // The transport is closed even when writing E_BUSY failed.
            try { closeTransport() } catch (_: IOException) {}
        }
    }

    /**
     * One connected client: a reader thread and a writer thread around its own [outboundQueue].
     */
    private inner class ClientSession(
        private val input: InputStream,
        private val output: OutputStream,
        /** The peer's address: Bluetooth address or LAN IP. */
        val remoteAddress: String?,
        /** Closes the underlying transport. */
        private val closeTransport: () -> Unit,
        private val busyLogLine: String = "",
        initiallyResolved: Boolean = true,
        /** True when this session arrived over LAN TCP. */
        val isLan: Boolean = false,
        private val onClosed: () -> Unit,
    ) {
        /**
         * Whether the first frame has been resolved. A pending session starts unresolved; the
         * resolution is claimed once with a CAS ([claimUnresolved]).
         */
        private val resolvedFlag = AtomicBoolean(initiallyResolved)

        /** Whether this session was admitted as a pult by [PultAuth]. */
        @Volatile var isPult = false
            private set

        /** The pult id from the admitted pult Hello. */
        @Volatile var pultId: String? = null
            private set

        /** Laptop bound to this LAN session by the admission gate. */
        @Volatile var lanLaptopId: String? = null
            private set

        @Volatile private var lanAdmitted = false
        /**
         * Touched only by the reader thread, through routeLanPreAdmission.
         */
        private var lanFirstFrameSeen = false
        private var readerThread: Thread? = null
        private var writerThread: Thread? = null

        /** Phone→IDE frames, written by the writer thread. */
        val outboundQueue = OutboundQueue(OUTBOUND_QUEUE_CAPACITY)

        /** Outgoing frame id, monotonic on this connection. */
        internal val nextOutId = AtomicLong(1)

        /**
         * Ids whose write [enqueueAndAwaitWrite] is waiting for. The writer removes an id once its
         * frame has been written.
         */
        private val awaitedIds: MutableSet<Long> = java.util.concurrent.ConcurrentHashMap.newKeySet()

        /** True while a [PhoneMessage.LogsChunk] is being written to the socket. */
        private val chunkOnWire = AtomicBoolean(false)

        private val ndjsonReader = NdjsonReader()

        @Volatile private var alive = true

        /** Lets the LAN admission gate reply to, bind and admit this session. */
        private val lanPort = object : LanSessionPort {
            override val remoteIp: String?
                get() = remoteAddress

            // A refused reply is only logged here. enqueue may still close the session if the
            // queue is saturated.
            override fun send(build: (Long) -> PhoneMessage) {
                if (!enqueue(build)) log.debug("BtSppServer: a LAN admission reply was dropped")
            }

            // Goes through enqueueWithId directly, so a refused reply never closes the session.
            override fun sendWithoutClose(build: (Long) -> PhoneMessage) {
                if (!enqueueWithId(nextOutId.getAndIncrement(), build)) {
                    log.debug("BtSppServer: a LAN admission reply was dropped")
                }
            }

            // The reply is awaited (bounded) before close so it can reach the peer before the
            // transport goes.
            override fun sendThenClose(build: (Long) -> PhoneMessage) {
                enqueueAndAwaitWrite { id -> build(id) }
                close()
            }

            override fun close() {
                this@ClientSession.close()
            }

            override fun bindLaptop(laptopId: String) {
                lanLaptopId = laptopId
            }

            // True only when a different session holds the slot and is not takeover-eligible. This
            // is the same mayTakeOver rule that evictStaleActiveSession uses.
            override fun robotHeldByOther(): Boolean = synchronized(admissionLock) {
                val current = activeSession
                current != null && current !== this@ClientSession &&
                    !LanSessionLiveness.mayTakeOver(current.livenessView(), lanTakeoverIdleMs)
            }

            override fun admit(laptopId: String, hello: IdeMessage.Hello) {
                admitLan(laptopId, hello)
            }
        }

        /** Admission gate of a LAN session; null over Bluetooth or while LAN admission is not configured. */
        private val lanGate: LanSessionGate? =
            if (isLan) lanAdmission?.let { LanSessionGate(it, lanPort) } else null

        /** When true, the phone's Hello is held back until this session takes the active slot. */
        @Volatile var helloDeferred = false

        /** Set once the peer sent a `Ping`. */
        @Volatile var heartbeatSeen = false
            private set

        /** Consecutive decode failures; past [ERROR_COALESCE_THRESHOLD] the errors are coalesced. */
        private var consecutiveDecodeFailures = 0

        /** Decode errors suppressed since the last coalesced report. */
        private var suppressedSinceLastCoalescedError = 0
        private var lastCoalescedErrorEmitMs = 0L

        /** The last seen drop counters of the outboundQueue — for drainDroppedDelta. */
        private var lastDroppedSeen = 0L
        private var lastDroppedOutSeen = 0L

        /** Last seen [NdjsonReader.overflowCount]: `E_TOOLONG` only on a NEW overflow. */
        private var lastOverflowSeen = 0L

        /**
         * Nanosecond timestamp ([System.nanoTime]) of the last successfully read inbound bytes.
         * Evidence of a working peer — feeds the stale-session checks and the idle watch.
         */
        @Volatile private var lastInboundAtNs = System.nanoTime()

        /** Starts the idle watch exactly once. */
        private val idleWatchStarted = AtomicBoolean(false)

        /**
         * The peer, not a pult, declared the heartbeat capability in its `Hello`, so its
         * silence is meaningful.
         */
        @Volatile var declaredHeartbeat = false
            private set

        /** Whether the session is still open. */
        val isAlive: Boolean get() = alive

        /** Joins this session's raw facts into one classification ([LanSessionLiveness]). */
        fun livenessView(): LanSessionLiveness.SessionView =
            LanSessionLiveness.SessionView(isLan, heartbeatSeen, isPult, (System.nanoTime() - lastInboundAtNs) / 1_000_000L, declaredHeartbeat)

        fun start() {
            readerThread = Thread({ readLoop() }, "BtSppServer-reader").apply { isDaemon = true; start() }
            writerThread = Thread({ writeLoop() }, "BtSppServer-writer").apply { isDaemon = true; start() }
        }

        /**
         * Queue an outgoing frame with the next `id` and return at once; the writer thread sends it.
         * True if the frame is in the queue. When a saturated queue refuses it, the connection is
         * closed.
         */
        fun enqueue(build: (Long) -> PhoneMessage): Boolean {
            // A refusal while the queue is not saturated returns false and keeps the connection.
            // Only a refusal from a saturated queue closes it.
            val accepted = enqueueWithId(nextOutId.getAndIncrement(), build)
            if (!accepted && outboundQueue.isSaturated()) {
                log.warn("BtSppServer: outbound queue saturated (size=${outboundQueue.size()}), closing connection")
                close()
            }
            return accepted
        }

        /** Enqueue a frame under a reserved [id]. */
        internal fun enqueueWithId(id: Long, build: (Long) -> PhoneMessage): Boolean {
            // build runs even when offer refuses, so the id is consumed either way.
            val accepted = outboundQueue.offer(build(id))
            drainDroppedDelta()
            return accepted
        }

        /**
         * Report a bad line to the peer. After [ERROR_COALESCE_THRESHOLD] failures in a row, at most
         * one summary per [ERROR_COALESCE_INTERVAL_MS] is sent.
         */
        private fun enqueueDecodeError(code: String, re: Long, message: String) {
            // Example with threshold 5: failures 1 to 5 are each reported with their own re. From
            // the 6th on they are counted. lastCoalescedErrorEmitMs starts at 0, so the 6th sends
            // a summary at once ("1 malformed…"). After that, at most one summary per 2000 ms
            // carries the count since the previous one, with re 0.
            consecutiveDecodeFailures++
            val withinThreshold = consecutiveDecodeFailures <= ERROR_COALESCE_THRESHOLD
            if (withinThreshold) {
                enqueue { id -> PhoneMessage.Error(id, re = re, code = code, msg = message) }
                return
            }
            suppressedSinceLastCoalescedError++
            val now = System.currentTimeMillis()
            if (now - lastCoalescedErrorEmitMs >= ERROR_COALESCE_INTERVAL_MS) {
                val suppressed = suppressedSinceLastCoalescedError
                lastCoalescedErrorEmitMs = now
                suppressedSinceLastCoalescedError = 0
                enqueue { id ->
                    PhoneMessage.Error(
                        id,
                        re = 0L,
                        code = code,
                        msg = "$suppressed malformed/oversized line(s) in the last " +
                            "${ERROR_COALESCE_INTERVAL_MS}ms (last: $message)",
                    )
                }
            }
        }

        private fun resetDecodeFailureStreak() {
            // This runs only after a line was routed without an exception, so the streak counts
            // consecutive bad lines. Suppressed failures not yet summarized are dropped from the
            // count here.
            consecutiveDecodeFailures = 0
            suppressedSinceLastCoalescedError = 0
        }

        // Owner threads and the reader both drain; one at a time, so a delta is added once.
        @Synchronized
        private fun drainDroppedDelta() {
            val dropped = outboundQueue.droppedCount
            // The queue's counters are cumulative, so only the change since the last look is added
            // to the server totals. For example, droppedCount 7 after a last seen 4 adds 3.
            if (dropped != lastDroppedSeen) {
                droppedTotal.addAndGet(dropped - lastDroppedSeen)
                lastDroppedSeen = dropped
            }
            val droppedOut = outboundQueue.droppedOutCount
            if (droppedOut != lastDroppedOutSeen) {
                droppedOutTotal.addAndGet(droppedOut - lastDroppedOutSeen)
                lastDroppedOutSeen = droppedOut
            }
        }

        private fun readLoop() {
            val buf = ByteArray(4096)
            try {
                readLines@ while (alive) {
                    val n = try {
                        input.read(buf)
                    } catch (e: IOException) {
                        if (alive) {
                            log.info("BtSppServer: read failed (client likely disconnected): ${e.message}")
                        }
                        break@readLines
                    }
                    if (n < 0) break@readLines // input exhausted: client disconnected
                    if (n == 0) continue
                    // Evidence of life.
                    lastInboundAtNs = System.nanoTime()
                    bytesInTotal.addAndGet(n.toLong())
                    val lines = ndjsonReader.feed(buf, n)
                    var threadInterrupted = false
                    for (line in lines) {
                        // Once the session closes mid-batch, the remaining lines of that batch are
                        // discarded.
                        if (!alive) break
                        // Every line is counted, including ones that fail to decode.
                        messagesInTotal.incrementAndGet()
                        var decoded = false
                        try {
                            val frame = BtChannelCodec.decodeIde(line)
                            decoded = true
                            if (frame is IdeMessage.Ping) heartbeatSeen = true
                            // Plain IDE sessions only; a pult's Hello does not arm the watch.
                            if (frame is IdeMessage.Hello && !frame.isPult && frame.caps.contains(HEARTBEAT_CAP)) {
                                declaredHeartbeat = true
                                if (!isLan) startIdleWatch() // LAN watches from admission, see admitLan
                            }
                            routeFrame(frame)
                            resetDecodeFailureStreak()
                        } catch (e: InterruptedException) {
                            // Stop reading; below the interrupt status is restored and the session closed.
                            threadInterrupted = true
                            break
                        } catch (e: BtChannelException) {
                            reportDecodeFailure(line, e, decoded)
                        } catch (e: Throwable) {
                            // A failing dispatch is reported to the peer; the connection stays open.
                            reportUnexpectedLine(line, e, decoded)
                        }
                    }
                    if (threadInterrupted) {
                        Thread.currentThread().interrupt()
                        close()
                        return
                    }
                    // The reader drops oversized lines; E_TOOLONG only on a NEW drop.
                    val overflow = ndjsonReader.overflowCount
                    // At most one E_TOOLONG per read that raised the count, even if several lines
                    // overflowed within that read.
                    if (overflow != lastOverflowSeen) {
                        lastOverflowSeen = overflow
                        log.warn("BtSppServer: NDJSON line exceeded ${NdjsonReader.MAX_LINE_BYTES} bytes, dropped")
                        enqueueDecodeError(
                            "E_TOOLONG",
                            0L,
                            "line exceeded ${NdjsonReader.MAX_LINE_BYTES} bytes",
                        )
                    }
                }
            } finally {
                // Closing in finally releases the slot on every exit from the loop. A repeated
                // close returns at once.
                close()
            }
        }

        /**
         * A line that failed to decode. On a not yet admitted LAN session it goes to the LAN gate as
         * a stand-in frame; otherwise the error is reported to the peer.
         */
        private fun reportDecodeFailure(line: String, error: BtChannelException, decoded: Boolean) {
            log.warn("BtSppServer: decodeIde failed (${error.code}): ${error.message}")
            if (isLan && !decoded && !lanAdmitted) {
                routeLanPreAdmission(undecodableFrame(line, error.re, reparse = true))
                return
            }
            enqueueDecodeError(error.code, error.re, error.message ?: error.code)
        }

        /**
         * Any other failure while handling a line: `E_JSON` for a [JsonException], otherwise
         * `E_UNSUPPORTED`.
         */
        private fun reportUnexpectedLine(line: String, error: Throwable, decoded: Boolean) {
            val code = if (error is JsonException) "E_JSON" else "E_UNSUPPORTED"
            log.warn("BtSppServer: unexpected ${error.javaClass.simpleName} handling line ($code): ${error.message}")
            if (isLan && !decoded && !lanAdmitted) {
                routeLanPreAdmission(undecodableFrame(line, 0L, reparse = false))
                return
            }
            enqueueDecodeError(code, 0L, error.message ?: error.javaClass.simpleName ?: code)
        }

        private fun writeLoop() {
            while (alive) {
                // When the queue is empty the writer sleeps WRITER_IDLE_POLL_MS (5 ms) before
                // looking again.
                val frame = outboundQueue.poll()
                if (frame == null) {
                    try {
                        Thread.sleep(WRITER_IDLE_POLL_MS)
                    } catch (e: InterruptedException) {
                        break
                    }
                    continue
                }
                val line = BtChannelCodec.encode(frame) + "\n"
                try {
                    val bytes = line.toByteArray(Charsets.UTF_8)
                    // Set before the write and cleared in finally, so a failed write does not
                    // leave waiters extending their deadlines.
                    chunkOnWire.set(frame is PhoneMessage.LogsChunk)
                    output.write(bytes)
                    output.flush()
                    bytesOutTotal.addAndGet(bytes.size.toLong())
                    messagesOutTotal.incrementAndGet()
                    // A waiter is released only once its frame has actually been written.
                    awaitedIds.remove(frame.id)
                } catch (e: IOException) {
                    log.info("BtSppServer: write failed (client likely disconnected): ${e.message}")
                    close()
                    break
                } finally {
                    chunkOnWire.set(false)
                }
            }
        }

        /** Close the transport and notify the owner, exactly once. */
        fun close() {
            if (!alive) return
            alive = false
            try {
                closeTransport()
            } catch (_: IOException) {}
            log.info("BtSppServer: client disconnected")
            onClosed()
        }

        /**
         * Claim the resolution of this session. True exactly once, for the first caller; false when
         * it was already resolved.
         */
        fun claimUnresolved(): Boolean = resolvedFlag.compareAndSet(false, true)

        /** Reject a session with `E_BUSY` and close it. */
        fun rejectWithBusyAndClose() {
            enqueueAndAwaitWrite { id ->
                PhoneMessage.Error(id, re = 0L, code = "E_BUSY", msg = "another IDE connection is already active")
            }
            close()
        }

        /** Deliver one inbound frame to the owner with the sender published in thread-locals. */
        private fun deliverFrame(msg: IdeMessage) {
            // Removed in finally, so frameSenderIsPult and frameSenderToken return null after the
            // delivery even when onFrameFromIde throws.
            deliveringFromPult.set(isPult)
            deliveringFrom.set(this)
            try {
                onFrameFromIde(msg)
            } finally {
                deliveringFromPult.remove()
                deliveringFrom.remove()
            }
        }

        /**
         * Route an inbound frame. Frames of a not yet admitted LAN session go to the LAN gate. The
         * first frame of a pending session resolves it: a pult Hello through [PultAuth], anything
         * else through the single-slot check. Later frames of the active session go to the owner.
         */
        private fun routeFrame(msg: IdeMessage) {
            // Before admission a LAN session's frames never reach the slot logic below.
            if (isLan && !lanAdmitted) {
                routeLanPreAdmission(msg)
                return
            }
            // Over Bluetooth or after LAN admission, lan_* frames get E_UNSUPPORTED and are not
            // delivered.
            if (msg is IdeMessage.LanMessage) {
                if (!enqueue { id ->
                        PhoneMessage.Error(
                            id,
                            re = msg.id,
                            code = "E_UNSUPPORTED",
                            msg = "lan_* messages are valid only before admission over TCP",
                        )
                    }) {
                    log.debug("BtSppServer: the E_UNSUPPORTED for a lan_* message was dropped")
                }
                return
            }
            if (resolvedFlag.get()) {
                // A session that no longer holds the active slot must not deliver any more frames.
                if (this !== activeSession) return
                // A pult may only drive and read status; the remaining IDE commands stay local.
                if (isPult && !isAllowedForPult(msg)) {
                    enqueue { id ->
                        PhoneMessage.Error(id, re = msg.id, code = "E_ARGS", msg = "пульт не может отправлять эту команду")
                    }
                    return
                }
                deliverFrame(msg)
                return
            }
            // This CAS races with the pending-timeout watchdog, and exactly one side wins. When
            // the watchdog has already claimed the session, this frame is dropped and the watchdog
            // answers E_BUSY if the session is still open.
            if (!claimUnresolved()) return // the pending timeout already resolved this session
            // Leaving the pending slot lets another connection be accepted while this one is
            // resolved.
            synchronized(admissionLock) { if (pendingSession === this) pendingSession = null }
            val auth = pultAuth
            if (auth != null && msg is IdeMessage.Hello && msg.isPult) {
                // A missing pult id or name reaches PultAuth as an empty string.
                when (val decision = auth.decide(msg.pultId.orEmpty(), msg.pultName.orEmpty(), msg.token, isLan)) {
                    is PultDecision.Refuse -> {
                        // Refuse without touching the active slot: a refused pult must not kick the IDE.
                        log.warn("BtSppServer: pult refused (${decision.message}) -- E_AUTH, closing; IDE untouched")
                        // The reply is awaited before close so the E_AUTH can reach the peer.
                        enqueueAndAwaitWrite { id ->
                            PhoneMessage.Error(id, re = 0L, code = "E_AUTH", msg = decision.message)
                        }
                        close()
                    }
                    is PultDecision.Admit -> {
                        // The replaced session is closed while the admission lock is held. A second
                        // pult gets `E_BUSY`; an IDE is replaced with bye{reason:pult}.
                        synchronized(admissionLock) {
                            val current = activeSession
                            // Only pult against pult is refused. An active IDE session is replaced
                            // further down.
                            if (current != null && current !== this && current.isPult) {
                                log.warn("BtSppServer: second pult while one is active -- E_BUSY, closing; first pult untouched")
                                enqueueAndAwaitWrite { id ->
                                    PhoneMessage.Error(id, re = 0L, code = "E_BUSY", msg = "another IDE connection is already active")
                                }
                                close()
                                return
                            }
                            // isPult and pultId are set before the slot is taken. That way the
                            // first deliverFrame already publishes the sender as a pult, and
                            // closeIfActivePult can match the session.
                            isPult = true
                            pultId = msg.pultId
                            if (current != null && current !== this) {
                                log.info("BtSppServer: admitted pult replaces the IDE -- bye{reason:pult}")
                                // The bye is awaited while admissionLock is held: up to 500 ms, or
                                // up to 3000 ms while a LogsChunk is on the wire. Every other
                                // admission waits that long.
                                current.enqueueAndAwaitWrite { id -> PhoneMessage.Bye(id, reason = "pult") }
                                current.close()
                            }
                            activeSession = this
                        }
                        // Hello is queued before the first frame is handed to the owner.
                        sendDeferredHello()
                        onClientConnected()
                        deliverFrame(msg)
                    }
                }
                return
            }
            // A dead active session must not keep this one out.
            evictStaleActiveSession()
            // Checking and taking the slot in one locked step keeps two first frames from both
            // taking a free slot.
            synchronized(admissionLock) {
                val current = activeSession
                if (current != null && current !== this) {
                    log.warn(busyLogLine)
                    enqueueAndAwaitWrite { id ->
                        PhoneMessage.Error(id, re = 0L, code = "E_BUSY", msg = "another IDE connection is already active")
                    }
                    close()
                    return
                }
                activeSession = this
            }
            sendDeferredHello()
            onClientConnected()
            deliverFrame(msg)
        }

        /**
         * Stand-in for an undecodable line of a not yet admitted LAN session: a line typed
         * `lan_pair` becomes an empty [IdeMessage.LanPair], anything else [IdeMessage.Unknown].
         */
        private fun undecodableFrame(line: String, re: Long, reparse: Boolean): IdeMessage {
            var type: String? = null
            if (reparse) try {
                // The line is parsed again only to read its "t" field. A deeply nested line may
                // exhaust the stack while decoding; both failures leave type null.
                type = ((Json.decode(line) as? JsonValue.Obj)?.strOrNull("t"))
            } catch (_: JsonException) {
            } catch (_: StackOverflowError) {
            }
            // Example: a line with "t":"lan_pair" and bad fields becomes LanPair(re, "", ""). A
            // line with no readable type becomes Unknown with an empty type.
            return if (type == "lan_pair") IdeMessage.LanPair(re, "", "") else IdeMessage.Unknown(re, type.orEmpty())
        }

        /**
         * Hand a frame of a not yet admitted LAN session to its gate. The first such frame resolves
         * the pending slot. Without LAN admission the session is refused with `E_AUTH`.
         */
        private fun routeLanPreAdmission(msg: IdeMessage) {
            // Only the first pre-admission frame competes with the watchdog for the pending slot.
            // If the watchdog already claimed it, this frame is dropped.
            if (!lanFirstFrameSeen) {
                lanFirstFrameSeen = true
                if (!claimUnresolved()) return
                // Leaving the pending slot lets the next connection be accepted while this one is
                // still talking to the gate.
                synchronized(admissionLock) { if (pendingSession === this) pendingSession = null }
            }
            val gate = lanGate
            if (gate == null) {
                log.warn("BtSppServer: LAN admission is not configured -- E_AUTH, closing")
                enqueueAndAwaitWrite { id ->
                    PhoneMessage.Error(
                        id,
                        msg.id,
                        "E_AUTH",
                        LanTexts.NO_SECURE_STORE,
                        LanReason.NO_SECURE_STORE,
                    )
                }
                close()
                return
            }
            gate.onFrame(msg)
        }

        /**
         * Admit this LAN session once the gate has verified the laptop: it takes the active slot,
         * or is rejected when the laptop is no longer trusted or the slot is held by another session.
         */
        fun admitLan(laptopId: String, hello: IdeMessage.Hello) {
            // A dead active session must not keep this one out.
            evictStaleActiveSession()
            // The verdict is reached under the lock. Replies and close happen after it, because
            // enqueueAndAwaitWrite may block for hundreds of milliseconds.
            val verdict = synchronized(admissionLock) {
                // GONE means the session closed or the LAN server stopped while the gate was
                // verifying. The session is closed without a reply.
                if (!alive || !lanRunning) {
                    LanVerdict.GONE
                } else if (lanAdmission?.isTrusted(laptopId) != true) {
                    LanVerdict.REMOVED
                } else if (activeSession != null && activeSession !== this) {
                    LanVerdict.BUSY
                } else {
                    activeSession = this
                    // From here on, stop() and closeLanSessionsOf reach this session through
                    // activeSession rather than lanPreAdmission.
                    lanPreAdmission.remove(this)
                    lanAdmitted = true
                    LanVerdict.ADMITTED
                }
            }
            when (verdict) {
                LanVerdict.GONE -> close()
                LanVerdict.REMOVED -> {
                    enqueueAndAwaitWrite { id ->
                        PhoneMessage.Error(
                            id,
                            hello.id,
                            "E_AUTH",
                            LanTexts.BAD_PROOF,
                            LanReason.UNKNOWN,
                        )
                    }
                    close()
                }
                LanVerdict.BUSY -> {
                    log.warn(busyLogLine)
                    enqueueAndAwaitWrite { id ->
                        PhoneMessage.Error(id, re = 0L, code = "E_BUSY", msg = "another IDE connection is already active")
                    }
                    close()
                }
                LanVerdict.ADMITTED -> {
                    // Restarting the clock at admission means the idle watch started next measures
                    // silence from this point on.
                    lastInboundAtNs = System.nanoTime()
                    startIdleWatch() // Watch the session's liveness from admission on
                    sendDeferredHello()
                    onClientConnected()
                    deliverFrame(hello)
                }
            }
        }

        /** Tell the LAN admission that this session's peer is gone. */
        fun releaseLanSlots() {
            // Bluetooth sessions, and LAN sessions created while no admission was set, have no
            // gate and nothing to release.
            val gate = lanGate ?: return
            lanAdmission?.peerClosed(gate.peer)
        }

        private fun sendDeferredHello() {
            if (!helloDeferred) return
            // The flag is cleared before queuing, so the deferred Hello goes out at most once per
            // session.
            helloDeferred = false
            val info = provideHello()
            enqueue { id -> PhoneMessage.Hello(id, info.proto, info.device, info.app, info.link, info.caps) }
        }

        // The pult may drive, stop, read status, and list and run programs; everything else is IDE
        // territory. Whitelisting by type so a new message type is denied by default.
        private fun isAllowedForPult(msg: IdeMessage): Boolean = when (msg) {
            is IdeMessage.Hello, is IdeMessage.Ping, is IdeMessage.Drive,
            is IdeMessage.Stop, is IdeMessage.GetStatus, is IdeMessage.ProgList,
            is IdeMessage.ProgRun -> true
            else -> false
        }

        /**
         * Enqueue a frame and wait until it has been written, at most [timeoutMs] — or up to
         * [CHUNK_ON_WIRE_AWAIT_MS] from the start while a [PhoneMessage.LogsChunk] is being written.
         * Returns at once when the queue refuses the frame. Callers pair this with [close].
         */
        fun enqueueAndAwaitWrite(timeoutMs: Long = 500L, build: (Long) -> PhoneMessage) {
            val id = nextOutId.getAndIncrement()
            // The id is registered before the frame is queued. The writer removes it right after
            // the write, so if it were added afterwards, a fast writer could remove it first and
            // this call would then wait out the whole timeout.
            awaitedIds.add(id)
            try {
                if (!enqueueWithId(id, build)) return // the queue refused — there is nothing to await
                val started = System.currentTimeMillis()
                var deadline = started + timeoutMs
                while (alive && id in awaitedIds) {
                    if (System.currentTimeMillis() >= deadline) break
                    // Example: with timeoutMs 500, a waiter that sees a LogsChunk on the wire at
                    // 400 ms moves its deadline to 3000 ms after its start. maxOf means the
                    // deadline is never moved earlier.
                    if (chunkOnWire.get()) deadline = maxOf(deadline, started + CHUNK_ON_WIRE_AWAIT_MS)
                    try {
                        Thread.sleep(2)
                    } catch (e: InterruptedException) {
                        break
                    }
                }
            } finally {
                awaitedIds.remove(id)
            }
        }

        /**
         * The idle watch: closes this session once [LanSessionLiveness.shouldCloseIdle]
         * says it has been silent too long ([lanIdleCloseMs]). Started when a non-pult Hello declares
         * the heartbeat capability (Bluetooth) or at LAN admission. One watch per session; it ends
         * with it.
         */
        private fun startIdleWatch() {
            if (!idleWatchStarted.compareAndSet(false, true)) return
            Thread({ idleWatchLoop() }, "BtSppServer-idle").apply { isDaemon = true; start() }
        }

        private fun idleWatchLoop() {
            // Example: 25_000 / 5 = 5_000, clamped to 1_000 ms. A lanIdleCloseMs of 30 gives 6,
            // raised to 10 ms.
            val checkMs = (lanIdleCloseMs / 5).coerceIn(10L, 1_000L)
            while (alive) {
                try {
                    Thread.sleep(checkMs)
                } catch (e: InterruptedException) {
                    return
                }
                // Checked again after the sleep, so a session closed in the meantime is not logged
                // as idle.
                if (!alive) return
                val view = livenessView()
                if (LanSessionLiveness.shouldCloseIdle(view, lanIdleCloseMs)) {
                    val transport = if (isLan) "LAN" else "Bluetooth"
                    log.warn(
                        "BtSppServer: $transport session silent for ${view.idleMs}ms after heartbeats" +
                            " -- closing, robot is free",
                    )
                    close()
                    return
                }
            }
        }
    }

    companion object {
        /** Default LAN TCP port. */
        const val LAN_PORT = 50507
        /** Writer poll interval while its queue is empty, ms. */
        private const val WRITER_IDLE_POLL_MS = 5L
        /** Backoff between listen retries, ms. */
        internal const val RELISTEN_BACKOFF_MIN_MS = 500L
        internal const val RELISTEN_BACKOFF_MAX_MS = 15_000L
        /** [OutboundQueue] capacity counted in messages (not bytes). */
        private const val OUTBOUND_QUEUE_CAPACITY = 64

        /** How long an awaited write may last, from its start, while a LogsChunk is being written, ms. */
        private const val CHUNK_ON_WIRE_AWAIT_MS = 3_000L

        /** Decode failures in a row that are reported one by one before coalescing starts. */
        private const val ERROR_COALESCE_THRESHOLD = 5

        /** Window of a coalesced decode error, ms. */
        private const val ERROR_COALESCE_INTERVAL_MS = 2_000L

        /** Hello capability of a peer that sends heartbeats. */
        private const val HEARTBEAT_CAP = "heartbeat"

        /** LAN timer poll interval with / without pending deadlines in [LanAdmission]. */
        private const val LAN_TIMER_POLL_MS = 50L
        private const val LAN_TIMER_IDLE_MS = 250L
    }
}

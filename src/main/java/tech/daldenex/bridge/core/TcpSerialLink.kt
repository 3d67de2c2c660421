package tech.daldenex.bridge.core

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * [SerialLink] over a TCP socket.
 *
 * Threading: one dedicated daemon reader pumps the socket into an inbox, writes serialize on
 * their own lock, and [readAvailable] only drains the inbox and never touches the network.
 *
 * No auto-reconnect: a disconnect ends the link.
 */
internal class TcpSerialLink private constructor(
    private val socket: Socket,
    override val name: String,
    private val log: BridgeLog,
) : SerialLink {

    @Volatile
    private var closed = false
    private val lock = Any()

    // Everything the reader has pulled and not yet read. Lives under [lock]; bounding is the
    // consumer's business ([SerialFanout] caps its own branches).
    private val inbox = ArrayDeque<Byte>()

    private val listeners = LinkChangeListeners("TcpSerialLink[$name]", log)

    /**
     * setConnected writes this under lock, but isConnected reads it without one.
     */
    @Volatile
    private var connected = true

    // Serializes socket writes across threads — not a monitor the reader needs.
    private val writeLock = Any()

    init {
        // Short read timeout so the reader can poll the closed flag between reads.
        socket.soTimeout = READER_POLL_TIMEOUT_MS
    }

    /**
     * Initializers run in declaration order, so the reader starts during construction, after the
     * read timeout is set.
     */
    private val readerThread: Thread = thread(name = "TcpSerialLink-reader-$name", isDaemon = true) {
        val input = try {
            socket.getInputStream()
        } catch (e: IOException) {
            log.error("TcpSerialLink[$name]: failed to open input stream", e)
            setConnected(false)
            return@thread
        }
        val buffer = ByteArray(4096)
        while (!closed) {
            val count = try {
                input.read(buffer)
            } catch (e: SocketTimeoutException) {
                continue  // poll window — only exists so close() is noticed promptly
            } catch (e: IOException) {
                // After close(), the exception is the expected result of closing the socket, so it
                // is not logged.
                if (!closed) {
                    log.error("TcpSerialLink[$name]: read failed", e)
                    setConnected(false)
                }
                return@thread
            }
            // -1 means the peer closed the stream.
            if (count < 0) {
                setConnected(false)
                return@thread
            }
            // Only the inbox append is locked, so readAvailable never waits on the network.
            if (count > 0) synchronized(lock) { repeat(count) { inbox.addLast(buffer[it]) } }
        }
    }

    override fun readAvailable(maxBytes: Int): ByteArray {
        val out: ByteArray
        synchronized(lock) {
            val n = minOf(maxBytes, inbox.size)
            out = ByteArray(n) { inbox.removeFirst() }
        }
        return out
    }

    override fun write(data: ByteArray): Int {
        return try {
            // Success reports the full size. An IOException reports 0 and marks the link
            // disconnected.
            synchronized(writeLock) { socket.getOutputStream().write(data) }
            data.size
        } catch (e: IOException) {
            log.error("TcpSerialLink[$name]: write failed", e)
            setConnected(false)
            0
        }
    }

    override fun close() {
        // This is set before the socket closes, so the reader treats the resulting exception as
        // shutdown rather than failure.
        closed = true
        try {
            socket.close()  // unblocks the reader's read()
        } catch (_: IOException) {
            // best-effort
        }
        setConnected(false)
        // close() may run on the reader thread itself (from a link-change callback); the reader
        // is about to return, so don't join it there.
        if (Thread.currentThread() !== readerThread) {
            try {
                // Waits at most one second for the reader. close() returns after that whether or
                // not the reader has stopped.
                readerThread.join(TimeUnit.SECONDS.toMillis(1))
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }

    override val isConnected: Boolean get() = connected

    override fun onLinkChange(callback: (Boolean) -> Unit): AutoCloseable = listeners.add(callback)

    private fun setConnected(value: Boolean) {
        synchronized(lock) {
            // Checking and updating under the lock means each transition is dispatched once, even
            // if the reader and a writer fail together.
            if (connected == value) return
            connected = value
        }
        // Listeners run outside the lock, on the thread that saw the change, which may be the
        // reader thread.
        listeners.dispatch(value)
    }

    companion object {
        private const val READER_POLL_TIMEOUT_MS = 200

        /**
         * Open an outbound connection to a bridge. The returned link connects before returning;
         * failure to connect throws the underlying [IOException].
         */
        fun connect(
            host: String,
            port: Int,
            connectTimeoutMs: Int = 5_000,
            log: BridgeLog = NoOpBridgeLog,
        ): TcpSerialLink {
            val socket = Socket()
            // Blocks for up to connectTimeoutMs. A failure throws here, before any reader thread
            // exists.
            socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
            return TcpSerialLink(socket, name = "tcp:$host:$port", log = log)
        }

        /** Wrap a socket the listener accepted. */
        fun fromAcceptedSocket(socket: Socket, name: String, log: BridgeLog = NoOpBridgeLog): TcpSerialLink =
            TcpSerialLink(socket, name, log)
    }
}

package tech.daldenex.bridge.core.motion

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.NoOpBridgeLog
import tech.daldenex.bridge.core.SerialLink
import tech.daldenex.bridge.core.protocol05.Proto05Codec
import tech.daldenex.bridge.core.protocol05.Proto05Frame

/**
 * Wraps a link and watches only fully sent frames: each "#GD;\n" adds a pending query and each
 * "#Z...;\n" raises the reset epoch of the listed ports.
 */
class OdoEpochSerialLink(
    private val raw: SerialLink,
    private val state: OdoEpochState,
    log: BridgeLog = NoOpBridgeLog,
    private val gate: LinkCallbackGate = LinkCallbackGate(),
) : SerialLink {

    private companion object {
        @Deprecated("a $MAX_RECOGNISED_BYTES hint cannot cap a line: the link cannot un-read")
        const val MAX_RECOGNISED_BYTES = 32

        // matches only reset lines of the form #Z<ports>;\n
        private val RESET_LINE = Regex("""#Z([1-4](?:,[1-4])*);\n""")
    }

    private val deferred = DeferredCalls(log, gate)

    private val writeLock = ReentrantLock()
    private var ownerWriting: Any? = null
    /**
     * The gate is handed owner views; a write through a view carries its token, which the flash
     * gate checks.
     */
    internal val flashGate = FlashLineGate(log, writeLock) { token -> OwnerView(token) }

    override val name: String
        get() = raw.name
    override val isConnected: Boolean
        get() = raw.isConnected

    override fun readAvailable(maxBytes: Int): ByteArray = raw.readAvailable(maxBytes)
    override fun close(): Unit = raw.close()

    override fun onLinkChange(callback: (Boolean) -> Unit): AutoCloseable {
        val accepting = AtomicBoolean(true)
        // cleared on close, so queued or parked callbacks no longer fire
        val inner = raw.onLinkChange { connected ->
            if (!accepting.get()) {
                // closed: ignore
            } else if (writeLock.isHeldByCurrentThread) {
                // The change fired inside this thread's own write, so it is queued and replayed by
                // the write's finally block once the lock is free.
                deferred.queue { if (accepting.get()) callback(connected) }
            } else if (!gate.park { deferred.runGuarded { if (accepting.get()) callback(connected) } }) {
                // The gate did not park the callback, so it runs at once.
                callback(connected)
            }
        }
        return AutoCloseable {
            accepting.set(false)
            inner.close()
        }
    }

    /**
     * A fully sent frame is recorded under the state lock while the write lock
     * is still held; the locks are waited for, not tried.
     */
    override fun write(data: ByteArray): Int {
        val inline = try {
            writeLock.withLock {
                // refused by the flash gate → 0 bytes written
                if (!flashGate.admits(ownerWriting)) return@withLock 0
                val sent = raw.write(data)
                // A partial write records nothing, so counters move only for frames that fully
                // reached the link.
                if (sent == data.size) state.lock.withLock { record(data) }
                sent
            }
        } finally {
            // link changes queued while the lock was held run once it is released
            if (!writeLock.isHeldByCurrentThread) deferred.runAll()
        }
        return inline
    }

    private inner class OwnerView(private val token: Any) : SerialLink by raw {
        override fun write(data: ByteArray): Int =
            try {
                writeLock.withLock {
                    // The token is set under the same reentrant lock the outer write takes, so the
                    // flash gate sees it there and nowhere else.
                    ownerWriting = token
                    try {
                        this@OdoEpochSerialLink.write(data)
                    } finally {
                        ownerWriting = null
                    }
                }
            } finally {
                // same post-unlock replay as the outer write
                if (!writeLock.isHeldByCurrentThread) deferred.runAll()
            }

        // closing the owner's view leaves the shared link open
        override fun close() {}

        // link changes go through the outer link's gating
        override fun onLinkChange(callback: (Boolean) -> Unit): AutoCloseable =
            this@OdoEpochSerialLink.onLinkChange(callback)
    }

    fun onAnswer(frame: String): OdoAnswer = state.lock.withLock {
        // Stale replies are used up before fresh ones. With 2 queries owed at a reset, the next 2
        // answers are Stale and outstanding drops from 2 to 0.
        if (stale > 0) {
            // reply to a query sent before the last reset
            stale--
            outstanding = (outstanding - 1).coerceAtLeast(0)
            return OdoAnswer.Stale
        }
        // An unsolicited reply leaves outstanding at 0.
        if (outstanding > 0) outstanding--
        val ports = (Proto05Codec.parse(frame) as? Proto05Frame.Odometry)
            ?.positions?.toList()
        // unparsed keeps the last KNOWN values; lastOdometry only moves on data
        ports?.let { lastOdometry = it.toIntArray() }
        OdoAnswer.Fresh(values = ports)
    }

    fun snapshot(): OdoSnapshot = state.lock.withLock {
        OdoSnapshot(lastOdometry?.toList(), state.epochs())
    }

    /** same lock as read and write */
    fun clearOdometry(): Unit = state.lock.withLock { lastOdometry = null }

    /** forgets pending queries and the cached reading */
    fun onLinkLost(): Unit = state.lock.withLock {
        outstanding = 0
        stale = 0
        lastOdometry = null
    }

    internal fun lockHeldByCurrentThread(): Boolean =
        writeLock.isHeldByCurrentThread || state.lock.isHeldByCurrentThread

    private var outstanding = 0
    private var stale = 0
    private var lastOdometry: IntArray? = null

    /** caller holds both locks */
    private fun record(frameBytes: ByteArray) {
        // longer writes are never a recognised frame
        if (frameBytes.size > MAX_RECOGNISED_BYTES) return
        val frame = String(frameBytes, Charsets.US_ASCII)
        // Only the exact bytes count; "#GD;" without the newline is not a query.
        if (frame == Proto05Codec.POLL_ODOMETRY) {
            outstanding++
            return
        }
        val match = RESET_LINE.matchEntire(frame) ?: return
        // The regex only admits ports 1 to 4, so port - 1 stays in 0..3. A repeated port such as
        // "#Z1,1;\n" is raised once.
        val mask = match.groupValues[1].split(',').map(String::toInt).toSet()
        state.raise(mask)

        // replies still owed for queries sent before the reset are discarded
        stale = outstanding
        // reset ports read 0
        lastOdometry?.let { snapshot -> for (port in mask) snapshot[port - 1] = 0 }
    }
}

/*
 * In-memory SerialLink: pushInbound queues bytes that readAvailable drains in order, and each
 * write is copied and kept both in a plain list and with a timestamp from nowMs. The two buffers
 * share one lock. The connection starts up. close and the simulate hooks all go through
 * setConnected, which tells listeners only when the state really changes.
 */
package tech.daldenex.bridge.core

import kotlin.math.min

class LoopbackSerialLink(
    override val name: String = "loopback",
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) : SerialLink {

    private val lock = Any()
    private val inbox = ArrayDeque<Byte>()
    private val writes = ArrayList<ByteArray>()
    private val timestampedWrites = ArrayList<Pair<Long, ByteArray>>()
    private val listeners = LinkChangeListeners(name)

    @Volatile private var connected = true

    override val isConnected: Boolean
        get() = connected

    override fun readAvailable(maxBytes: Int): ByteArray = synchronized(lock) {
        val n = min(maxBytes, inbox.size)
        // Takes bytes from the front in arrival order. With 3 queued and maxBytes 10 it returns 3
        // bytes, and with nothing queued it returns an empty array.
        ByteArray(n) { inbox.removeFirst() }
    }

    override fun write(data: ByteArray): Int = synchronized(lock) {
        // The copy keeps later changes by the caller out of the record, and both lists hold this
        // same copy.
        val chunk = data.copyOf()
        writes.add(chunk)
        timestampedWrites.add(nowMs() to chunk)
        chunk.size
    }

    override fun close() {
        setConnected(false)
    }

    override fun onLinkChange(callback: (Boolean) -> Unit): AutoCloseable =
        listeners.add(callback)

    // Test hooks.

    fun pushInbound(bytes: ByteArray) {
        synchronized(lock) { inbox.addAll(bytes.toList()) }
    }

    fun pushInbound(text: String) = pushInbound(text.toByteArray(Charsets.US_ASCII))

    fun writtenBytes(): ByteArray = synchronized(lock) {
        val total = writes.sumOf { it.size }
        val out = ByteArray(total)
        var offset = 0
        for (chunk in writes) {
            chunk.copyInto(out, offset)
            offset += chunk.size
        }
        out
    }

    fun recordedWrites(): List<Pair<Long, ByteArray>> = synchronized(lock) {
        timestampedWrites.toList()
    }

    fun simulateDisconnect() = setConnected(false)

    fun simulateReconnect() = setConnected(true)

    private fun setConnected(value: Boolean) {
        synchronized(lock) {
            // A repeated disconnect or reconnect returns here, so listeners never get the same
            // state twice in a row.
            if (connected == value) return
            connected = value
        }
        // Listeners are called after the lock is released, so a callback runs without it.
        listeners.dispatch(value)
    }
}

package tech.daldenex.bridge.android

import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.collections.ArrayDeque
import tech.daldenex.bridge.core.BridgeLog

/**
 * A [BridgeLog] wrapper that mirrors every line into a bounded in-memory
 * buffer while forwarding to the wrapped [BridgeLog].
 *
 * Thread-safe; the oldest lines roll off past [capacity].
 */
class RingBufferLog(
    private val delegate: BridgeLog,
    @Volatile var capacity: Int = 500,
) : BridgeLog {

    private val lock = Any()
    private val buffer = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside the lock.
     */
    private val timeFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /** Called on the logging thread with each new formatted line. */
    @Volatile
    var listener: ((String) -> Unit)? = null

    /**
     * Returns a snapshot copy that later logging does not change.
     */
    val lines: List<String>
        get() = synchronized(lock) { buffer.toList() }

    fun clear() = synchronized(lock) { buffer.clear() }

    private fun record(level: String, message: String) {
        val line = synchronized(lock) {
            val l = "${timeFmt.format(System.currentTimeMillis())} $level $message"
            buffer.addLast(l)
            // A loop, not a single removal, because capacity can be lowered at runtime. A capacity
            // of 0 or less keeps the buffer empty.
            while (buffer.size > capacity) buffer.removeFirst()
            l
        }
        // Invoked outside the lock, so a slow or re-entrant listener cannot stall other logging
        // threads.
        listener?.invoke(line)
    }

    override fun debug(message: String) {
        delegate.debug(message)
        record("D", message)
    }

    override fun info(message: String) {
        delegate.info(message)
        record("I", message)
    }

    override fun warn(message: String) {
        delegate.warn(message)
        record("W", message)
    }

    override fun error(message: String, throwable: Throwable?) {
        delegate.error(message, throwable)
        record("E", if (throwable == null) message else "$message | $throwable")
    }
}

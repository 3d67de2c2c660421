package tech.daldenex.bridge.core

import java.util.Collections

/** In-memory [BridgeLog] for tests or to collect logs. Synchronized for safety. */
class CollectingBridgeLog : BridgeLog {
    private val _lines: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())

    /** Every line logged so far, oldest first. */
    val lines: List<String>
        get() = synchronized(_lines) { _lines.toList() }

    override fun debug(message: String) {
        _lines.add("DEBUG $message")
    }

    override fun info(message: String) {
        _lines.add("INFO $message")
    }

    override fun warn(message: String) {
        _lines.add("WARN $message")
    }

    override fun error(
        message: String,
        throwable: Throwable?,
    ) {
        // Only the throwable's toString is kept, not its stack trace.
        _lines.add(throwable?.let { "ERROR $message | $it" } ?: "ERROR $message")
    }

    /** Drops everything collected so far. */
    fun clear() = _lines.clear()
}

package tech.daldenex.bridge.core

/**
 * Transport-agnostic byte seam to the hub: non-blocking pull, write, and a connection flag.
 *
 * **Threading:** implementations MUST be safe for one reader thread and any number of
 * writer threads.
 */
interface SerialLink {
    /** Connection name (device name/path/socket). */
    val name: String

    /** Drain and return whatever bytes are currently buffered (possibly empty). Non-blocking. */
    fun readAvailable(maxBytes: Int = 4096): ByteArray

    /** Write [data] to the hub. Returns the count actually written. */
    fun write(data: ByteArray): Int

    /**
     * SerialFanout branches use this to detach and release their subscriptions.
     */
    fun close()
    /**
     * Reports the current state. Transitions are delivered through onLinkChange.
     */
    val isConnected: Boolean

    /**
     * Subscribe to connection transitions: called with `true` on connect, `false` on disconnect.
     * Returns a [AutoCloseable] that unsubscribes. Multiple subscribers allowed.
     */
    fun onLinkChange(callback: (Boolean) -> Unit): AutoCloseable
}

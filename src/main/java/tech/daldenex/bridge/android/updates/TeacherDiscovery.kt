package tech.daldenex.bridge.android.updates

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import tech.daldenex.bridge.core.updates.PinResult
import tech.daldenex.bridge.core.updates.TeacherHostStore

/**
 * Finds the Daldenex Teacher on the local network by NSD (`_daldenex._tcp.`) and lets
 * [TeacherHostStore] choose which host to pull relay updates from.
 *
 * Every NSD and store call is wrapped so that failures yield null instead of propagating.
 * The manual hostname/IP override ([setManually]) bypasses discovery and pins the host
 * through the store.
 */
class TeacherDiscovery(
    private val context: Context,
    stateFile: File,
) {
    /**
     * The pin file sits beside the state file with ".pin" appended, e.g. "teacher.json" gives
     * "teacher.json.pin".
     */
    private val store = TeacherHostStore(
        stateFile,
        stateFile.resolveSibling(stateFile.name + ".pin"),
    )

    /** Discover and choose a host; returns its relay base URL, or null if nothing is chosen. */
    fun discover(timeoutMs: Long = DEFAULT_TIMEOUT_MS): String? {
        // Any exception from discovery reaches the store as a null candidate instead of
        // propagating, so the store still makes its choice.
        val choice = store.choose { runCatching { discoverHost(timeoutMs) }.getOrNull() }
        return choice?.let { relayUrl(it) }
    }

    /** The pinned host, if any. */
    fun pinned(): String? = runCatching { store.pinned() }.getOrNull()

    /** The network-discovered host, if any. */
    fun discovered(): String? = runCatching { store.discovered() }.getOrNull()

    /** The last known host, if any. */
    fun lastKnown(): String? = runCatching { store.lastKnown() }.getOrNull()

    /** Drop every pin and the last-known host. */
    fun forget() {
        runCatching { store.forget() }
    }

    /** Manual hostname/IP override; pins [host] through the store. */
    fun setManually(host: String): PinResult = store.pin(host)

    /**
     * Run one NsdManager discovery session synchronously.
     * Resolves the first `_daldenex._tcp.` service found within [timeoutMs] to its IP literal.
     */
    private fun discoverHost(timeoutMs: Long): String? {
        val nsd = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return null
        val result = AtomicReference<String?>(null)
        // Released once: by the first resolved address or by a start/stop failure. Otherwise the
        // wait runs to the timeout.
        val done = CountDownLatch(1)

        val discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = done.countDown()
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = done.countDown()
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Skips resolving further services once a host is set. Resolves already in flight
                // can still complete.
                if (result.get() != null) return
                nsd.resolveService(
                    serviceInfo,
                    object : NsdManager.ResolveListener {
                        // A failed resolve leaves the latch alone, so discovery waits for another
                        // service or the timeout.
                        override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}
                        override fun onServiceResolved(info: NsdServiceInfo) {
                            val host = info.host?.hostAddress
                            // compareAndSet lets only the first resolved address win, even when
                            // several resolves finish concurrently.
                            if (host != null && result.compareAndSet(null, host)) done.countDown()
                        }
                    },
                )
            }
        }

        try {
            nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
            // The await result is ignored. On timeout, the result is whatever has been stored by
            // then, often null.
            done.await(timeoutMs, TimeUnit.MILLISECONDS)
            return result.get()
        } catch (e: Exception) {
            return null
        } finally {
            // Runs on timeout, failure and success alike so the listener is always unregistered.
            // Stopping can throw, e.g. when discovery never started.
            runCatching { nsd.stopServiceDiscovery(discoveryListener) }
        }
    }

    companion object {
        /** DNS-SD service type the Teacher advertises. */
        const val SERVICE_TYPE = "_daldenex._tcp."
        /** Relay port the Teacher serves on. */
        const val RELAY_PORT = 58080
        /** Default discovery timeout. */
        const val DEFAULT_TIMEOUT_MS = 5_000L

        /** Build the relay base URL for a resolved host (IPv6 literals get brackets). */
        fun relayUrl(host: String): String {
            val literal = if (host.contains(':') && !host.startsWith("[")) "[$host]" else host
            return "http://$literal:$RELAY_PORT"
        }
    }
}

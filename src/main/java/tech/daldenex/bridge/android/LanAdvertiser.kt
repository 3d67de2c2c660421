package tech.daldenex.bridge.android

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.LanDiscoveryProtocol
import tech.daldenex.bridge.core.LanUdpResponder
import tech.daldenex.bridge.core.NoOpBridgeLog

/**
 * Makes the robot discoverable on the LAN so a paired phone finds it without
 * anyone typing an address.
 *
 * Two independent mechanisms:
 *
 *  - mDNS / Android NSD (`_daldenex-robot._tcp`).
 *  - a UDP broadcast responder ([LanUdpResponder]).
 *
 * Everything here is best-effort: discovery problems must never be able to
 * break the bridge. Hence each mechanism logging and carrying on when the OS
 * refuses it.
 */
class LanAdvertiser(
    private val context: Context,
    /** The gateway's TCP port -- what the phone must connect to. */
    private val port: Int,
    private val log: BridgeLog = NoOpBridgeLog,
    /** Shown in the phone's "choose a robot" list. */
    private val displayName: String = Build.MODEL ?: "Daldenex",
    /**
     * The install's admission identity. Stamped into BOTH the mDNS TXT record
     * and the UDP reply, so the two discovery paths carry the same pairing
     * fact. Null = no admission fields are advertised.
     */
    private val robotId: String? = null,
    /** "This robot is mid-command" -- reported to the phone in the UDP reply. */
    private val busy: () -> Boolean = { false },
) {
    // The reply lambda runs for each discovery request, so busy() is read fresh every time rather
    // than once at construction.
    private val responder =
        LanUdpResponder(
            port = DISCOVERY_PORT,
            reply = {
                LanDiscoveryProtocol.reply(
                    displayName = displayName,
                    port = port,
                    model = Build.MODEL,
                    // A throwing busy() must lose the signal, never the beacon.
                    busy = runCatching { busy() }.getOrDefault(false),
                    robotId = robotId,
                )
            },
            log = log,
        )

    private var nsd: NsdManager? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private var registration: NsdManager.RegistrationListener? = null

    /** True between [start] and [stop]. */
    @Volatile private var running = false

    // Reads the volatile flag without taking the lock, so the value can change right after it is
    // read.
    val isRunning: Boolean get() = running

    /** True while the responder holds its socket -- false means the UDP
     *  discovery path is dark. */
    fun isResponding(): Boolean = responder.isResponding

    /** Start the mDNS registration and the UDP responder. Safe to call again. */
    fun start() {
        // The check and the set share one lock, so two concurrent start() calls acquire the
        // multicast lock and register with NSD only once.
        synchronized(this) {
            if (running) return
            running = true
            acquireMulticastLock()
            startNsd()
        }
        // Outside the lock: socket + thread work has no business holding it.
        responder.start()
    }

    /** Stop both. Safe to call when never started, and from any thread. */
    fun stop() {
        synchronized(this) {
            // Cleared first, so isRunning reads false while teardown is still in progress.
            running = false
            try {
                registration?.let { nsd?.unregisterService(it) }
            } catch (e: IllegalArgumentException) {
                // Thrown when it was never registered -- fine, there is
                // nothing to undo.
            }
            // Dropped whether or not unregistering succeeded, so a later start() registers a fresh
            // listener.
            registration = null
            nsd = null
            try {
                multicastLock?.release()
            } catch (e: RuntimeException) {
                // The lock is dropped either way.
            }
            multicastLock = null
        }
        responder.stop()
    }

    /**
     * Hold a multicast lock while advertising.
     *
     * Android filters out inbound multicast traffic -- and mDNS is a multicast
     * protocol -- unless an app holds such a lock. The lock is not reference
     * counted, so a single release in [stop] frees it.
     */
    private fun acquireMulticastLock() {
        multicastLock =
            try {
                // as? yields null instead of throwing when the service is absent. The lock then
                // stays null and stop() skips it.
                val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                wifi?.createMulticastLock("daldenex-discovery")?.apply {
                    // Must be set before acquire(). With counting off, one release() frees the
                    // lock however many times acquire() ran.
                    setReferenceCounted(false)
                    acquire()
                }
            } catch (e: SecurityException) {
                // Optional: without it discovery degrades to the UDP responder.
                // Name the cause so a failing field diagnostic points at a
                // refused permission, not a broken robot.
                log.warn("LanAdvertiser: multicast lock refused: ${e.message}")
                null
            }
    }

    private fun startNsd() {
        val manager =
            context.applicationContext.getSystemService(Context.NSD_SERVICE) as? NsdManager
        if (manager == null) {
            // The UDP fallback is still running, so say so and go on.
            log.warn("LanAdvertiser: no NSD service on this device -- broadcast only")
            return
        }
        // Stored only once a manager exists. stop() uses it to unregister.
        nsd = manager

        val service =
            NsdServiceInfo().apply {
                serviceName = displayName
                serviceType = SERVICE_TYPE
                port = this@LanAdvertiser.port
                // A rejected TXT attribute is skipped, not fatal.
                runCatching { setAttribute("model", Build.MODEL ?: "") }
                // After model, so an admission key of the same name wins.
                robotId?.let { id ->
                    for ((key, value) in LanDiscoveryProtocol.admissionTxt(id)) {
                        runCatching { setAttribute(key, value) }
                    }
                }
            }

        val listener =
            object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(info: NsdServiceInfo) {
                    // info.serviceName is the name the system actually registered, which can
                    // differ from displayName after a name conflict.
                    log.info("LanAdvertiser: registered as ${info.serviceName}$SERVICE_TYPE:$port")
                }

                override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                    log.warn("LanAdvertiser: NSD registration failed ($errorCode) -- broadcast only")
                }

                // Nothing to do on unregistration, because stop() has already cleared all state.
                override fun onServiceUnregistered(info: NsdServiceInfo) = Unit

                override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) = Unit
            }
        // Stored before registerService so stop() can unregister even if it runs before
        // onServiceRegistered arrives.
        registration = listener
        try {
            manager.registerService(service, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: IllegalArgumentException) {
            // The listener was never registered, so stop() must not try to
            // unregister it. The UDP beacon stays up.
            log.warn("LanAdvertiser: NSD rejected the service description: ${e.message}")
            registration = null
        }
    }

    // Changing SERVICE_TYPE hides the robot from any phone still browsing for the old type.
    companion object {
        /** The NSD service type advertised by the robot. */
        const val SERVICE_TYPE = "_daldenex-robot._tcp"

        /** The UDP beacon port. */
        const val DISCOVERY_PORT = 50506
    }
}

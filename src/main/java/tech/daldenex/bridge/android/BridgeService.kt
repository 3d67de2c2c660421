package tech.daldenex.bridge.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Build
import android.os.IBinder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import tech.daldenex.bridge.BuildConfig
import tech.daldenex.bridge.R
import tech.daldenex.bridge.android.ui.RobotActivity
import tech.daldenex.bridge.core.HelloInfo
import tech.daldenex.bridge.core.IdeMessage
import tech.daldenex.bridge.core.LinkPhase
import tech.daldenex.bridge.core.PhoneHelloCaps
import tech.daldenex.bridge.core.PhoneMessage
import tech.daldenex.bridge.core.PultAuth

/**
 * The robot's long-lived service: it owns the links (IDE and pult, the board), the runs and the
 * phone's own parts, and keeps them alive in the foreground. Screens and receivers reach it
 * through [instance] and the actions below.
 */
class BridgeService : Service() {

    companion object {
        /** The running service, or null; set in [onCreate], cleared in [onDestroy]. */
        @Volatile
        var instance: BridgeService? = null
            private set

        const val ACTION_SCREEN_RESUMED = "tech.daldenex.bridge.action.SCREEN_RESUMED"
        const val ACTION_SCREEN_PAUSED = "tech.daldenex.bridge.action.SCREEN_PAUSED"
        const val ACTION_USB_ATTACHED = "tech.daldenex.bridge.action.USB_ATTACHED"
        const val ACTION_USB_DETACHED = "tech.daldenex.bridge.action.USB_DETACHED"
        const val ACTION_USB_HANDOFF = "tech.daldenex.bridge.action.USB_HANDOFF"
        /** The owner's answer on a LAN pairing card ([AndroidLanCard]). */
        const val ACTION_LAN_CARD_TAP = "tech.daldenex.bridge.action.LAN_CARD_TAP"
        const val EXTRA_CARD_ID = "card_id"
        const val EXTRA_ALLOW = "allow"

        /** The IDE protocol version announced in the phone's hello. */
        private const val IDE_PROTO = 1L
        private const val STATUS_PUSH_MS = 1000L

        private const val CHANNEL_ID = "bridge"
        private const val NOTIFICATION_ID = 1
    }

    /** The service's log: logcat and the file log, with the recent lines kept for «Журнал». */
    val log = RingBufferLog(AndroidLog("Bridge", FileLogSink::get))

    /** Whether the robot's screen is in front (SCREEN_RESUMED / SCREEN_PAUSED). */
    @Volatile private var foregrounded = false

    /** Periodic work: the status pushes. */
    private lateinit var timer: ScheduledExecutorService

    /** Pult admission over Bluetooth; its token screen lives in the settings. */
    lateinit var pultAuth: PultAuth
        private set

    /** The LAN admission and its trusted laptops. */
    lateinit var lanHost: LanAdmissionHost
        private set

    /** The IDE and pult server: Bluetooth RFCOMM and LAN TCP. */
    private lateinit var spp: BtSppServer
    private lateinit var advertiser: LanAdvertiser

    fun isBtServerListening(): Boolean = spp.isListening()
    fun isLanServerListening(): Boolean = spp.isLanListening()
    fun isLanAdvertising(): Boolean = advertiser.isResponding()

    /** A snapshot of the live parts, for the screens. */
    val status: BridgeStatus
        get() = BridgeStatus(
            btConnected = spp.isConnected(),
            btRemoteAddress = spp.remoteAddress(),
            usbDeviceDescription = null,
            usbPermissionGranted = null,
            activeLinkName = null,
            linkPhase = LinkPhase.Disconnected,
            boardInfo = null,
            measuredTelemetryHz = 0.0,
            bytesIn = spp.bytesIn,
            bytesOut = spp.bytesOut,
            keepaliveOverrunCount = 0,
            worstKeepaliveGapMs = 0,
            droppedCount = spp.droppedCount,
            debugRawMode = false,
            lastRateReport = null,
            isForegrounded = foregrounded,
            runningRunId = null,
            abandonedRunId = null,
        )

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Связь с роботом", NotificationManager.IMPORTANCE_LOW),
        )
        timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "bridge-timer").apply { isDaemon = true } }
        startLink()
        log.info("BridgeService: started")
    }

    private fun startLink() {
        pultAuth = PultAuth(SharedPreferencesTrustedPultStore(this))
        lanHost = LanAdmissionHost(this, log)
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        spp = BtSppServer(
            adapter,
            log,
            provideHello = {
                HelloInfo(IDE_PROTO, Build.MODEL ?: "android", "android-bridge ${BuildConfig.VERSION_NAME}",
                    if (spp.activeClientIsLan()) "lan" else "bt", PhoneHelloCaps.ALL)
            },
            onFrameFromIde = ::handleIdeMessage,
            onClientConnected = { log.info("BridgeService: ${if (spp.activeClientIsLan()) "LAN" else "Bluetooth"} client connected") },
            onClientDisconnected = { log.info("BridgeService: client disconnected") },
            pultAuth = pultAuth,
        )
        pultAuth.onTrustRemoved = { pultId -> spp.closeIfActivePult(pultId) }
        spp.lanAdmission = lanHost.admission
        try {
            spp.start()
        } catch (e: SecurityException) {
            log.warn("BridgeService: no Bluetooth listener: ${e.message}")
        }
        spp.startLan(BtSppServer.LAN_PORT)
        advertiser = LanAdvertiser(this, BtSppServer.LAN_PORT, log, RobotName.get(this), lanHost.robotId) { spp.isBusyForDiscovery() }
        advertiser.start()
        timer.scheduleWithFixedDelay({ pushStatus() }, STATUS_PUSH_MS, STATUS_PUSH_MS, TimeUnit.MILLISECONDS)
    }

    /** Every frame from the IDE or the pult, on its session's reader thread. */
    internal fun handleIdeMessage(msg: IdeMessage) {
        when (msg) {
            is IdeMessage.Hello -> {
                log.info("BridgeService: hello from ${msg.ide} (proto ${msg.proto})")
                // A status answers the hello; a pult takes it as its admission.
                reply(::statusFrame)
            }
            is IdeMessage.Ping -> reply { id -> PhoneMessage.Ack(id, msg.id) }
            is IdeMessage.GetStatus -> reply(::statusFrame)
            else -> reply { id -> PhoneMessage.Error(id, msg.id, "E_UNSUPPORTED", "робот пока не умеет «${msg.javaClass.simpleName}»") }
        }
    }

    /** Answers the session whose frame is being handled. */
    private fun reply(build: (Long) -> PhoneMessage) {
        spp.frameSenderToken()?.let { spp.sendTo(it, build) }
    }

    private fun pushStatus() {
        if (spp.isConnected()) spp.send(::statusFrame)
    }

    private fun statusFrame(id: Long): PhoneMessage.Status {
        val s = status
        return PhoneMessage.Status(
            id = id,
            link = s.linkPhase.name.lowercase(),
            run = s.runningRunId,
            board = s.boardInfo,
            batMv = null,
            dropped = s.droppedCount,
            fault = false,
            runSince = null,
            motors = null,
            odo = null,
            wheels = null,
            odoEpoch = listOf(0, 0, 0, 0),
            driveFactor = 1.0,
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A foreground start (the USB actions) must reach startForeground; the others keep the
        // service in front the same way, so the links survive a dark screen.
        goForeground()
        when (val action = intent?.action) {
            ACTION_SCREEN_RESUMED -> foregrounded = true
            ACTION_SCREEN_PAUSED -> foregrounded = false
            ACTION_LAN_CARD_TAP -> lanHost.tap(intent.getLongExtra(EXTRA_CARD_ID, -1), intent.getBooleanExtra(EXTRA_ALLOW, false))
            null -> Unit
            else -> log.debug("BridgeService: action $action")
        }
        return START_STICKY
    }

    override fun onDestroy() {
        log.info("BridgeService: stopped")
        timer.shutdownNow()
        advertiser.stop()
        spp.stop()
        lanHost.shutdown()
        instance = null
        super.onDestroy()
    }

    private fun goForeground() {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, RobotActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Робот на связи")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        try {
            startForeground(NOTIFICATION_ID, notification)
        } catch (e: RuntimeException) {
            // Android refuses a foreground start from the background; the service runs on plain.
            log.warn("BridgeService: foreground refused: ${e.message}")
        }
    }
}

package tech.daldenex.bridge.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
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
import tech.daldenex.bridge.core.PhoneHelloCaps
import tech.daldenex.bridge.core.PhoneMessage
import tech.daldenex.bridge.core.PultAuth
import tech.daldenex.bridge.core.UsbConnectTrigger
import tech.daldenex.bridge.core.motion.MotionSource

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

    /** The robot's board over USB. */
    lateinit var board: BoardSide
        private set

    fun isBtServerListening(): Boolean = spp.isListening()
    fun isLanServerListening(): Boolean = spp.isLanListening()
    fun isLanAdvertising(): Boolean = advertiser.isResponding()

    /** A snapshot of the live parts, for the screens. */
    val status: BridgeStatus
        get() = BridgeStatus(
            btConnected = spp.isConnected(),
            btRemoteAddress = spp.remoteAddress(),
            usbDeviceDescription = board.seenDescription,
            usbPermissionGranted = board.permissionGranted,
            usbAwaitingSystemPrompt = board.awaitingSystemPrompt,
            usbUnrecognised = board.unrecognised,
            activeLinkName = board.activeLinkName,
            linkPhase = board.linkState.phase,
            boardInfo = board.boardInfo,
            boardAnswering = board.boardAnswering,
            measuredTelemetryHz = board.lastRateReport?.measuredHz ?: 0.0,
            bytesIn = spp.bytesIn,
            bytesOut = spp.bytesOut,
            keepaliveOverrunCount = board.linkState.keepaliveOverrunCount,
            worstKeepaliveGapMs = board.linkState.worstKeepaliveGapMs,
            droppedCount = spp.droppedCount,
            debugRawMode = isDiagBuild,
            lastRateReport = board.lastRateReport,
            isForegrounded = foregrounded,
            runningRunId = null,
            abandonedRunId = null,
            boardReplacePending = board.replaceGate.pending(),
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
        startBoard()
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

    private fun startBoard() {
        board = BoardSide(
            this, log,
            runLive = { false },
            stopRun = {},
            slotFree = { true },
            onTelemetry = { t, dropped ->
                spp.send { id -> PhoneMessage.Tel(id, t.tMs, t.seqV.toLong(), t.d.toList(), t.s.toList(), t.flags, t.gflags, t.batMv.toLong(), dropped.toLong()) }
            },
            onEvent = { code, motor, detail -> spp.send { id -> PhoneMessage.Ev(id, code, motor, detail) } },
            onFault = { log.warn("BridgeService: the board stopped itself (#X)") },
            onOtherFrame = {},
            onLinkChanged = {},
        )
        board.connect(UsbConnectTrigger.SERVICE_START, null)
    }

    /** «Разрешить USB» on the robot's screen. */
    fun connectBoardFromUser() = board.connect(UsbConnectTrigger.USER_CONNECT, null)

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
            is IdeMessage.SetTelemetry -> {
                val answer = replier()
                timer.execute {
                    val ok = board.setTelemetryHz(msg.hz.toInt())
                    answer { id -> if (ok) PhoneMessage.Ack(id, msg.id) else noBoard(id, msg.id) }
                }
            }
            is IdeMessage.Drive -> drive(msg)
            is IdeMessage.Stop -> stopMotors(msg)
            is IdeMessage.Raw -> {
                val motion = board.holder.snapshot()?.motion
                reply { id ->
                    when {
                        !isDiagBuild -> PhoneMessage.Error(id, msg.id, "E_RAW_DISABLED", "сырые команды выключены")
                        motion == null -> noBoard(id, msg.id)
                        motion.controller().rawLine(MotionSource.ADMIN_RAW, msg.data) -> PhoneMessage.Ack(id, msg.id)
                        else -> PhoneMessage.Error(id, msg.id, "E_BUSY", "моторы заняты")
                    }
                }
            }
            is IdeMessage.GetTrace -> reply { id -> traceFrame(id, msg) }
            else -> reply { id -> PhoneMessage.Error(id, msg.id, "E_UNSUPPORTED", "робот пока не умеет «${msg.javaClass.simpleName}»") }
        }
    }

    /** Answers the session whose frame is being handled. */
    private fun reply(build: (Long) -> PhoneMessage) = replier()(build)

    /** An answer to the frame being handled that may be sent later, from another thread. */
    private fun replier(): ((Long) -> PhoneMessage) -> Unit {
        val token = spp.frameSenderToken()
        return { build -> if (token != null) spp.sendTo(token, build) }
    }

    private fun noBoard(id: Long, re: Long) = PhoneMessage.Error(id, re, "E_NO_LINK", "модуль не подключён")

    /** The IDE's or the pult's drive: the wheels and the aux motors, held while it repeats. */
    private fun drive(msg: IdeMessage.Drive) {
        val motion = board.holder.snapshot()?.motion ?: return reply { id -> noBoard(id, msg.id) }
        val mc = motion.controller()
        val frame = try {
            mc.math().padFrameWithAux(msg.left.toInt(), msg.right.toInt(), msg.aux ?: emptyMap())
        } catch (e: IllegalArgumentException) {
            return reply { id -> PhoneMessage.Error(id, msg.id, "E_ARGS", e.message ?: "нельзя") }
        }
        if (frame.isStop && msg.aux.isNullOrEmpty()) mc.stop(MotionSource.IDE_PAD) else mc.holdRawContinuous(MotionSource.IDE_PAD, frame.raw)
    }

    /** A stop from the IDE while no program runs: the motors stop and the board brakes. */
    private fun stopMotors(msg: IdeMessage.Stop) {
        val motion = board.holder.snapshot()?.motion
        val started = System.nanoTime()
        motion?.emergencyStop()
        val braked = motion?.controller()?.brake() == true
        if (board.fault) board.probe()?.let { probe -> timer.execute { if (probe.clearFault(1000)) board.fault = false } }
        reply { id -> PhoneMessage.StopAck(id, msg.runId, braked, if (braked) (System.nanoTime() - started) / 1_000_000 else null) }
    }

    private fun traceFrame(id: Long, msg: IdeMessage.GetTrace): PhoneMessage.Trace {
        val motion = board.trace.motion(msg.motion?.toInt())
        val motors = board.trace.motors(msg.motors?.toInt())
        return PhoneMessage.Trace(
            id, msg.id,
            motion.entries.map {
                PhoneMessage.MotionRow(it.tMs, it.source, it.event, it.intentDir, it.speedPct.toLong(), it.left.toLong(), it.right.toLong(),
                    it.raw, it.owner, it.ttlMs, it.accepted, it.reason, it.boardMode)
            },
            motion.seq, motion.dropped,
            motors.entries.map { PhoneMessage.MotorRow(it.tMs, it.raw, it.source) },
            motors.seq, motors.dropped,
            emptyList(), 0, 0,
        )
    }

    private fun pushStatus() {
        if (spp.isConnected()) spp.send(::statusFrame)
    }

    private fun statusFrame(id: Long): PhoneMessage.Status {
        val s = status
        val calib = MotorCalibration.get(this)
        return PhoneMessage.Status(
            id = id,
            link = s.linkPhase.name.lowercase(),
            run = s.runningRunId,
            board = s.boardInfo,
            batMv = board.lastTelemetry?.batMv?.toLong(),
            dropped = s.droppedCount,
            fault = board.fault,
            runSince = null,
            motors = board.presence,
            odo = board.holder.snapshot()?.odometry?.snapshot()?.odo,
            wheels = listOf(calib.leftPort, calib.rightPort),
            odoEpoch = board.epochs.epochs(),
            driveFactor = calib.driveFactor,
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A foreground start (the USB actions) must reach startForeground; the others keep the
        // service in front the same way, so the links survive a dark screen.
        goForeground()
        when (val action = intent?.action) {
            ACTION_SCREEN_RESUMED -> {
                foregrounded = true
                board.onScreen(true)
            }
            ACTION_SCREEN_PAUSED -> {
                foregrounded = false
                board.onScreen(false)
            }
            ACTION_USB_ATTACHED -> board.connect(UsbConnectTrigger.ATTACH_BROADCAST, intent.usbDevice())
            ACTION_USB_HANDOFF -> board.connect(UsbConnectTrigger.SYSTEM_HANDOFF, intent.usbDevice())
            ACTION_USB_DETACHED -> board.onDetached(intent.usbDevice())
            ACTION_LAN_CARD_TAP -> lanHost.tap(intent.getLongExtra(EXTRA_CARD_ID, -1), intent.getBooleanExtra(EXTRA_ALLOW, false))
            null -> Unit
            else -> log.debug("BridgeService: action $action")
        }
        return START_STICKY
    }

    override fun onDestroy() {
        log.info("BridgeService: stopped")
        advertiser.stop()
        spp.stop()
        lanHost.shutdown()
        board.close()
        timer.shutdownNow()
        instance = null
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    private fun Intent.usbDevice(): UsbDevice? = getParcelableExtra(UsbManager.EXTRA_DEVICE)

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

/*
 * Runs as a sticky foreground service that ties together the IDE and pult sessions, the USB board
 * and the phone's own features. onCreate builds the parts in order: the timer, the program
 * library, the phone host, the status hold and updates, then the Bluetooth and LAN servers, the
 * log requests, the board and the update schedule. Session frames arrive in handleIdeMessage and
 * are answered through replier, which remembers the sender so that timer, vision or run threads
 * can answer later. A run is admitted into runSlot, runs Python on its own thread and ends once,
 * in finishRun or, if it does not stop within GRACE_MS, through the watchdog that abandons it.
 */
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
import android.os.Handler
import android.os.Looper
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import tech.daldenex.bridge.BuildConfig
import tech.daldenex.bridge.R
import tech.daldenex.bridge.android.ui.RobotActivity
import tech.daldenex.bridge.android.updates.AndroidUpdates
import tech.daldenex.bridge.android.voice.DemoVoice
import tech.daldenex.bridge.android.voice.DemoVoiceSettings
import tech.daldenex.bridge.android.voice.TeacherVoice
import tech.daldenex.bridge.core.updates.BoardFlasher
import tech.daldenex.bridge.core.updates.BusyEvent
import tech.daldenex.bridge.core.updates.FirmwareState
import tech.daldenex.bridge.core.updates.FirmwareTransfer
import tech.daldenex.bridge.core.updates.FlashOutcome
import tech.daldenex.bridge.core.updates.RunContext
import tech.daldenex.bridge.core.updates.UpdateCheckPolicy
import tech.daldenex.bridge.android.voice.ClipPlayer
import tech.daldenex.bridge.core.FileBridgeLog
import tech.daldenex.bridge.core.HelloInfo
import tech.daldenex.bridge.core.sense.ObjectProbe
import tech.daldenex.bridge.core.voice.CardCodes
import tech.daldenex.bridge.core.LogReadGuard
import tech.daldenex.bridge.core.clips.ClipRequests
import tech.daldenex.bridge.core.clips.ClipStore
import tech.daldenex.bridge.core.logs.ExecutorLogsWorker
import tech.daldenex.bridge.core.logs.IdeReplies
import tech.daldenex.bridge.core.logs.PhoneLogCleaner
import tech.daldenex.bridge.core.logs.PhoneLogFiles
import tech.daldenex.bridge.core.logs.PhoneLogRequests
import tech.daldenex.bridge.core.IdeMessage
import tech.daldenex.bridge.core.PhoneHelloCaps
import tech.daldenex.bridge.core.PhoneMessage
import tech.daldenex.bridge.core.PultAuth
import tech.daldenex.bridge.core.BoardLink
import tech.daldenex.bridge.core.Json
import tech.daldenex.bridge.core.JsonException
import tech.daldenex.bridge.core.JsonValue
import tech.daldenex.bridge.core.jsonObj
import tech.daldenex.bridge.core.ProgramTransport
import tech.daldenex.bridge.core.RunStatusHold
import tech.daldenex.bridge.core.UsbConnectTrigger
import tech.daldenex.bridge.core.boolOrNull
import tech.daldenex.bridge.core.longOrNull
import tech.daldenex.bridge.core.motion.DriveGate
import tech.daldenex.bridge.core.motion.DriveGateDecision
import tech.daldenex.bridge.core.motion.DrivePreempt
import tech.daldenex.bridge.core.motion.DrivePreemptPorts
import tech.daldenex.bridge.core.motion.MotionSource
import tech.daldenex.bridge.core.motion.ProgramCalibration
import tech.daldenex.bridge.core.objOrNull
import tech.daldenex.bridge.core.programs.AbandonPorts
import tech.daldenex.bridge.core.programs.AbandonResult
import tech.daldenex.bridge.core.programs.AbandonedRunLatch
import tech.daldenex.bridge.core.programs.AutonomousRunError
import tech.daldenex.bridge.core.programs.FileNameSanitizer
import tech.daldenex.bridge.core.programs.FlashReservation
import tech.daldenex.bridge.core.programs.HaltPorts
import tech.daldenex.bridge.core.programs.HaltSequence
import tech.daldenex.bridge.core.programs.PendingStartGate
import tech.daldenex.bridge.core.programs.ProgramLibrary
import tech.daldenex.bridge.core.programs.ProgramRequests
import tech.daldenex.bridge.core.programs.RbkImport
import tech.daldenex.bridge.core.programs.RunAdmission
import tech.daldenex.bridge.core.programs.RunEnd
import tech.daldenex.bridge.core.programs.RunEndGate
import tech.daldenex.bridge.core.programs.RunEndNotice
import tech.daldenex.bridge.core.programs.RunEnder
import tech.daldenex.bridge.core.programs.RunRefusalText
import tech.daldenex.bridge.core.programs.RunSlot
import tech.daldenex.bridge.core.programs.StartupStop
import tech.daldenex.bridge.core.programs.StopTarget
import tech.daldenex.bridge.core.programs.abandonedRunId
import tech.daldenex.bridge.core.programs.admitGated
import tech.daldenex.bridge.core.programs.isFlashing
import tech.daldenex.bridge.core.programs.releaseFlash
import tech.daldenex.bridge.core.programs.tryReserveFlash
import tech.daldenex.bridge.core.str
import tech.daldenex.bridge.core.strOrNull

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
            /**
             * Only onCreate and onDestroy write it, so a screen that reads null must cope with the
             * service not running.
             */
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
        /**
         * While a client is connected, the status is pushed every second, unless the status hold
         * closes its gate.
         */
        private const val STATUS_PUSH_MS = 1000L

        /** How long a stopped run may take to end before it is abandoned. */
        private const val GRACE_MS = 3000L
        /**
         * Runs started from the robot's screen get this prefix followed by a random UUID.
         * finishRun uses the prefix to tell them from IDE runs.
         */
        private const val PHONE_RUN_PREFIX = "phone:"
        /** The hello capability of an IDE whose drive may preempt a running program. */
        private const val DRIVE_PREEMPT_CAP = "drive_preempt"
        internal const val OUT_CHUNK_BYTES = 8192

        private const val CHANNEL_ID = "bridge"
        /**
         * 60 × 60,000 ms is one hour between scheduled update checks.
         */
        private const val UPDATE_CHECK_INTERVAL_MS = 60 * 60_000L
        /**
         * This differs from the LAN card's notification id of 2, so the two notifications are
         * shown side by side.
         */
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

    /** How a start from the robot's own screen went. */
    sealed class RunFromUiResult {
        object Started : RunFromUiResult()
        object ProgramNotFound : RunFromUiResult()
        data class Refused(val message: String) : RunFromUiResult()
        /**
         * A stop was requested after the screen's countdown began, so the start was dropped.
         */
        object CancelledByStop : RunFromUiResult()
    }

    /**
     * Results for screens and flash outcomes are posted here, so callers get them on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** The phone's builtins for programs: speech, hearing, eyes, sound and the face. */
    lateinit var phoneHost: PhoneHost
        private set

    private lateinit var library: ProgramLibrary
    private lateinit var programs: ProgramRequests
    /**
     * Holds the active run's RunControl and the flashing and abandoned states. Admission, release
     * and abandonment all go through it.
     */
    private val runSlot = RunSlot<RunControl>()
    private val abandonedRuns = AbandonedRunLatch()
    private val startupStop = StartupStop()
    private val driveGate = DriveGate()
    private lateinit var statusHold: RunStatusHold
    /**
     * The last screen run that failed with an error. It stays until the screen dismisses it.
     */
    @Volatile private var autonomousError: AutonomousRunError.Info? = null
    /**
     * The caps of each session's hello, keyed by its session token and read under the map's own
     * lock. The map holds its keys weakly, so an entry goes away once its token is no longer
     * referenced.
     */
    private val helloCaps = WeakHashMap<Any, List<String>>()

    /** When the last stop was asked for (System.nanoTime); 0 before any. */
    @Volatile var lastStopRequestedAtNanos: Long = 0L

    val isFlashing: Boolean get() = runSlot.isFlashing()

    /** Phrases and cards as the robot's own reactions while no program runs. */
    lateinit var demoVoice: DemoVoice
        private set
    /**
     * Kept as fields so that onDestroy removes the same listener instances it added.
     */
    private val demoSettingsListener: (DemoVoiceSettings) -> Unit = { demoVoice.applySettings(it) }
    private val awakeKeeper = ScreenAwakeKeeper(this)
    private val teacherVoiceListener: (Boolean) -> Unit = { demoVoice.applySettings() }

    /** Students' sound clips over the IDE link. */
    private lateinit var clips: ClipRequests
    /** logs_get: the phone's log, cleaned, in chunks. */
    private lateinit var phoneLogs: PhoneLogRequests

    /** App updates: the check, the download and the install. */
    lateinit var updates: AndroidUpdates
        private set
    /** When a check may start: scheduled, on opening the robot screen, or by hand. */
    val updateChecks = UpdateCheckPolicy()
    /**
     * One daemon thread runs update checks, stale-session cleanup and the screens' update jobs one
     * after another.
     */
    private val updateWorker = Executors.newSingleThreadExecutor { r -> Thread(r, "updates").apply { isDaemon = true } }

    /** Runs a check that [updateChecks] let start; a found version is downloaded ahead. */
    fun runUpdateCheck() = updateWorker.execute {
        // The result starts as a failure, so if checkForUpdate throws, finished still reports
        // reachedNobody before the exception leaves the worker.
        var shown: AndroidUpdates.State = AndroidUpdates.State.Failed("")
        try {
            shown = updates.checkForUpdate()
        } finally {
            updateChecks.finished(reachedNobody = shown is AndroidUpdates.State.Failed)
        }
        // A version is prefetched only after the check has reported finished, so the download does
        // not count toward the check.
        if (shown is AndroidUpdates.State.Available) updates.prefetch(shown)
    }

    /** Listens for the board's answer while its firmware is written. */
    @Volatile private var flasher: BoardFlasher? = null

    /**
     * Writes the firmware that ships with the app to the board, on a thread of its own; the run
     * slot stays shut meanwhile. [onDone] hears the outcome on the main thread.
     */
    fun flashBoardFirmware(onProgress: (Int, Int) -> Unit, onDone: (FlashOutcome) -> Unit) = Thread({
        // The flash runs on its own thread and may take a long time. Only the outcome is posted to
        // the main thread.
        val outcome = flashOnce(onProgress)
        log.info("BridgeService: flash ended: $outcome")
        main.post { onDone(outcome) }
    }, "board-flash").start()

    private fun flashOnce(onProgress: (Int, Int) -> Unit): FlashOutcome {
        // Only firmware whose state is Verified is flashed. Otherwise the check fails before
        // anything is reserved.
        val fw = (updates.firmware as? FirmwareState.Verified)?.firmware ?: return FlashOutcome.Failed("проверка", "прошивки нет или она повреждена")
        val link = board.holder.snapshot() ?: return FlashOutcome.Failed("проверка", "модуль не подключён")
        // The reservation is refused while motion is busy, while a board replacement is pending,
        // or while a flash is already running. Runs stay out while the flash holds the slot.
        when (val r = runSlot.tryReserveFlash(link.motion.isBusy, board.replaceGate.pending())) {
            FlashReservation.Reserved -> Unit
            FlashReservation.AlreadyFlashing -> return FlashOutcome.Failed("проверка", "прошивка уже идёт")
            is FlashReservation.Busy -> return FlashOutcome.Failed("проверка", r.reason)
        }
        // Once reserved, the finally block releases the slot and clears flasher on every path,
        // including a busy board line.
        try {
            val session = link.beginFlash() ?: return FlashOutcome.Failed("проверка", "линия модуля занята")
            // use closes the flash session however the flash ends.
            return session.use {
                val image = assets.open("firmware/firmware.bin").use { it.readBytes() }
                // A flashTarget of "US" writes the SLAVE target; any other value writes MASTER.
                val target = if (fw.flashTarget == "US") FirmwareTransfer.Target.SLAVE else FirmwareTransfer.Target.MASTER
                // flasher is published so that board frames not claimed elsewhere (onOtherFrame)
                // reach the flasher during the write.
                BoardFlasher(session.link, log).also { flasher = it }.flash(image, fw.flashSkip, target, onProgress)
            }
        } finally {
            flasher = null
            runSlot.releaseFlash()
        }
    }

    /** Runs [job] on the update worker, away from the screen's thread. */
    fun onUpdateWorker(job: () -> Unit) = updateWorker.execute(job)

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
            runningRunId = runSlot.active()?.runId,
            abandonedRunId = runSlot.abandonedRunId(),
            boardReplacePending = board.replaceGate.pending(),
        )

    /**
     * Returns null, so the service cannot be bound; it is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // instance is set first, so receivers can reach the service while the rest is built.
        instance = this
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Связь с роботом", NotificationManager.IMPORTANCE_LOW),
        )
        // The timer must exist before startLink, which schedules the status push on it, and before
        // startUpdates.
        timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "bridge-timer").apply { isDaemon = true } }
        library = ProgramLibrary(File(filesDir, "programs"))
        // prog_run comes back into startRun here. replier() is taken while the prog_run frame is
        // being handled, so the refusal goes to that frame's sender.
        programs = ProgramRequests(library) { txId, runId, source, force ->
            startRun(IdeMessage.Run(txId, runId, "python", source, force), System.nanoTime(), replier(), null)
        }
        // Reports whether the current board's motion is busy.
        phoneHost = PhoneHost(this, log) { board.holder.snapshot()?.motion?.isBusy == true }
        // The clip list joins the student clips in ClipStore with the other clip entries, each
        // with its name, SHA-256, size and source.
        clips = ClipRequests(ClipStore(ClipPlayer.studentDir(this))) {
            ClipPlayer.otherClipEntries(this).map { (file, source) -> PhoneMessage.ClipEntry(file.nameWithoutExtension, ClipStore.sha256(file), file.length(), source) }
        }
        // The status hold must exist before startBoard, because the board's first fresh odometry
        // can arrive as soon as connect opens it. When the hold is released, it pushes a status at
        // once.
        statusHold = RunStatusHold(HandlerScheduler(), onRelease = { pushStatus() })
        updates = AndroidUpdates(this, log)
        startLink()
        // Without a file log of type FileBridgeLog, log files are read with LogReadGuard.None.
        val fileLog = FileLogSink.get() as? FileBridgeLog
        phoneLogs = PhoneLogRequests(
            ExecutorLogsWorker(),
            PhoneLogFiles(File(filesDir, "logs"), log, fileLog?.readGuard ?: LogReadGuard.None)::read,
            PhoneLogCleaner(CrashReporting::cleanContext)::clean,
            isRunning = { runSlot.active() != null },
            replies = object : IdeReplies {
                override fun current(): Any? = spp.activeSessionToken()
                override fun send(to: Any, build: (Long) -> PhoneMessage): Boolean = spp.sendTo(to, build)
            },
            log = log,
        )
        startBoard()
        startUpdates()
        // Demo reactions can stop a running program, and they read motion and odometry from
        // whichever board is current when they act.
        demoVoice = DemoVoice(this, log, phoneHost,
            motion = { board.holder.snapshot()?.motion },
            programRunning = { runSlot.active() != null },
            stopProgram = ::stopRunningProgramFromUi,
            odometry = { board.holder.snapshot()?.odometry?.snapshot()?.odo },
            onMotionStarted = { updates.onBusyStarted(BusyEvent.MOTION_STARTED) },
        )
        demoVoice.applySettings()
        DemoVoiceSettings.addListener(demoSettingsListener)
        TeacherVoice.policy(this).addListener(teacherVoiceListener)
        application.registerActivityLifecycleCallbacks(awakeKeeper)
        awakeKeeper.start()
        log.info("BridgeService: started")
    }

    private fun startLink() {
        pultAuth = PultAuth(SharedPreferencesTrustedPultStore(this))
        lanHost = LanAdmissionHost(this, log)
        // The adapter is null when the device has no Bluetooth manager or adapter.
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        spp = BtSppServer(
            adapter,
            log,
            provideHello = {
                HelloInfo(IDE_PROTO, Build.MODEL ?: "android", "android-bridge ${BuildConfig.VERSION_NAME}",
                    if (spp.activeClientIsLan()) "lan" else "bt", PhoneHelloCaps.ALL)
            },
            onFrameFromIde = ::handleIdeMessage,
            onClientConnected = {
                log.info("BridgeService: ${if (spp.activeClientIsLan()) "LAN" else "Bluetooth"} client connected")
                updates.onBusyStarted(BusyEvent.SESSION_OPENED)
            },
            onClientDisconnected = {
                log.info("BridgeService: client disconnected")
                clips.onDisconnect()
            },
            pultAuth = pultAuth,
        )
        // Revoking a pult's trust closes its session if it is the active one.
        pultAuth.onTrustRemoved = { pultId -> spp.closeIfActivePult(pultId) }
        spp.lanAdmission = lanHost.admission
        // Without Bluetooth permission, starting the listener throws SecurityException. That is
        // logged, and the LAN server still starts.
        try {
            spp.start()
        } catch (e: SecurityException) {
            log.warn("BridgeService: no Bluetooth listener: ${e.message}")
        }
        spp.startLan(BtSppServer.LAN_PORT)
        // The advertiser stops answering discovery while the server reports that it is busy.
        advertiser = LanAdvertiser(this, BtSppServer.LAN_PORT, log, RobotName.get(this), lanHost.robotId) { spp.isBusyForDiscovery() }
        advertiser.start()
        // The first push comes after one second, then one second after each push ends.
        timer.scheduleWithFixedDelay({ pushStatus() }, STATUS_PUSH_MS, STATUS_PUSH_MS, TimeUnit.MILLISECONDS)
    }

    private fun startUpdates() {
        // The run context tells updates whether a run is active, whether an IDE (not a pult) is
        // connected, and whether a pult is connected.
        updates.runContext = { RunContext(runSlot.active() != null, spp.isConnected() && !spp.activeClientIsPult(), spp.activeClientIsPult()) }
        updateWorker.execute { updates.abandonStaleSessions() }
        // Checks every 60 s, starting at once. tryStartDue lets a check run only once the hour has
        // passed and no install hold blocks it.
        timer.scheduleWithFixedDelay({
            val now = System.currentTimeMillis()
            if (updateChecks.tryStartDue(now, UPDATE_CHECK_INTERVAL_MS, updates.installHolds(now))) runUpdateCheck()
        }, 0, 60, TimeUnit.SECONDS)
    }

    private fun startBoard() {
        board = BoardSide(
            this, log,
            runLive = { runSlot.active() != null },
            stopRun = { runSlot.active()?.let { stopRun(it, RunEnder.ROBOT) } },
            slotFree = { runSlot.active() == null && runSlot.abandonedRunId() == null },
            onTelemetry = { t, dropped ->
                spp.send { id -> PhoneMessage.Tel(id, t.tMs, t.seqV.toLong(), t.d.toList(), t.s.toList(), t.flags, t.gflags, t.batMv.toLong(), dropped.toLong()) }
            },
            onEvent = { code, motor, detail -> spp.send { id -> PhoneMessage.Ev(id, code, motor, detail) } },
            onFault = {
                log.warn("BridgeService: the board stopped itself (#X)")
                runSlot.active()?.let { it.markCancel("board_fault"); haltOnBoardFault(it) }
            },
            onOtherFrame = { flasher?.onBoardFrame(it) },
            onFreshOdometry = { statusHold.onFreshAnswer() },
            onLinkChanged = {},
            modules = { AnalyticsRuntime.engine?.modules },
        )
        // At start the board is looked for without an event device.
        board.connect(UsbConnectTrigger.SERVICE_START, null)
    }

    /** «Разрешить USB» on the robot's screen. */
    fun connectBoardFromUser() = board.connect(UsbConnectTrigger.USER_CONNECT, null)

    /** Every frame from the IDE or the pult, on its session's reader thread. */
    internal fun handleIdeMessage(msg: IdeMessage) {
        when (msg) {
            is IdeMessage.Hello -> {
                log.info("BridgeService: hello from ${msg.ide} (proto ${msg.proto})")
                // Caps are stored under the sender's session token and read later in drive.
                spp.frameSenderToken()?.let { synchronized(helloCaps) { helloCaps[it] = msg.caps } }
                // startupStop gets the emergency stop to use and whether a run is active.
                startupStop.onGreet(runSlot.active() != null) { board.holder.snapshot()?.motion?.emergencyStop() }
                // A status answers the hello; a pult takes it as its admission.
                reply(::statusFrame)
            }
            is IdeMessage.Ping -> reply { id -> PhoneMessage.Ack(id, msg.id) }
            is IdeMessage.GetStatus -> reply(::statusFrame)
            is IdeMessage.SetTelemetry -> {
                // The replier is taken on the reader thread, because the sender is known only
                // while its frame is handled. The board call may block, so it runs on the timer.
                val answer = replier()
                timer.execute {
                    val ok = board.setTelemetryHz(msg.hz.toInt())
                    answer { id -> if (ok) PhoneMessage.Ack(id, msg.id) else noBoard(id, msg.id) }
                }
            }
            is IdeMessage.Drive -> drive(msg)
            is IdeMessage.ClipList, is IdeMessage.ClipPut, is IdeMessage.ClipDel -> {
                val answer = replier()
                // One request may yield several answers, and each is sent to the same sender.
                clips.handle(msg).forEach(answer)
            }
            is IdeMessage.LogsGet -> phoneLogs.handle(msg, spp.frameSenderToken())
            is IdeMessage.ReadSheet, is IdeMessage.ObjList, is IdeMessage.ObjProbe, is IdeMessage.ObjEnroll, is IdeMessage.ObjEnrollSeen,
            is IdeMessage.ObjCalibrate, is IdeMessage.ObjSetSize, is IdeMessage.ObjForget -> {
                val answer = replier()
                // Vision work can be slow, so it runs on its own worker, and the answer goes to
                // the captured sender.
                visionWorker.execute { answer(vision(msg)) }
            }
            is IdeMessage.SetVoicePolicy -> {
                TeacherVoice.policy(this).set(msg.commands)
                reply { id -> PhoneMessage.Ack(id, msg.id) }
            }
            is IdeMessage.Stop -> {
                // With no run active, a stop only stops the motors. Otherwise the run is stopped
                // and attributed to the pult or the IDE, depending on the sender.
                val active = runSlot.active()
                if (active == null) stopMotors(msg) else {
                    // ack holds whether the brake frame was written and how many milliseconds the
                    // stop took.
                    val ack = stopRun(active, RunEnderOf(spp.frameSenderIsPult() == true))
                    val target = StopTarget.resolve(msg.runId, active.runId)
                    reply { id -> PhoneMessage.StopAck(id, target, ack.first, ack.second) }
                }
            }
            is IdeMessage.Run -> startRun(msg, System.nanoTime(), replier(), null)
            is IdeMessage.ProgPut, is IdeMessage.ProgList, is IdeMessage.ProgGet, is IdeMessage.ProgDel, is IdeMessage.ProgRun -> {
                val answer = replier()
                programs.handle(msg).forEach(answer)
            }
            is IdeMessage.Raw -> {
                // Motion is read once, before the answer is built.
                val motion = board.holder.snapshot()?.motion
                reply { id ->
                    when {
                        !isDiagBuild -> PhoneMessage.Error(id, msg.id, "E_RAW_DISABLED", "сырые команды выключены")
                        motion == null -> noBoard(id, msg.id)
                        // A raw line that the controller refuses is reported as busy motors.
                        motion.controller().rawLine(MotionSource.ADMIN_RAW, msg.data) -> PhoneMessage.Ack(id, msg.id)
                        else -> PhoneMessage.Error(id, msg.id, "E_BUSY", "моторы заняты")
                    }
                }
            }
            is IdeMessage.GetTrace -> reply { id -> traceFrame(id, msg) }
            else -> reply { id -> PhoneMessage.Error(id, msg.id, "E_UNSUPPORTED", "робот пока не умеет «${(msg as? IdeMessage.Unknown)?.t ?: msg.javaClass.simpleName}»") }
        }
    }

    /** Answers the session whose frame is being handled. */
    private fun reply(build: (Long) -> PhoneMessage) = replier()(build)

    /** An answer to the frame being handled that may be sent later, from another thread. */
    private fun replier(): ((Long) -> PhoneMessage) -> Unit {
        // The token is captured now. If it is null, later answers are dropped.
        val token = spp.frameSenderToken()
        return { build -> if (token != null) spp.sendTo(token, build) }
    }

    private fun noBoard(id: Long, re: Long) = PhoneMessage.Error(id, re, "E_NO_LINK", "модуль не подключён")

    private fun RunEnderOf(isPult: Boolean) = RunEndNotice.enderOfClient(isPult)

    /** The IDE's or the pult's drive: the wheels and the aux motors, held while it repeats. */
    private fun drive(msg: IdeMessage.Drive) {
        // With no open board, the drive is answered with E_NO_LINK and nothing moves.
        val motion = board.holder.snapshot()?.motion ?: return reply { id -> noBoard(id, msg.id) }
        val mc = motion.controller()
        val frame = try {
            mc.math().padFrameWithAux(msg.left.toInt(), msg.right.toInt(), msg.aux ?: emptyMap())
        } catch (e: IllegalArgumentException) {
            // Values that the pad math rejects come back as E_ARGS, carrying the exception's text.
            return reply { id -> PhoneMessage.Error(id, msg.id, "E_ARGS", e.message ?: "нельзя") }
        }
        val active = runSlot.active()
        val token = spp.frameSenderToken()
        // A pult always preempts. An IDE preempts only if its hello listed drive_preempt.
        val preempts = spp.frameSenderIsPult() == true || synchronized(helloCaps) { helloCaps[token] }.orEmpty().contains(DRIVE_PREEMPT_CAP)
        val decision = driveGate.decide(active?.runId, preempts, msg.left.toInt(), msg.right.toInt(), msg.aux ?: emptyMap())
        // A drive that may not preempt a running program is refused, and the run goes on.
        if (decision == DriveGateDecision.RefuseBusy) return reply { id -> PhoneMessage.Error(id, msg.id, "E_BUSY", "идёт программа") }
        DrivePreempt.apply(decision, active?.runId, DrivePreemptPorts(
            blockProgram = { mc.blockSource(MotionSource.PROGRAM) },
            emergencyStop = { mc.emergencyStop() },
            writeBrakeFrame = { mc.brake() },
            requestCancel = { _, reason ->
                lastStopRequestedAtNanos = System.nanoTime()
                active?.markCancel(reason)
                active?.endedBy?.compareAndSet(null, RunEnd(RunEnderOf(spp.frameSenderIsPult() == true), null))
            },
            startGraceWatchdog = { _, reason -> active?.let { startGraceWindowWatchdog(it, reason) } },
            applyDrive = {
                if (!frame.isStop) updates.onBusyStarted(BusyEvent.MOTION_STARTED)
                if (frame.isStop && msg.aux.isNullOrEmpty()) mc.stop(MotionSource.IDE_PAD) else mc.holdRawContinuous(MotionSource.IDE_PAD, frame.raw)
            },
        ), cutSound = { phoneHost.stopSound() }, log = log)
    }

    // ---- vision

    private val visionWorker = Executors.newSingleThreadExecutor { r -> Thread(r, "vision-requests").apply { isDaemon = true } }

    /** The answer to the IDE's read_sheet or obj_* request [msg], worked out on the vision worker. */
    private fun vision(msg: IdeMessage): (Long) -> PhoneMessage {
        // The slow work (camera, enrolment, calibration) is done here on the vision worker. The
        // returned lambda only builds the message once the sender assigns an id.
        val v = phoneHost.vision
        val unknown = { id: Long, label: String -> PhoneMessage.Error(id, msg.id, "E_NOT_FOUND", "робот не знает «$label»") }
        return when (msg) {
            is IdeMessage.ReadSheet -> v.readSheet(msg.timeoutMs).let { cells ->
                { id -> if (cells != null) PhoneMessage.Sheet(id, msg.id, cells) else PhoneMessage.Error(id, msg.id, "E_NOT_FOUND", "лист с метками не виден") }
            }
            is IdeMessage.ObjList -> { id -> objectLibrary(id, msg.id) }
            is IdeMessage.ObjProbe -> {
                // The camera is started before probing, so a first probe after start does not go
                // straight to a closed camera.
                v.ensureStarted()
                val (things, jpeg) = v.probe(msg.preview)
                // Each thing is marked as a hit when its score reaches the threshold. A missing
                // second match becomes an empty label with score 0.0.
                val seen = things.map { (m, second) ->
                    PhoneMessage.SeenThing(m.label, m.score, m.score >= v.threshold, second?.label ?: "", second?.score ?: 0.0, m.box.x, m.box.y, m.box.w, m.box.h)
                }
                val answer: (Long) -> PhoneMessage = { id ->
                    PhoneMessage.ObjSeen(id, msg.id, v.isOpen(), v.frameAgeMs(), v.threshold, seen, v.freshCodes(), jpeg?.let { Base64.getEncoder().encodeToString(it) })
                }
                answer
            }
            is IdeMessage.ObjEnroll -> v.enroll(msg.label, msg.widthCm, msg.heightCm, runCatching { Base64.getDecoder().decode(msg.jpeg) }.getOrDefault(ByteArray(0))).let { n ->
                { id -> if (n != null) PhoneMessage.ObjAck(id, msg.id, msg.label, n.toLong()) else PhoneMessage.Error(id, msg.id, "E_ARGS", "снимок не читается") }
            }
            is IdeMessage.ObjEnrollSeen -> v.enrollSeen(msg.label, msg.widthCm, msg.heightCm, ObjectProbe.Frac(msg.x, msg.y, msg.w, msg.h)).let { n ->
                { id -> if (n != null) PhoneMessage.ObjAck(id, msg.id, msg.label, n.toLong()) else PhoneMessage.Error(id, msg.id, "E_BUSY", "камера не даёт кадров") }
            }
            is IdeMessage.ObjCalibrate -> v.calibrate(msg.label, msg.cm).let { ok ->
                { id -> if (ok) objectLibrary(id, msg.id) else PhoneMessage.Error(id, msg.id, "E_NOT_FOUND", "«${msg.label}» сейчас не видно или у него нет размера") }
            }
            is IdeMessage.ObjSetSize -> v.objects.setSize(msg.label, msg.widthCm.toFloat(), msg.heightCm.toFloat()).let { ok ->
                { id -> if (ok) objectLibrary(id, msg.id) else unknown(id, msg.label) }
            }
            is IdeMessage.ObjForget -> v.objects.forget(msg.label).let { ok ->
                { id -> if (ok) objectLibrary(id, msg.id) else unknown(id, msg.label) }
            }
            else -> { id -> PhoneMessage.Error(id, msg.id, "E_UNSUPPORTED", "") }
        }
    }

    private fun objectLibrary(id: Long, re: Long): PhoneMessage.ObjLibrary {
        val v = phoneHost.vision
        // The library answer lists every object with its vector count and size, the built-in card
        // codes, the threshold and whether calibration is done.
        return PhoneMessage.ObjLibrary(id, re, v.objects.all().map { PhoneMessage.ObjectRow(it.label, it.vectors.size.toLong(), it.widthCm.toDouble(), it.heightCm.toDouble()) },
            CardCodes.BUILT_IN.keys.toList(), v.threshold, v.calibrated)
    }

    // ---- runs

    /** Splits [s] into pieces of at most [maxBytes] UTF-8 bytes, never inside a character. */
    fun chunkUtf8(s: String, maxBytes: Int): List<String> {
        // An empty string yields an empty list.
        val out = ArrayList<String>()
        var start = 0
        var bytes = 0
        var i = 0
        while (i < s.length) {
            // Code points, not chars, are walked, so a surrogate pair is counted once as 4 bytes
            // and never split.
            val cp = s.codePointAt(i)
            val n = Character.charCount(cp)
            // These are the UTF-8 lengths. For example, 'a' takes 1 byte, 'Ж' (U+0416) 2 and '€'
            // (U+20AC) 3.
            val size = when {
                cp < 0x80 -> 1
                cp < 0x800 -> 2
                cp < 0x10000 -> 3
                else -> 4
            }
            // A piece is cut before a character that would overflow it. With maxBytes 3, "aЖ€"
            // gives "aЖ" (3 bytes) and "€". The i > start check keeps pieces non-empty, so a
            // character wider than maxBytes gets a piece of its own.
            if (bytes + size > maxBytes && i > start) {
                out += s.substring(start, i)
                start = i
                bytes = 0
            }
            bytes += size
            i += n
        }
        // The rest of the string, however short, becomes the last piece.
        if (start < s.length) out += s.substring(start)
        return out
    }

    /**
     * Starts a program run for the IDE (run, prog_run) or the robot's screen. [answer] gets the
     * refusal, if any; [title] names a program started from the screen.
     */
    private fun startRun(msg: IdeMessage.Run, receivedAtNanos: Long, answer: (((Long) -> PhoneMessage) -> Unit)?, title: String?): RunAdmission {
        // Only the first forced run to claim the restart stops the old run. The stop is marked as
        // preempted and attributed to the replacing run.
        if (msg.force) runSlot.active()?.let { old ->
            if (old.forceRestartClaimed.compareAndSet(false, true)) {
                old.endedBy.compareAndSet(null, RunEnd(RunEndNotice.enderOfReplacingRun(msg.runId) ?: RunEnder.ROBOT, msg.runId))
                stopRun(old, null, reason = "preempted")
                // It waits up to GRACE_MS + 1000 = 4000 ms for the old run's end to be done before
                // trying admission.
                old.end.awaitEndDone(GRACE_MS + 1000)
            }
        }
        val localDrops = AtomicLong()
        // Filled only after admission succeeds, and before the thread starts, so runProgram can
        // read its control.
        val ref = AtomicReference<RunControl>()
        // The board current at admission goes to the program, even if holder changes later.
        val admittedLink = board.holder.snapshot()
        // Admission goes through the replace gate first and then through the run slot. The slot
        // builds the RunControl with its sequence number, without starting the thread.
        val admission = board.replaceGate.admit {
            runSlot.admitGated({ seq ->
                val thread = Thread({ runProgram(msg, ref, admittedLink, title) }, "program-${msg.runId}")
                RunControl(msg.runId, seq, thread, spp.droppedOutCount, localDrops,
                    RunEndGate({ log.error("BridgeService: run cleanup failed", it) }) { phoneHost.onRunFinished() })
            }) { updates.onBusyStarted(BusyEvent.RUN_ADMITTED) }
        }
        if (admission !is RunAdmission.Admitted) {
            // Each refusal kind gets its own E_BUSY text; any other refusal means a run is already
            // going.
            val why = when (admission) {
                is RunAdmission.Abandoned -> "прошлая программа ещё не остановилась"
                RunAdmission.Flashing -> "идёт прошивка модуля"
                RunAdmission.InstallPending -> "ставится обновление"
                else -> "уже идёт программа"
            }
            answer?.invoke { id -> PhoneMessage.Error(id, msg.id, "E_BUSY", why) }
            return admission
        }
        // Right after Admitted, the slot's active run is the control the factory just built.
        val control = runSlot.active()!!
        ref.set(control)
        // runProgram reads this into its callbacks, so the receive time reaches the run's thread.
        lastRunReceivedAtNanos = receivedAtNanos
        // A previous stop or a preempting drive may have blocked the program source, so the new
        // run unblocks it.
        board.holder.snapshot()?.motion?.controller()?.unblockSource(MotionSource.PROGRAM)
        statusHold.beginHold(msg.runId, MotorCalibration.get(this).driveFactor, admittedLink?.odometry)
        // The thread starts last, after ref, the timestamp and the status hold are in place.
        control.thread.start()
        return admission
    }

    @Volatile private var lastRunReceivedAtNanos = 0L

    /** The run's own thread: Python runs the program, then the run ends once. */
    private fun runProgram(msg: IdeMessage.Run, ref: AtomicReference<RunControl>, admitted: BoardLink?, title: String?) {
        val control = ref.get()!!
        val callbacks = StartRunCallbacks(spp, msg, this, control.localOutDropCount, ref, lastRunReceivedAtNanos, phoneHost.onRunStarted(msg.runId))
        val result: JsonValue.Obj = try {
            // forRun decides which link the program uses, from the board admitted and the holder.
            ProgramTransport.forRun(admitted, board.holder) { link ->
                val calib = MotorCalibration.get(this)
                val params = ProgramCalibration.boardParamsJson(calib.leftPort, calib.rightPort, calib.forwardSign, msg.voice, calib.drivePct, calib.turnPct)
                // Motion is passed only when there is a link, preferring the board that was
                // admitted over the current one.
                val motion = if (link != null) (admitted ?: board.holder.snapshot())?.motion else null
                // Python is started on the first run only.
                if (!Python.isStarted()) Python.start(AndroidPlatform(this))
                // program_runner.run returns JSON text. A result that is not a JSON object fails
                // the cast and is caught below.
                val text = Python.getInstance().getModule("program_runner").callAttr("run", msg.source, callbacks, phoneHost, motion, params).toString()
                Json.decode(text) as JsonValue.Obj
            }
        } catch (e: Exception) {
            log.error("BridgeService: run ${msg.runId} failed outside the program", e)
            CrashReporting.reportBoundary(e)
            // Any failure outside the program becomes ok=false with reason "error" and the
            // exception's class and message.
            jsonObj { put("ok", false); put("reason", "error"); put("error", "${e.javaClass.simpleName}: ${e.message}") }
        }
        finishRun(control, result, title)
    }

    private fun finishRun(control: RunControl, result: JsonValue.Obj, title: String?) {
        try {
            // claim lets only one of finishRun and the watchdog send run_finished.
            if (control.end.claim()) {
                val ok = result.boolOrNull("ok") == true
                // A failed run's reason is the cancel reason if one was marked, else the result's
                // reason, else "error". For example, a stopped run whose Python returned reason
                // "error" reports "stopped".
                val reason = if (ok) "ok" else control.cancelReason.get() ?: result.strOrNull("reason") ?: "error"
                val exc = result.objOrNull("exc")?.let {
                    PhoneMessage.ExcInfo(it.str("type"), it.strOrNull("msg"), it.longOrNull("line"), it.boolOrNull("daldenex") == true)
                }
                sendFinished(control, ok, result.strOrNull("error"), reason, exc)
                if (control.runId.startsWith(PHONE_RUN_PREFIX)) {
                    // Only screen runs that failed with a genuine error, not a stop, become the
                    // error the screen shows.
                    if (!ok && reason == "error") {
                        autonomousError = AutonomousRunError.build(title ?: control.runId, exc, result.strOrNull("error")).also { phoneHost.onRunFailed(it.headline) }
                    }
                    RunEndNotice.stoppedFromLaptop(control.runId, title, reason, control.endedBy.get())?.let { phoneHost.onRunStoppedFromLaptop(it, null) }
                }
            }
        } finally {
            // The finally block releases the slot and wakes waiters even when the watchdog already
            // claimed the end.
            abandonedRuns.threadEnded(control.runSeq)
            runSlot.release(control.runSeq)
            statusHold.clear()
            control.end.endDone()
        }
    }

    private fun sendFinished(control: RunControl, ok: Boolean, error: String?, reason: String, exc: PhoneMessage.ExcInfo?) {
        // Drops are the server's output drops since the run's baseline plus the run's own. For
        // example, baseline 10, now 14 and 2 local drops give 6.
        val dropped = spp.droppedOutCount - control.droppedOutBaseline + control.localOutDropCount.get()
        spp.send { id -> PhoneMessage.RunFinished(id, control.runId, ok, error, reason, exc, dropped) }
    }

    /**
     * Stops [control]'s run: the cancel is marked, the program is blocked off the motors, the
     * motors stop and the board brakes, the sound is cut; the run then has [GRACE_MS] to end.
     * Returns whether the brake was written and how long the stop took.
     */
    private fun stopRun(control: RunControl, ender: RunEnder?, reason: String = "stopped"): Pair<Boolean, Long?> {
        // The stop that makes room for a forced run is no stop request for the run that replaces it.
        if (reason != "preempted") lastStopRequestedAtNanos = System.nanoTime()
        // The first ender recorded is kept. A later stop does not change who ended the run.
        if (ender != null) control.endedBy.compareAndSet(null, RunEnd(ender, null))
        // With no board, the halt steps that need the controller do nothing, and the brake counts
        // as not written.
        val mc = board.holder.snapshot()?.motion?.controller()
        val started = System.nanoTime()
        val halt = HaltSequence.run(HaltPorts(
            blockProgram = { mc?.blockSource(MotionSource.PROGRAM) },
            emergencyStop = { mc?.emergencyStopAndEpoch(true) },
            brake = { mc?.brake() == true },
            cutSound = { phoneHost.stopSound() },
            markCancel = { control.markCancel(reason) },
        ), log)
        // Every stop starts the grace watchdog, but it is armed only once per run.
        startGraceWindowWatchdog(control, reason)
        // The time is given only when the brake was written. For example, 3,500,000 ns gives 3 ms.
        return halt.brakeWritten to (if (halt.brakeWritten) (System.nanoTime() - started) / 1_000_000 else null)
    }

    /** The board stopped itself while [control]'s run drove it: halt once. */
    internal fun haltOnBoardFault(control: RunControl) {
        // Only the first fault during a run halts it.
        if (!control.faultHaltClaimed.compareAndSet(false, true)) return
        stopRun(control, RunEnder.ROBOT, reason = "board_fault")
    }

    /** A run asked to stop gets [GRACE_MS] to end; after that it is abandoned. */
    internal fun startGraceWindowWatchdog(control: RunControl, reason: String) {
        if (!control.watchdogStarted.compareAndSet(false, true)) return
        // The check fires GRACE_MS (3 s) after the first stop.
        timer.schedule({
            // A run that has already ended is left alone.
            if (control.end.awaitEndDone(0)) return@schedule
            // Only a run that the latch newly marks as abandoned goes on to abandonment.
            if (abandonedRuns.abandon(control.runSeq, control.runId) != AbandonResult.Marked) return@schedule
            runSlot.abandon(control.runSeq, control.runId)
            log.warn("BridgeService: run ${control.runId} did not stop in ${GRACE_MS} ms -- abandoned")
            HaltSequence.abandon(AbandonPorts(
                stopProgramMotors = { board.holder.snapshot()?.motion?.stop() },
                cutSound = { phoneHost.stopSound() },
            ), log)
            // If finishRun has not already claimed the end, the IDE hears that the run did not
            // stop in time. The slot itself is released when the run's thread finally returns.
            if (control.end.claim()) sendFinished(control, false, "программа не остановилась вовремя", reason, null)
        }, GRACE_MS, TimeUnit.MILLISECONDS)
    }

    // ---- programs on the robot's screen

    fun programLibrarySnapshot(): List<ProgramLibrary.IndexEntry> = library.list()

    fun autonomousRunErrorSnapshot(): AutonomousRunError.Info? = autonomousError

    fun dismissAutonomousRunError() {
        autonomousError = null
    }

    /** Starts program [id] after the screen's countdown; [onResult] runs on the main thread. */
    fun runProgramFromUi(id: String, countdownStartedAtNanos: Long, onResult: (RunFromUiResult) -> Unit) {
        timer.execute {
            val result = when {
                // The start is dropped when a stop was requested after the countdown began.
                !PendingStartGate.shouldStart(countdownStartedAtNanos, lastStopRequestedAtNanos) -> RunFromUiResult.CancelledByStop
                else -> {
                    val program = library.get(id)
                    val source = (program?.fields?.get("pythonSource") as? JsonValue.Str)?.value
                    val title = (program?.fields?.get("title") as? JsonValue.Str)?.value
                    val s = status
                    // The refusal text comes from the running run, an abandoned run and a pending
                    // board replacement in the status snapshot.
                    val refusal = RunRefusalText.forPhoneStart(s.runningRunId, s.abandonedRunId, s.boardReplacePending)
                    when {
                        program == null || source == null -> RunFromUiResult.ProgramNotFound
                        refusal != null -> RunFromUiResult.Refused(refusal)
                        // Screen runs have transaction id 0 and no answer channel. Their refusal
                        // is reported through onResult instead.
                        startRun(IdeMessage.Run(0, PHONE_RUN_PREFIX + UUID.randomUUID(), "python", source), System.nanoTime(), null, title)
                            is RunAdmission.Admitted -> RunFromUiResult.Started
                        else -> RunFromUiResult.Refused(RunRefusalText.forPhoneStart(status.runningRunId, status.abandonedRunId, status.boardReplacePending) ?: "Программу сейчас не запустить")
                    }
                }
            }
            // onResult always runs on the main thread, whatever the outcome.
            main.post { onResult(result) }
        }
    }

    fun stopRunningProgramFromUi() {
        // The stop runs on the timer, so the screen's thread is not held by the halt.
        runSlot.active()?.let { timer.execute { stopRun(it, RunEnder.ROBOT) } }
    }

    fun deleteProgramFromUi(id: String, onDone: () -> Unit) {
        timer.execute {
            // If the delete changes the library, the IDE receives the new list.
            programs.deleteFromUi(id)?.let { spp.send(it) }
            main.post(onDone)
        }
    }

    /** Weighs a picked .rbk file against the library: a preview card or the reason it is refused. */
    fun evaluateImport(bytes: ByteArray): RbkImport.Outcome = RbkImport.evaluate(bytes, library)

    /** Saves an accepted import; the IDE hears the new list. */
    fun importProgramFromUi(preview: RbkImport.Outcome.Preview, onResult: (ProgramLibrary.PutResult) -> Unit) {
        timer.execute {
            // putFromUi returns the save result and, when there is one, the list to send to the
            // IDE.
            val (result, list) = programs.putFromUi(RbkImport.materialize(preview))
            list?.let { spp.send(it) }
            main.post { onResult(result) }
        }
    }

    /** Writes program [id] as an .rbk file to share; null when it is gone. */
    fun shareProgramFromUi(id: String, onResult: (File?) -> Unit) {
        timer.execute {
            val file = library.get(id)?.let { program ->
                val title = (program.fields["title"] as? JsonValue.Str)?.value ?: id
                // The file goes in cache/share, named from the program's title (or its id when
                // there is no title), and holds the program encoded as JSON.
                File(cacheDir, "share").apply { mkdirs() }.resolve(FileNameSanitizer.rbkFileName(title)).apply { writeText(Json.encode(program)) }
            }
            main.post { onResult(file) }
        }
    }

    /** A stop from the IDE while no program runs: the motors stop and the board brakes. */
    private fun stopMotors(msg: IdeMessage.Stop) {
        val motion = board.holder.snapshot()?.motion
        val started = System.nanoTime()
        // With no board, nothing is stopped and the answer reports no brake.
        motion?.emergencyStop()
        val braked = motion?.controller()?.brake() == true
        // A latched fault is cleared through the probe on the timer, waiting up to 1000 ms, and
        // the flag drops only when the probe confirms.
        if (board.fault) board.probe()?.let { probe -> timer.execute { if (probe.clearFault(1000)) board.fault = false } }
        reply { id -> PhoneMessage.StopAck(id, msg.runId, braked, if (braked) (System.nanoTime() - started) / 1_000_000 else null) }
    }

    private fun traceFrame(id: Long, msg: IdeMessage.GetTrace): PhoneMessage.Trace {
        // Counts absent from the request are passed on as null.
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
            phoneHost.vision.let { v -> v.looks(msg.vision?.toInt()).map { PhoneMessage.VisionRow(it.tMs, it.asked, it.best, it.score, v.threshold, it.hit) } },
            phoneHost.vision.lookSeq, 0,
        )
    }

    private fun pushStatus() {
        // Nothing is pushed with no client, or while the status hold keeps its gate closed.
        if (spp.isConnected() && statusHold.gate()) spp.send(::statusFrame)
    }

    private fun statusFrame(id: Long): PhoneMessage.Status {
        val s = status
        val calib = MotorCalibration.get(this)
        return PhoneMessage.Status(
            id = id,
            link = s.linkPhase.name.lowercase(),
            run = s.runningRunId ?: s.abandonedRunId,
            board = s.boardInfo,
            batMv = board.lastTelemetry?.batMv?.toLong(),
            dropped = s.droppedCount,
            fault = board.fault,
            runSince = null,
            motors = board.presence,
            odo = statusHold.snapshotFor(s.runningRunId) { board.holder.snapshot()?.odometry?.snapshot() }?.odo,
            wheels = listOf(calib.leftPort, calib.rightPort),
            odoEpoch = board.epochs.epochs(),
            driveFactor = statusHold.driveFactorFor(s.runningRunId) { calib.driveFactor },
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
            // A tap with missing extras arrives as card -1 with allow false.
            ACTION_LAN_CARD_TAP -> lanHost.tap(intent.getLongExtra(EXTRA_CARD_ID, -1), intent.getBooleanExtra(EXTRA_ALLOW, false))
            null -> Unit
            else -> log.debug("BridgeService: action $action")
        }
        // START_STICKY lets the system restart the service with a null intent, which the null
        // branch above ignores.
        return START_STICKY
    }

    override fun onDestroy() {
        log.info("BridgeService: stopped")
        // The network goes first, so no new frames arrive while the board, voice and executors
        // shut down. instance is cleared just before super.
        advertiser.stop()
        spp.stop()
        phoneLogs.close()
        lanHost.shutdown()
        board.close()
        awakeKeeper.stop()
        application.unregisterActivityLifecycleCallbacks(awakeKeeper)
        DemoVoiceSettings.removeListener(demoSettingsListener)
        TeacherVoice.policy(this).removeListener(teacherVoiceListener)
        demoVoice.stopAll()
        phoneHost.shutdownVoice()
        timer.shutdownNow()
        updateWorker.shutdownNow()
        visionWorker.shutdownNow()
        instance = null
        super.onDestroy()
    }

    /**
     * This form of getParcelableExtra is deprecated on newer Android.
     */
    @Suppress("DEPRECATION")
    private fun Intent.usbDevice(): UsbDevice? = getParcelableExtra(UsbManager.EXTRA_DEVICE)

    private fun goForeground() {
        // Tapping the service notification opens RobotActivity.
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

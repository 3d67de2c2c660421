/*
 * Owns the service's single USB board link. connect, the screen signals and detaches report to
 * UsbBoardPickup, which decides whether to open, ask for permission, wait for the system prompt or
 * ignore. open builds a BoardLink, publishes it in holder and installs a ProtocolProbe whose
 * frames arrive in onBoardFrame, while the first ping and presence poll run on worker. The link's
 * down signal is posted to the main thread and clears all board state through lost, which ignores
 * boards that are no longer current. A different board plugged in while one is open goes through
 * replace.
 */
package tech.daldenex.bridge.android

import android.content.BroadcastReceiver
import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import tech.daldenex.bridge.core.BoardInfo
import tech.daldenex.bridge.core.BoardLink
import tech.daldenex.bridge.core.BoardLinkHolder
import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.FrameKind
import tech.daldenex.bridge.core.FrameSplitter
import tech.daldenex.bridge.core.LinkState
import tech.daldenex.bridge.core.MotionDeps
import tech.daldenex.bridge.core.ProbeSlot
import tech.daldenex.bridge.core.ProtocolProbe
import tech.daldenex.bridge.core.RateReport
import tech.daldenex.bridge.core.TelemetryDecimator
import tech.daldenex.bridge.core.TelemetryFrame
import tech.daldenex.bridge.core.UsbBoardPickup
import tech.daldenex.bridge.core.UsbConnectAction
import tech.daldenex.bridge.core.UsbConnectInput
import tech.daldenex.bridge.core.UsbConnectTrigger
import tech.daldenex.bridge.core.UsbPermissionAnswer
import tech.daldenex.bridge.core.UsbPermissionOutcome
import tech.daldenex.bridge.core.UsbRecheck
import tech.daldenex.bridge.core.UsbReplaceGate
import tech.daldenex.bridge.core.UsbReplacePlatform
import tech.daldenex.bridge.core.UsbReplaceSequence
import tech.daldenex.bridge.core.motion.MotionTrace
import tech.daldenex.bridge.core.motion.OdoAnswer
import tech.daldenex.bridge.core.motion.OdoEpochState
import tech.daldenex.bridge.core.analytics.ModuleEventReporter
import tech.daldenex.bridge.core.protocol05.Proto05Codec
import tech.daldenex.bridge.core.protocol05.Proto05Frame

/**
 * The service's board: finding the board on USB, its permission, opening it, the probe and the
 * telemetry, and replacing it when another board is plugged in. USB events and screen signals
 * arrive on the main thread; blocking board work runs on [worker].
 */
class BoardSide(
    private val context: Context,
    private val log: BridgeLog,
    /** Whether a program run holds the slot, and how to stop it. */
    private val runLive: () -> Boolean,
    private val stopRun: () -> Unit,
    private val slotFree: () -> Boolean,
    /** A telemetry frame that passed the IDE's rate, with the drops before it. */
    private val onTelemetry: (TelemetryFrame, Int) -> Unit,
    /** A board event `#EV,code,motor,detail;`. */
    private val onEvent: (Long, Long, Long) -> Unit,
    /** The board stopped itself (`#X;`). */
    private val onFault: () -> Unit,
    /** Every other board frame, for the parts that listen to the board. */
    private val onOtherFrame: (String) -> Unit,
    /** The board link came up (true) or went down (false). */
    private val onLinkChanged: (Boolean) -> Unit,
    /** A fresh odometry answer arrived. */
    private val onFreshOdometry: () -> Unit,
    /** Analytics' view of the board: connects, answers, drops and faults. */
    private val modules: () -> ModuleEventReporter? = { null },
) {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    // USB permission answers, rechecks and link-down signals are posted here, so they run on the
    // same thread as the service's USB events.
    private val main = Handler(Looper.getMainLooper())
    // A single daemon thread for blocking board work: the first ping and presence poll after open,
    // and the replace sequence's off-main steps. close interrupts it with shutdownNow.
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "board").apply { isDaemon = true } }
    private val splitter = FrameSplitter(log)

    private val pickup = UsbBoardPickup(SystemClock::elapsedRealtime)
    // This is public so the service can see a pending replacement and admit runs through it. Its
    // waits sleep the calling thread.
    val replaceGate = UsbReplaceGate(SystemClock::elapsedRealtime) { Thread.sleep(it) }
    private val replaceSequence = UsbReplaceSequence(replaceGate, log)
    // The current BoardLink. Callers compare snapshot() with a board by identity to tell whether
    // that board is still the open one.
    val holder = BoardLinkHolder(log)
    val epochs = OdoEpochState()
    val trace = MotionTrace(SystemClock::elapsedRealtime)
    private val deps = MotionDeps(trace, HandlerScheduler(), SystemClock::elapsedRealtime)
    // The slot's lambdas start a probe when it is installed and stop it when the slot is cleared.
    private val probes = ProbeSlot<ProtocolProbe>({ it.start() }, { it.stop() })
    val linkState = LinkState()
    // The rate starts at 0 Hz until the IDE sets one through setTelemetryHz.
    private val decimator = TelemetryDecimator(0)

    // Set in open and cleared in lost. While it is set, open returns at once.
    @Volatile private var usbLink: UsbSerialLink? = null
    @Volatile private var linkDevice: UsbDevice? = null
    // The last recognised board device, shown on the status screen. It is cleared when that
    // device, or an unnamed device, is detached.
    @Volatile private var seenDevice: UsbDevice? = null
    // When a USB event names a device that no driver matches, this holds its description and
    // vid:pid. It is cleared once a board is found.
    @Volatile var unrecognised: String? = null
        private set
    @Volatile var boardInfo: BoardInfo? = null
        private set
    // Set by the ping answer and by any board frame, and cleared in lost.
    @Volatile var boardAnswering = false
        private set
    @Volatile var presence: List<Boolean>? = null
        private set
    @Volatile var lastTelemetry: TelemetryFrame? = null
        private set
    @Volatile var lastRateReport: RateReport? = null
        private set
    // Latched by the board's #X; frame. The service clears it only after the probe confirms that
    // the fault was cleared.
    @Volatile var fault = false
    // Blocks a re-entrant open while UsbSerialLink.open is in progress.
    private var openInFlight = false
    private var permissionReceiver: BroadcastReceiver? = null

    val activeLinkName: String? get() = usbLink?.name
    val seenDescription: String? get() = seenDevice?.let(UsbSerialLink::describe)
    val permissionGranted: Boolean? get() = seenDevice?.let(usbManager::hasPermission)
    val awaitingSystemPrompt: Boolean get() = pickup.systemPromptPending()
    fun probe(): ProtocolProbe? = probes.current()

    /** A USB event or a start: find the board and do what the attach rules say. */
    fun connect(trigger: UsbConnectTrigger, eventDevice: UsbDevice?) {
        // Another board beside the open one is the one to replace it with.
        val other = eventDevice?.takeIf { linkDevice != null && it.deviceName != linkDevice?.deviceName }
        // A device other than the open one is tried with the default prober first and with a
        // CDC-ACM driver second. If neither claims it, or if there is no other device, the
        // expression falls back to scanning all devices with findDevice.
        val driver = other?.let { d ->
            UsbSerialProber.getDefaultProber().probeDevice(d) ?: CdcAcmSerialDriver(d).takeIf { CdcAcmSerialDriver.probe(d) }
        } ?: UsbSerialLink.findDevice(usbManager, log)
        // With no board at all, the event device (if any) is kept as unrecognised for the screen,
        // and nothing else changes.
        if (driver == null) {
            unrecognised = eventDevice?.let { "${UsbSerialLink.describe(it)} ${UsbSerialLink.vidPidOf(it)}" }
            return
        }
        unrecognised = null
        val device = driver.device
        seenDevice = device
        val current = linkDevice
        // With a link open, only a different board acts, through replace. An event for the open
        // board itself is ignored.
        if (current != null) {
            if (current.deviceName != device.deviceName) replace(driver)
            return
        }
        // eventIsBoard is true for a start that has no event device, and for an event naming this
        // board.
        val input = UsbConnectInput(
            trigger = trigger,
            vendorId = device.vendorId,
            hasPermission = usbManager.hasPermission(device),
            eventIsBoard = eventDevice == null || eventDevice.deviceName == device.deviceName,
            runLive = runLive(),
        )
        when (val action = pickup.onConnect(input, device.deviceName)) {
            UsbConnectAction.Open -> open(driver)
            UsbConnectAction.StopRunThenOpen -> { stopRun(); open(driver) }
            UsbConnectAction.Ask -> ask(driver)
            is UsbConnectAction.Await -> if (action.scheduleRecheck) {
                // When the pickup asks for it, the decision is retried after SYSTEM_PROMPT_WAIT_MS
                // using the attach, link and permission facts current at that time.
                main.postDelayed({ recheck(driver) }, UsbBoardPickup.SYSTEM_PROMPT_WAIT_MS)
            }
            UsbConnectAction.Ignore -> Unit
        }
    }

    private fun recheck(driver: UsbSerialDriver) {
        val device = driver.device
        // The pickup is told whether the device is still in the device list, whether a link is
        // open and whether permission has arrived. It answers open, ask or nothing.
        when (pickup.recheckSystemPrompt(device.deviceName, device.deviceName in usbManager.deviceList, usbLink != null, usbManager.hasPermission(device))) {
            UsbRecheck.OPEN -> open(driver)
            UsbRecheck.ASK -> ask(driver)
            UsbRecheck.NOTHING -> Unit
        }
    }

    private fun ask(driver: UsbSerialDriver) {
        val device = driver.device
        val name = device.deviceName
        // If a request is already running for this device name, this call does nothing.
        if (!pickup.beginPermissionRequest(name)) return
        permissionReceiver = UsbSerialLink.requestPermission(context, device, log) {
            // The system's answer is moved to the main thread, so the pickup, the receiver field
            // and open handle it on the same thread as other USB events.
            main.post {
                pickup.endPermissionRequest(name)
                permissionReceiver = null
                when (UsbPermissionAnswer.outcome(name, name, usbManager.hasPermission(device))) {
                    // Opens only if no link came up while the prompt was shown.
                    UsbPermissionOutcome.OPEN -> if (linkDevice == null) open(driver)
                    UsbPermissionOutcome.REFUSED -> log.warn("BoardSide: USB permission refused for ${UsbSerialLink.describe(device)}")
                    UsbPermissionOutcome.STALE -> Unit
                }
            }
        }
    }

    /** The screen came to the front (true) or went behind (false). */
    fun onScreen(resumed: Boolean) {
        // Going behind only marks the screen as covered. Nothing is opened or closed.
        if (!resumed) {
            pickup.setScreenCovered(true)
            return
        }
        val driver = UsbSerialLink.findDevice(usbManager)
        val device = driver?.device
        // On return the pickup weighs whether a board is attached, whether a link is open and
        // whether permission is held. Only an OPEN answer acts.
        val answer = pickup.onScreenResumed(device != null, usbLink != null, device != null && usbManager.hasPermission(device))
        if (answer == UsbRecheck.OPEN && driver != null) open(driver)
    }

    fun onDetached(device: UsbDevice?) {
        val name = device?.deviceName
        pickup.endPermissionRequest(name)
        pickup.endSystemPromptWait(name)
        replaceGate.cancel(name)
        // A null device clears seenDevice and notifies the open link whatever its name. The pickup
        // and the gate receive the null name.
        if (name == null || seenDevice?.deviceName == name) seenDevice = null
        device?.let { modules()?.onUsbDetachedSeen(vidPid(it)) }
        if (name == null || linkDevice?.deviceName == name) usbLink?.notifyDetached()
    }

    private fun open(driver: UsbSerialDriver) {
        // Returns while another open is in progress or a link already exists, so repeated events
        // cannot open twice.
        if (openInFlight || usbLink != null) return
        openInFlight = true
        linkState.onConnecting()
        val link = UsbSerialLink.open(context, usbManager, driver, log)
        openInFlight = false
        // A failed open leaves no link and sets the link state back to down.
        if (link == null) {
            linkState.onLinkDown()
            return
        }
        usbLink = link
        linkDevice = driver.device
        val board = BoardLink.attach(link, epochs, deps, log)
        // Calibration is applied before publish, so the board is already calibrated when others
        // take it from holder.
        applyCalibration(board)
        holder.publish(board)
        modules()?.onLinkAttached(board, vidPid(driver.device))
        // The probe reads its own branch of the board's fanout. Its frames reach onBoardFrame
        // together with this board.
        val probe = ProtocolProbe(board.fanout.branch("probe"), log = log) { frame -> onBoardFrame(board, frame) }
        probes.install(probe) { holder.snapshot() === board }
        linkState.onLinkUp()
        // The link's down signal is posted to the main thread. lost then ignores it if a newer
        // board has replaced this one.
        link.onLinkChange { up -> if (!up) main.post { lost(board) } }
        log.info("BoardSide: ${link.name} open")
        onLinkChanged(true)
        // The first ping may wait up to PING_TIMEOUT_MS (1.5 s), so it runs on worker. The
        // presence poll is written afterwards whether or not the ping was answered.
        worker.execute {
            probe.ping(PING_TIMEOUT_MS)?.let { pong ->
                boardInfo = BoardInfo(pong.protoVer.toLong(), pong.fwVer, pong.hwRev, pong.serial)
                boardAnswering = true
                modules()?.onBoardAnswered()
            } ?: log.warn("BoardSide: ${link.name} did not answer #PING")
            board.link.write(Proto05Codec.encodePollPresence().toByteArray(Charsets.US_ASCII))
        }
    }

    /** Puts the saved wheel calibration on [board]: when it opens, and when Settings saves one. */
    fun applyCalibration(board: BoardLink? = holder.snapshot()) {
        // With no open board or no motion, nothing is applied. The saved calibration is read fresh
        // on each call.
        val motion = board?.motion ?: return
        MotorCalibration.get(context).let { c ->
            motion.setPorts(c.leftPort, c.rightPort)
            motion.setForwardSign(c.forwardSign)
            motion.setFactors(c.driveFactor, c.turnFactor)
        }
    }

    private fun lost(board: BoardLink) {
        // A late down signal from a board that was already replaced must not clear the new one, so
        // only the current board is torn down.
        if (holder.snapshot() !== board) return
        modules()?.onLinkDown(board)
        // The probe stops before the holder is cleared. fault and lastRateReport are left as they
        // are.
        probes.clear()
        holder.clear()
        usbLink = null
        linkDevice = null
        boardInfo = null
        boardAnswering = false
        presence = null
        lastTelemetry = null
        linkState.onLinkDown()
        log.info("BoardSide: board link closed")
        onLinkChanged(false)
    }

    /** Another board while one is open: the run ends, then the new board replaces the old. */
    private fun replace(driver: UsbSerialDriver) {
        val name = driver.device.deviceName
        // Repeated attach events for the same replacement are ignored while the gate holds it.
        if (replaceGate.isPendingFor(name)) return
        replaceGate.begin(name)
        replaceSequence.runReplace(name, REPLACE_TIMEOUT_MS, object : UsbReplacePlatform {
            override fun stopRun() = this@BoardSide.stopRun()
            override fun markConnecting() = linkState.onConnecting()
            override fun disconnect() {
                // Analytics marks the close as deliberate before lost tears down the old link.
                modules()?.markDeliberateClose()
                holder.snapshot()?.let(::lost)
            }
            override fun open(done: () -> Unit) {
                // With permission the new board opens at once; otherwise the system is asked. done
                // is called in both cases without waiting for the answer.
                if (usbManager.hasPermission(driver.device)) open(driver) else ask(driver)
                done()
            }
            override fun slotFree() = this@BoardSide.slotFree()
            override fun runOffMain(task: () -> Unit) = worker.execute(task)
            override fun postMain(task: () -> Unit) = main.post(task)
            override fun clearInFlight() = Unit
        })
    }

    /** Every frame from the board, on the probe's reader thread. */
    private fun onBoardFrame(board: BoardLink, frame: String) {
        // Any frame counts as the board answering, including frames dropped further down.
        boardAnswering = true
        modules()?.onBoardAnswered()
        when {
            // Only a fresh odometry answer reaches motion and the service. Any other #D frame
            // stops here.
            frame.startsWith("#D") -> if (board.odometry?.onAnswer(frame) is OdoAnswer.Fresh) {
                board.motion.onBoardFrame(frame)
                onFreshOdometry()
            }
            frame.startsWith("#P") -> (Proto05Codec.parse(frame) as? Proto05Frame.MotorPresence)?.let { p ->
                presence = p.present.toList()
                // Presence becomes 1 or 0 for each of four ports. For example, present [true,
                // false, true, false] gives [1, 0, 1, 0].
                board.motion.controller().onPortsPresent(IntArray(4) { if (p.present[it]) 1 else 0 })
            }
            // Only the exact frame #X; latches the fault.
            frame == "#X;" -> {
                fault = true
                modules()?.onFaultLatched("X")
                onFault()
            }
            else -> when (splitter.classify(frame)) {
                FrameKind.Telemetry -> splitter.parseTelemetry(frame)?.let { tel ->
                    lastTelemetry = tel
                    // Every parsed frame is kept as lastTelemetry, but only the frames the
                    // decimator passes go out, each with the number dropped since the previous
                    // one.
                    decimator.offer(tel)?.let { onTelemetry(it, decimator.droppedSincePrevious) }
                }
                FrameKind.Event -> {
                    // The numbers are taken between #EV and ;, splitting on commas and colons and
                    // dropping parts that are not numbers. For example, #EV,3,1,200; gives 3, 1
                    // and 200. A frame with fewer than three numbers is dropped.
                    val n = frame.removeSurrounding("#EV", ";").split(',', ':').mapNotNull { it.trim().toLongOrNull() }
                    if (n.size >= 3) onEvent(n[0], n[1], n[2])
                }
                else -> onOtherFrame(frame)
            }
        }
    }

    /**
     * Sets the IDE's telemetry rate: the board streams at its full rate while anyone listens, and
     * the decimator passes [hz] of it on; then it measures what arrives. False when no board answers.
     */
    fun setTelemetryHz(hz: Int): Boolean {
        // The decimator takes the rate first, even when the call then returns false.
        decimator.hz = hz
        val probe = probes.current() ?: return false
        // The board is asked for BOARD_TELEMETRY_HZ whenever the IDE wants any rate, and for 0 to
        // stop. For example, an IDE rate of 2 Hz keeps the board at 10 Hz, and the decimator
        // passes 2 of them each second.
        if (!probe.setTelemetryHz(if (hz > 0) BOARD_TELEMETRY_HZ else 0, PING_TIMEOUT_MS)) return false
        // The measurement runs for RATE_WINDOW_MS (2 s) on its own daemon thread, so the caller
        // returns at once. Its report replaces lastRateReport.
        if (hz > 0) Thread({ lastRateReport = probe.measureTelemetryRate(RATE_WINDOW_MS) }, "telemetry-rate").apply { isDaemon = true }.start()
        return true
    }

    fun close() {
        // Analytics marks the close as deliberate before the link goes. Then a pending permission
        // receiver is cancelled, the probe and holder are cleared, the link is closed and the
        // worker is interrupted.
        modules()?.markDeliberateClose()
        permissionReceiver?.let { UsbSerialLink.cancelPermissionRequest(context, it, log) }
        probes.clear()
        holder.clear()
        usbLink?.close()
        worker.shutdownNow()
    }

    // Formats each id as four lowercase hex digits. For example, vendor 0x2341 and product 0x43
    // give 2341:0043.
    private fun vidPid(device: UsbDevice) = "%04x:%04x".format(device.vendorId, device.productId)

    private companion object {
        const val PING_TIMEOUT_MS = 1500L
        const val BOARD_TELEMETRY_HZ = 10
        const val RATE_WINDOW_MS = 2000L
        const val REPLACE_TIMEOUT_MS = 5000L
    }
}

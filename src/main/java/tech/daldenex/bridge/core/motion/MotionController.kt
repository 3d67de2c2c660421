package tech.daldenex.bridge.core.motion

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import tech.daldenex.bridge.core.protocol05.Proto05Codec

/**
 * The motion side of a Bridge: ONE [MotionArbiter] owns the wheels.
 *
 *  - **CONTINUOUS**: one command fixes the output; the **paced loop** re-issues
 *    it every [KEEPALIVE_MS] while the owner's lease is active. ([driveContinuous] /
 *    [joystick] set the held frame + ensure the loop; [stop] cancels it + zeroes.)
 *  - **STEP**: a fixed move for a computed duration, finished early by odometry
 *    once the wheels go still, then STOP.
 *  - Both paths go through the [MotionArbiter] and are serialised under one lock.
 *
 * Every dependency is injected, so the controller runs on a plain JVM.
 */
class MotionController(
    private val transport: MotionSink,
    private val sched: MotionScheduler,
    private val clock: () -> Long,
    private val log: MotionLog = MotionLog.NONE,
    private val linkGate: LinkCallbackGate = LinkCallbackGate(),
) {
    private val arbiter = MotionArbiter(MotionArbiter.DEFAULT_LEASE_MS)
    private val math = MotionMath()

    fun math(): MotionMath = math

    /** Global top speed factor for continuous + joystick drives, kept within 0.05–1.0. */
    @Volatile var speedFactor: Double = 0.3
        set(value) { field = value.coerceIn(0.05, 1.0) }

    /** Power for steps and motor runs. Non-positive values are ignored, larger ones are capped at 100. */
    @Volatile var stepPower: Int = 30
        set(value) { if (value > 0) field = minOf(100, value) }

    /** Calibration: milliseconds per mm / per degree, used to estimate step durations. */
    @Volatile var msPerMm: Double = 2.5
    @Volatile var msPerDeg: Double = 11.3

    /** Last port presence mask /4. Null until the first report. */
    @Volatile private var present: BooleanArray? = null

    /** Record the live port mask /4. */
    fun onPortsPresent(v: IntArray?) { present = if (v != null && v.size >= 4) BooleanArray(4) { i -> v[i] != 0 } else present }

    /** Is an output port CURRENTLY present? Before the first report every port counts as present. */
    private fun portLive(port: Int): Boolean {
        val p = present ?: return true
        // Ports outside 1..4 count as present.
        return if (port in 1..4) p[port - 1] else true
    }

    /** Zero the requested output ports whose motor is absent so a partial bid still runs. */
    private fun liveOnly(anglesByPort: IntArray?): IntArray? {
        val p = present
        val angles = anglesByPort ?: return null
        if (p == null) return angles
        // Works on a copy, so the caller's array is unchanged. Example: [90,0,45,0] with port 3
        // absent gives [90,0,0,0]; indices from 4 up are kept.
        return angles.copyOf().also { for (i in it.indices) if (i < 4 && !portLive(i + 1)) it[i] = 0 }
    }

    /** Human-readable list of the requested-but-absent output ports. */
    private fun absentList(asked: IntArray?): String {
        if (asked == null) return "no motors selected"
        // Only nonzero requests on ports 1..4 are listed; with none, the message reads "no motors
        // selected".
        val absent = (0 until minOf(4, asked.size)).filter { asked[it] != 0 && !portLive(it + 1) }.map { it + 1 }
        return if (absent.isNotEmpty()) "no motor on port: ${absent.joinToString(",")}" else "no motors selected"
    }

    // ---- cancellation / ownership state (under the lock unless noted) ----

    private val lock = ReentrantLock(true)

    /** Number of emergency stops in progress. While nonzero every other entry point is inert. */
    private val pendingEstops = AtomicInteger()
    private val estopPending: Boolean get() = pendingEstops.get() > 0

    private inline fun <T> locked(body: () -> T): T {
        linkGate.enter(); lock.lock(); return try { body() } finally { lock.unlock(); linkGate.leave() }
    }

    private fun now(): Long = clock()

    // ==================================================================
    // CONTINUOUS, one command holds the output; the LOOP re-issues it
    // ==================================================================

    /** A held CONTINUOUS frame + its owner source, re-issued by the paced loop.
     *  null frame = not driving. */
    @Volatile private var contFrame: MotorFrame? = null
    @Volatile private var contOwner: MotionSource? = null
    /**
     * Long.MAX_VALUE means no epoch was recorded.
     */
    @Volatile private var contEpoch = Long.MAX_VALUE
    /** Invoked by the keepalive right after it has read the held frame, owner and epoch. */
    @Volatile internal var afterKeepaliveRead: () -> Unit = {}
    private var contLoop: Runnable? = null

    /**
     * Start (or change) a continuous wheel drive at [pct] percent, scaled by
     * [speedFactor].
     */
    fun driveContinuous(src: MotionSource, dir: MotionDirection, pct: Int): Boolean {
        val p = pct.coerceIn(0, 100)
        // Example: pct 50 with speedFactor 0.3 gives 15.
        val speed = (100 * speedFactor * p / 100.0).roundToInt()
        return dispatchMove(src, dir, speed, p, "continuous")
    }

    /**
     * Hold a raw program line as the continuous frame. HELD: the keepalive loop
     * now re-issues it; RELEASED: it was written but is not held; REFUSED: nothing
     * was written.
     */
    fun holdRawContinuous(src: MotionSource, line: String): RawHoldResult = locked {
        if (estopPending) return RawHoldResult.REFUSED
        // The stop epoch is read before the bid; if a stop lands afterward, the write fails the
        // fence in settleAfterWrite.
        val estopAt = transport.stopEpoch()
        val t = now()
        val decision = arbiter.requestMove(src, t)
        if (!decision.accepted) {
            log(src, "program_raw", MotionDirection.STOP, 0, null, false, decision.reason.tag, t, line)
            return RawHoldResult.REFUSED
        }
        // Retire a running step before replacing the keepalive frame.
        if (stepActive.get()) cancelStep()
        val f = MotorFrame.rawContinuous(line, stop = false)
        contOwner = src
        contFrame = f
        contEpoch = estopAt
        // The hold verdict comes from the transport and still passes the epoch and ownership
        // checks.
        val held = settleAfterWrite(src, f, transport.sendRawReportingHold(line, src, estopAt), estopAt)
        val stored = MotorFrame.rawContinuous(line, stop = !held)
        log(src, "program_raw", MotionDirection.STOP, 0, stored, true, decision.reason.tag, t, line)
        if (held) RawHoldResult.HELD else RawHoldResult.RELEASED
    }

    private fun settleAfterWrite(
        src: MotionSource,
        armed: MotorFrame,
        verdictHolds: Boolean,
        bidEpoch: Long,
    ): Boolean {
        // A write holds only if no stop epoch has landed since the bid; Long.MAX_VALUE means no
        // epoch was recorded and always passes. Example: bid at epoch 4, an emergency stop bumps
        // it to 5, and the write no longer holds.
        val holds = verdictHolds && (bidEpoch == Long.MAX_VALUE || bidEpoch >= transport.stopEpoch())
        if (holds && arbiter.owner == src) { ensureContLoop(); return true }
        // Identity check: the held frame is cleared only if it is still the one armed here, not
        // one a later call put in its place.
        if (contFrame === armed) { contFrame = null; contOwner = null }
        // A write that went out while no source owns the arbiter would leave the wheels running
        // with no one to renew or stop them, so an explicit STOP follows.
        if (holds && arbiter.owner == null) transport.send(MotorFrame.STOP, src)
        // A source-scoped release cannot clear another live source's lease.
        arbiter.release(src)
        return false
    }

    /** Lease renewal: re-bid the source to refresh its arbiter lease. No frame goes
     *  to the wheels. Another source is refused by the arbiter, so this can't steal. */
    fun renewLease(src: MotionSource): Boolean = locked {
        // Refused during an emergency stop.
        if (estopPending) return false
        arbiter.requestMove(src, now()).accepted
    }

    /** Execute a raw program step line. Another owner's lease refuses it. A running
     *  step is cancelled and a running continuous loop is replaced. */
    fun stepRaw(src: MotionSource, line: String): Boolean = locked {
       if (estopPending) false else {
        val estopAt = transport.stopEpoch()
        val t = now()
        val dec = arbiter.requestMove(src, t)
        if (!dec.accepted) {
            log(src, "program_raw", MotionDirection.STOP, 0, null, false, dec.reason.tag, t, line)
            false
        } else {
            if (stepActive.get()) cancelStep()
            val hadContinuous = contFrame != null
            cancelCont()
            // A continuous loop was running: send an explicit STOP before the step line.
            if (hadContinuous) transport.sendRaw(MotorFrame.STOP.raw, src, estopAt)
            transport.sendRaw(line, src, estopAt)
            log(src, "program_raw", MotionDirection.STOP, 0, null, true, dec.reason.tag, t, line)
            true
        } }
    }

    /**
     * Write a raw line straight through under the lock, unless an emergency stop
     * is pending, a flash is running, or the blocked source sends a `#F` line.
     */
    fun writeThrough(src: MotionSource, line: String): Boolean {
        linkGate.enter(); lock.lock()
        val blocked = try {
            val b = estopPending || isFlashing ||
                (src == arbiter.blockedSource && line.startsWith("#F", ignoreCase = true))
            // Sent without a stop epoch.
            if (!b) transport.sendRaw(line, src)
            b
        } finally { lock.unlock(); linkGate.leave() }
        return !blocked
    }

    /** Log a raw line refused for its form, without sending it. */
    fun refuseRaw(src: MotionSource, line: String) {
        log(src, PROGRAM_RAW_EVENT, MotionDirection.STOP, 0, null, false, REFUSED_FRAME_FORM, now(), line)
    }

    // ==================================================================
    // JOYSTICK, direction + speed from a stick position
    // ==================================================================

    fun joystick(src: MotionSource, x: Double, y: Double, active: Boolean): Boolean {
        val mag = MotionMath.magnitude(x, y)
        if (!active || mag < DEADZONE) { stop(src); return true }
        // Rescales the magnitude past the deadzone to 0..1. Example: 0.575 → 0.5, giving speed 15
        // at factor 0.3 and 50 as the logged percent.
        val t = ((mag - DEADZONE) / (1.0 - DEADZONE))
        val dir = MotionMath.joystickDir(x, y)
        return dispatchMove(src, dir, (100 * speedFactor * t).roundToInt(), (t * 100).roundToInt(), "joystick")
    }

    fun rawLine(src: MotionSource, line: String): Boolean {
        // Admin raw line: cancels any step and continuous drive before sending.
        linkGate.enter(); lock.lock(); return try {
            if (estopPending) false else {
                val estopAt = transport.stopEpoch()
                val t = now()
                val dec = arbiter.requestMove(src, t)
                if (!dec.accepted) {
                    log(src, "admin_raw", MotionDirection.STOP, 0, null, false, dec.reason.tag, t)
                    false
                } else {
                    // Cancelled unconditionally; both cancels are harmless when nothing is
                    // running.
                    cancelStep()
                    cancelCont()
                    transport.sendRaw(line, src, estopAt)
                    log(src, "admin_raw", MotionDirection.STOP, 0, null, true, dec.reason.tag, t, line)
                    true
                }
            }
        } finally { lock.unlock(); linkGate.leave() }
    }

    /** Serialised dispatch of a continuous move, shared by [driveContinuous] and [joystick]. */
    private fun dispatchMove(
        src: MotionSource, dir: MotionDirection, finalSpeed: Int, speedPct: Int, event: String,
    ): Boolean = locked {
        if (estopPending) false else {
            val estopAt = transport.stopEpoch()
            val t = now()
            val dec = arbiter.requestMove(src, t)
            val f = if (dec.accepted) math.frame(dir, finalSpeed) else null
            log(src, event, dir, speedPct, f, dec.accepted, dec.reason.tag, t)
            if (f != null) {
                // A running step is retired before its frame is replaced by the continuous one.
                if (stepActive.get()) cancelStep()
                contOwner = src
                contFrame = f
                contEpoch = estopAt
                // The send result is not checked, so the verdict is treated as holding; the epoch
                // fence and ownership still decide.
                transport.send(f, src, estopAt)
                settleAfterWrite(src, f, /*verdictHolds=*/true, estopAt)
            } else false
        }
    }

    // ==================================================================
    // STEP, computed move, timed from calibration and finished early by
    // odometry; then arbiter release + STOP + completion callback.
    // ==================================================================

    @Volatile private var stepSrc: MotionSource? = null
    @Volatile private var stepDone: (() -> Unit)? = null
    @Volatile private var stepPorts: IntArray? = null
    private var stepPoll: Runnable? = null
    private var stepDeadlineAt = 0L
    @Volatile private var stepStartAt = 0L
    /** Stop epoch the running step was bid under; its frames are fenced by it. */
    @Volatile private var stepBidEpoch = Long.MAX_VALUE

    /** Last odometry sample during a step, used to detect when the wheels stop moving. */
    @Volatile private var stepOdo: IntArray? = null
    @Volatile private var stepMoved = false
    private val stillHits = AtomicInteger()
    private val stepActive = AtomicBoolean()
    private val stepEpoch = AtomicInteger()

    /** Run a step of [amount] mm (or degrees for a turn); [onComplete] runs once it has stopped,
     *  or right away when the step is not started. */
    @JvmOverloads
    fun runStep(dir: MotionDirection, amount: Int, src: MotionSource, onComplete: (() -> Unit)? = null) {
        // The lock only computes the completion callback; it is invoked after the lock and link
        // gate are released, so it can call back into the controller.
        locked { startStep(dir, amount, src, onComplete) }?.invoke()
    }

    private fun startStep(
        dir: MotionDirection, amount: Int, src: MotionSource, onComplete: (() -> Unit)?,
    ): (() -> Unit)? {
        val estopAt = transport.stopEpoch()
        val t = now()
        // A refused or empty step returns onComplete, and runStep invokes it right away.
        if (estopPending || dir == MotionDirection.STOP || amount <= 0) return onComplete
        if (!portLive(math.leftPort) && !portLive(math.rightPort)) {
            log(src, "no_motor", MotionDirection.STOP, 0, MotorFrame.STOP, false, "no_motor_on_wheel_ports", t)
            return onComplete
        }
        val dec = arbiter.requestMove(src, t)
        if (!dec.accepted) {
            log(src, "step", dir, 0, null, false, dec.reason.tag, t)
            return onComplete
        }
        cancelCont()
        cancelStep()
        val f = math.positional(dir, amount, stepPower)
        // Example: 100 mm × 2.5 = 250 ms; a 90° turn × 11.3 = 1017 ms.
        val estimate = (amount * (if (dir.isTurn) msPerDeg else msPerMm)).roundToLong()
        log(src, "step", dir, stepPower, f, true, dec.reason.tag, t)
        stepBidEpoch = estopAt
        armStep(f, estimate, src, onComplete, t)
        // null: the callback is kept in stepDone and returned later by finishStep.
        return null
    }

    /** Run the motors by the given angles per port; [onComplete] runs once they have stopped,
     *  or right away when nothing is started. */
    @JvmOverloads
    fun runMotors(anglesByPort: IntArray, power: Int, src: MotionSource, onComplete: (() -> Unit)? = null) {
        locked { startMotors(anglesByPort, power, src, onComplete) }?.invoke()
    }

    private fun startMotors(
        anglesByPort: IntArray, power: Int, src: MotionSource, onComplete: (() -> Unit)?,
    ): (() -> Unit)? {
        if (estopPending) return onComplete
        val estopAt = transport.stopEpoch()
        val t = now()
        val live = liveOnly(anglesByPort)
        // A non-positive power falls back to stepPower.
        val f = math.motors(live, if (power > 0) power else stepPower)
        if (f == null) {
            // A nonzero request that produced no frame logs as skip:no_motor; an all-zero request
            // logs as motors.
            val event = if (anglesByPort.any { it != 0 }) "skip:no_motor" else "motors"
            log(src, event, MotionDirection.STOP, 0, MotorFrame.STOP, false, absentList(anglesByPort), t)
            return onComplete
        }
        val dec = arbiter.requestMove(src, t)
        if (!dec.accepted) {
            log(src, "motors", MotionDirection.STOP, power, null, false, dec.reason.tag, t)
            return onComplete
        }
        cancelCont()
        cancelStep()
        // Duration estimate from the largest requested angle.
        val maxAngle = (live ?: anglesByPort).maxOfOrNull { abs(it) } ?: 0
        val estimate = (maxAngle * msPerDeg).roundToLong()
        log(src, "motors", MotionDirection.STOP, power, f, true, dec.reason.tag, t)
        stepBidEpoch = estopAt
        armStep(f, estimate, src, onComplete, t)
        return null
    }

    private fun armStep(
        f: MotorFrame, estimate: Long, src: MotionSource, onComplete: (() -> Unit)?, startedAt: Long,
    ) {
        val virtual = transport.mode() == "virtual"
        stepSrc = src; stepDone = onComplete
        stepPorts = f.ports
        // Still detection restarts for each arm.
        stillHits.set(0); stepOdo = null; stepMoved = false
        val epoch = stepEpoch.incrementAndGet()
        // The epoch is bumped before the step is marked active, so earlier ticks are already
        // stale.
        stepActive.set(true)
        stepStartAt = startedAt
        // Deadline: in virtual mode the estimate itself (at least 300ms); on a real
        // brick 2×estimate + 1000ms (at least 1000ms).
        stepDeadlineAt = startedAt + maxOf(if (virtual) 300L else 1000L, if (virtual) estimate else 2 * estimate + 1000)
        transport.send(f, src, stepBidEpoch)
        val tick = object : Runnable {
            // pollStep returns the completion callback, which runs only after the lock is
            // released.
            override fun run() { locked { pollStep(this, epoch, virtual) }?.invoke() }
        }
        stepPoll = tick
        sched.post(tick)
    }

    /** One poll of the running step (runs under the lock): finish on the deadline or
     *  when a real brick shows no motion, otherwise renew the lease, request odometry
     *  (`#GD;`) on a real brick and re-post. Returns the completion callback to run
     *  after the lock is released. */
    private fun pollStep(self: Runnable, epoch: Int, virtual: Boolean): (() -> Unit)? {
        if (estopPending) return null
        val t = now()
        // A tick from a cancelled or superseded arm returns without re-posting, so its polling
        // stops.
        if (!stepActive.get() || epoch != stepEpoch.get()) return null  // already finished / a newer step armed
        if (t >= stepDeadlineAt) return finishStep(if (virtual) "virtual_estimate" else "timeout", t, epoch)
        // Liveness watchdog: a real step must move within 2s.
        if (!virtual && !stepMoved && t - stepStartAt >= NO_MOTION_MS) return finishStep("no_motion", t, epoch)
        stepSrc?.let { renewStepLease(it, t) }
        if (!virtual) { stepSrc?.let { transport.sendRaw(Proto05Codec.POLL_ODOMETRY_FRAME, it) } }
        sched.postDelayed(self, POLL_MS)
        return null
    }

    /** Re-bid the step's source; a refusal is only logged. */
    private fun renewStepLease(src: MotionSource, t: Long) {
        val dec = arbiter.requestMove(src, t)
        if (!dec.accepted) log(src, "step_renew", MotionDirection.STOP, 0, null, false, dec.reason.tag, t)
    }

    /** Odometry watch during a step: finish early once a moving step goes still. */
    fun onOdometry(pos: IntArray?) {
        if (!stepActive.get() || pos == null || pos.size < 4) return
        val ports = stepPorts ?: return
        if (ports.isEmpty()) return
        // Stored as a copy. The first sample after arming only sets the baseline.
        val prev = stepOdo; stepOdo = pos.copyOf()
        if (prev == null) return
        // Only movement on the step's own ports counts.
        if (ports.any { p -> p in 1..4 && pos[p - 1] != prev[p - 1] }) {
            stepMoved = true
            stillHits.set(0)
            return
        }
        // Still samples before any movement do not count; the no-motion watchdog covers a step
        // that never starts.
        if (!stepMoved) return
        // Require two consecutive still samples before treating the step as stopped.
        if (stillHits.incrementAndGet() < STILL_HITS) return
        // Captured now: if a newer step is armed before the posted task runs, finishStep sees a
        // different epoch and does nothing.
        val epoch = stepEpoch.get()
        // Finish on the scheduler; the completion callback runs outside the lock.
        sched.post {
            val done = locked { if (estopPending) null else finishStep("odometry_stopped", now(), epoch) }
            done?.invoke()
        }
    }

    /** Retire the step (runs under the lock). Returns the completion callback for
     *  the caller to invoke AFTER releasing it. */
    private fun finishStep(reason: String, t: Long, epoch: Int): (() -> Unit)? {
        // Complete exactly one timer per arm; superseded ticks return here.
        if (epoch != stepEpoch.get()) return null
        // compareAndSet makes sure only one of deadline, watchdog, odometry or cancel completes
        // this step, and the callback is handed out at most once.
        if (!stepActive.compareAndSet(true, false)) return null
        stepPoll?.let { sched.cancel(it) }; stepPoll = null
        val src = stepSrc
        val bidEpoch = stepBidEpoch
        val done = stepDone
        stepSrc = null; stepDone = null; stepPorts = null
        if (src != null) {
            arbiter.release(src)
            // The final STOP is fenced by the step's bid epoch.
            transport.send(MotorFrame.STOP, src, bidEpoch)
            log(src, "step_done:$reason", MotionDirection.STOP, 0, MotorFrame.STOP, true, MotionArbiter.Reason.STOPPED_BY_RELEASE.tag, t)
        }
        return done
    }

    // ==================================================================
    // STOP, immediate safety path
    // ==================================================================

    fun stop(src: MotionSource): Boolean = locked {
        // During a flash even a plain stop is refused; emergencyStop is not gated by isFlashing.
        if (estopPending || isFlashing) false else {
            val estopAt = transport.stopEpoch()
            val t = now()
            val dec = arbiter.requestStop(src, t)
            if (dec.accepted) { cancelStep(); cancelCont(); transport.send(MotorFrame.STOP, src, estopAt) }
            log(src, "stop", MotionDirection.STOP, 0, if (dec.accepted) MotorFrame.STOP else null, dec.accepted, dec.reason.tag, t)
            dec.accepted
        }
    }

    /** Stop only if [src] currently owns an active lease. */
    fun stopIfOwnedBy(src: MotionSource): Boolean = locked {
        // stop re-enters the lock, which ReentrantLock allows from the same thread.
        if (arbiter.owner != src || !arbiter.isOwnerActive(now())) false else stop(src)
    }

    /** Emergency stop: cancels the step and the continuous loop, takes the arbiter,
     *  and sends STOP with a stop-epoch bump. With [scheduleSecondStop] a repeat
     *  STOP is queued shortly after. */
    fun emergencyStop(scheduleSecondStop: Boolean = true) {
        emergencyStopAndEpoch(scheduleSecondStop)
    }

    /** Emergency stop that returns the new stop epoch. While it runs every other
     *  entry point is inert. */
    fun emergencyStopAndEpoch(scheduleSecondStop: Boolean): Long {
        // The counter is raised before taking the lock, so calls already queued on the fair lock
        // see estopPending when their turn comes and return without writing.
        pendingEstops.incrementAndGet()
        try {
        linkGate.enter(); lock.lock(); return try {
            val t = now()
            try {
                cancelStep(); cancelCont()
                arbiter.requestStop(MotionSource.EMERGENCY, t)
            } catch (e: Throwable) {
                // The STOP still goes out if the state cleanup fails.
                transport.stopAndBump()
                throw e
            }
            // The STOP goes out here and the stop epoch is bumped, so any write fenced by an older
            // epoch is dropped and cannot restart the wheels.
            val estopAt = transport.stopAndBump()   // push STOP now + bump stop-epoch (a stale queued write can't undo it)
            if (scheduleSecondStop) scheduleSecondStop(estopAt)
            log(MotionSource.EMERGENCY, "emergency", MotionDirection.STOP, 0, MotorFrame.STOP, true, MotionArbiter.Reason.STOPPED_BY_RELEASE.tag, t)
            estopAt
        } finally { lock.unlock(); linkGate.leave() }
        } finally { pendingEstops.decrementAndGet() }
    }

    /** Stop everything, but only if no newer stop than [ownEpoch] has landed. */
    fun stopUnlessNewer(ownEpoch: Long): Boolean = locked {
        val t = now()
        // Returns null when a newer stop has landed; then no second STOP is queued and false is
        // returned.
        val estopAt = transport.stopUnlessNewer(ownEpoch) { cancelStep()
            cancelCont(); arbiter.requestStop(MotionSource.EMERGENCY, t) }
        estopAt?.let { scheduleSecondStop(it); log(MotionSource.EMERGENCY, "unwind_stop", MotionDirection.STOP, 0, MotorFrame.STOP, true, MotionArbiter.Reason.STOPPED_BY_RELEASE.tag, t); true } ?: false
    }

    /** Re-send the stop frame for [epoch] if nothing newer has been written. */
    fun repeatStop(epoch: Long): Boolean = locked { transport.stopAgain(epoch) }

    /** Brake the whole brick, unless a flash is running. */
    fun brake(): Boolean = locked { if (isFlashing) false else transport.brake() }

    fun stopEpoch(): Long = transport.stopEpoch()

    /** Repeat STOP [SECOND_STOP_DELAY_MS] after an emergency stop. Checked under the lock; if
     *  anything owns the arbiter and has written motors since, nothing is sent. */
    private fun scheduleSecondStop(epoch: Long) {
        // Runs under the same lock and link gate as every other entry point.
        sched.postDelayed({ linkGate.enter(); lock.lock(); try { sendSecondStop(epoch) } finally { lock.unlock(); linkGate.leave() } },
            SECOND_STOP_DELAY_MS)
    }

    private fun sendSecondStop(epoch: Long) {
        if (estopPending) return
        // The repeat is skipped only when an owner exists and motors were written since the epoch.
        if (arbiter.owner == null || !transport.motorWrittenSince(epoch)) transport.stopAgain(epoch)
    }

    // ==================================================================
    // External ownership hooks
    // ==================================================================

    fun blockSource(src: MotionSource) { arbiter.blockedSource = src }
    fun unblockSource(src: MotionSource) { if (arbiter.blockedSource == src) arbiter.blockedSource = null }

    // ==================================================================
    // Introspection
    // ==================================================================

    fun boardMode(): String = transport.mode()
    val isBusy: Boolean get() = arbiter.isOwnerActive(now())
    fun busyOwner(): MotionSource? = arbiter.owner

    /** While a flash runs the arbiter refuses every source. */
    @Volatile var isFlashing = false
        set(value) {
            field = value
            // With blockedAll set, the arbiter refuses every source.
            arbiter.blockedAll = value
        }

    // ---- helpers ----

    /** Keepalive loop: re-issue the held CONTINUOUS frame every [KEEPALIVE_MS]
     *  while its owner's lease is active, then re-post. When the lease has
     *  expired, send the timeout STOP. */
    private fun ensureContLoop() {
        if (contLoop != null) return
        val tick = object : Runnable {
            override fun run() {
                linkGate.enter(); lock.lock()
                try {
                // Checked under the lock: a tick that was cancelled or replaced may already have
                // been dequeued, so it exits instead of re-sending.
                if (estopPending || contLoop !== this) return
                val t = now()
                // Frame, owner and epoch are read as one snapshot. sendIfCurrent re-checks frame
                // identity and owner, so a change made after this read is not overwritten.
                val (f, owner, epoch) = Triple(contFrame, contOwner, contEpoch)
                afterKeepaliveRead()
                if (f != null && owner != null && leaseHeldBy(owner, t)) {
                    // Sent only if the frame and owner are still current.
                    transport.sendIfCurrent(f, owner, epoch) {
                        contFrame === f && arbiter.owner === owner
                    }
                    sched.postDelayed(this, KEEPALIVE_MS)
                    return
                }
                // The loop ends when the frame is gone or the lease is no longer held. pollExpired
                // yields a source only on a real expiry, so a plain release sends no timeout STOP.
                contLoop = null
                // Issue the timeout STOP only on a real expiry.
                arbiter.pollExpired(t)?.let {
                    contFrame = null
                    transport.send(MotorFrame.STOP, it, epoch)
                    log(it, "timeout", MotionDirection.STOP, 0, MotorFrame.STOP, true, MotionArbiter.Reason.STOPPED_BY_TIMEOUT.tag, t)
                }
                } finally { lock.unlock(); linkGate.leave() }
            }
        }
        contLoop = tick
        sched.postDelayed(tick, KEEPALIVE_MS)
    }

    /** Whether [owner] still owns the pair with an active lease. */
    private fun leaseHeldBy(owner: MotionSource, t: Long): Boolean =
        arbiter.owner == owner && arbiter.isOwnerActive(t)

    private fun cancelCont() {
        contLoop?.let { sched.cancel(it) }
        contLoop = null; contFrame = null
    }

    private fun cancelStep() {
        // Bumping the epoch invalidates any tick or odometry finish that is already queued, even
        // one the scheduler cannot cancel.
        stepEpoch.incrementAndGet(); stepActive.set(false)
        stepPoll?.let { sched.cancel(it) }; stepPoll = null
        stepSrc = null; stepDone = null; stepPorts = null
    }

    private fun log(
        src: MotionSource, event: String, dir: MotionDirection, speedPct: Int,
        f: MotorFrame?, accepted: Boolean, reason: String, t: Long,
        rawOverride: String? = null,
    ) {
        val owner = arbiter.owner
        log.event(
            source = src.tag,
            event = event,
            intentDir = dir.name,
            speedPct = speedPct,
            left = f?.left ?: 0,
            right = f?.right ?: 0,
            raw = rawOverride ?: f?.raw ?: "—",
            owner = owner?.tag ?: "—",
            ttlMs = maxOf(0L, arbiter.ownerExpiresAt - t),
            accepted = accepted,
            reason = reason,
            boardMode = transport.mode(),
        )
    }

    companion object {
        private const val PROGRAM_RAW_EVENT = "program_raw"
        /** Joystick magnitude below which the stick counts as centred. */
        const val DEADZONE = 0.15
        /** Interval at which the paced loop re-issues the held continuous frame. */
        const val KEEPALIVE_MS = 150L
        /** Delay of the repeat STOP after an emergency stop. */
        private const val SECOND_STOP_DELAY_MS = 50L
        /** A real-brick step that shows no wheel movement within this time is finished. */
        const val NO_MOTION_MS = 2000L
        /** Consecutive still odometry samples before a moving step counts as stopped. */
        const val STILL_HITS = 2
        /** STEP poll interval. */
        const val POLL_MS = 150L
        /** Log reason for a raw line refused for its form. */
        const val REFUSED_FRAME_FORM = "refused_frame_form"
    }
}

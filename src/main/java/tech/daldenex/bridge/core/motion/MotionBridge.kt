package tech.daldenex.bridge.core.motion

import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import tech.daldenex.bridge.core.protocol05.Proto05Codec
import tech.daldenex.bridge.core.protocol05.Proto05Frame

/**
 * Capa fina para los JS bridges sobre [MotionController].
 */
class MotionBridge(private val mc: MotionController) {

    /** Acceso directo al controlador. */
    fun controller(): MotionController = mc

    /**
     * An invalid pair returns false and leaves both ports unchanged.
     */
    fun setPorts(left: Int, right: Int): Boolean = mc.math().setPorts(left, right)

    fun setForwardSign(sign: Int) { mc.math().forwardSign = sign }

    /**
     * MotionMath ignores non-positive values, each field independently, so one bad argument does
     * not block the other.
     */
    fun setGeometry(degPerMm: Double, wheelDegPerRobotDeg: Double) {
        mc.math().degPerMm = degPerMm
        mc.math().wheelDegPerRobotDeg = wheelDegPerRobotDeg
    }

    fun setFactors(drive: Double, turn: Double) {
        mc.math().driveFactor = drive
        mc.math().turnFactor = turn
    }

    /**
     * Routes a board-to-app frame into motion state; only odometry frames are consumed.
     */
    fun onBoardFrame(frame: String) {
        val parsed = Proto05Codec.parse(frame)
        if (parsed is Proto05Frame.Odometry) mc.onOdometry(parsed.positions)
    }

    fun setBalanceTrim(trim: Double) { mc.math().balanceTrim = trim }

    fun setStepEstimates(msPerMm: Double, msPerDeg: Double) {
        mc.msPerMm = msPerMm
        mc.msPerDeg = msPerDeg
    }

    /**
     * `step.*` bloqueante: emite el step y bloquea hasta que termina o hasta el
     * timeout. Llamar fuera del hilo de la UI.
     */
    @JvmOverloads
    fun stepBlocking(
        dir: String,
        amount: Int,
        powerPct: Int,
        timeoutMs: Long,
        src: MotionSource = MotionSource.PROGRAM
    ): String {
        val d = MotionDirection.parse(dir)
        // Unknown direction strings parse as STOP, so they, like non-positive amounts, return done
        // without touching step power or motors.
        if (d == MotionDirection.STOP || amount <= 0) return DONE
        mc.stepPower = powerPct
        val done = java.util.concurrent.CountDownLatch(1)
        // The epoch is read before the step is issued, so any stop landing while it runs counts as
        // newer and the interrupt path will not stop again.
        val token = mc.stopEpoch()
        mc.runStep(d, amount, src) { done.countDown() }
        return awaitStep(done, timeoutMs, token)
    }

    /** `motors.*` bloqueante: mismo esquema que [stepBlocking]. */
    @JvmOverloads
    fun motorsBlocking(
        angle1: Int, angle2: Int, angle3: Int, angle4: Int,
        powerPct: Int,
        timeoutMs: Long,
        src: MotionSource = MotionSource.PROGRAM
    ): String {
        val angles = intArrayOf(angle1, angle2, angle3, angle4)
        // All-zero angles send nothing and return done immediately.
        if (angles.all { it == 0 }) return DONE
        val done = java.util.concurrent.CountDownLatch(1)
        val token = mc.stopEpoch()
        mc.runMotors(angles, powerPct, src) { done.countDown() }
        return awaitStep(done, timeoutMs, token)
    }

    /** `drive.*` tanque continuo. Devuelve false si rechazado. */
    fun drive(dir: String, powerPct: Int): Boolean =
        mc.driveContinuous(MotionSource.PROGRAM, MotionDirection.parse(dir), powerPct)

    /** Writer crudo del programa: cada frame va por su ruta; todos se envían aunque alguno falle. */
    fun programWrite(line: String): Boolean {
        var accepted = true
        for (frame in ProgramFrames.split(line)) {
            val ok = when (ProgramFrames.route(frame)) {
                ProgramFrames.Route.MOTION -> mc.holdRawContinuous(MotionSource.PROGRAM, frame).accepted
                ProgramFrames.Route.STEP -> mc.stepRaw(MotionSource.PROGRAM, frame)
                ProgramFrames.Route.PASSTHROUGH -> mc.writeThrough(MotionSource.PROGRAM, frame)
                // A refused frame is still reported, then counted as a failure for the whole line.
                ProgramFrames.Route.REFUSED -> {
                    mc.refuseRaw(MotionSource.PROGRAM, frame)
                    false
                }
            }
            // ok is computed before the && on purpose. Writing accepted && route(...) would
            // short-circuit and skip the remaining frames after the first failure.
            accepted = accepted && ok
        }
        return accepted
    }

    fun programRenew(): Boolean = mc.renewLease(MotionSource.PROGRAM)

    fun stop(): Boolean = mc.stop(MotionSource.PROGRAM)

    /** Parada de emergencia. */
    fun emergencyStop() = mc.emergencyStop()

    /** Epoch actual de stops; ver [unwindStop]. */
    fun stopEpoch(): Long = mc.stopEpoch()

    fun unwindStop(ownEpoch: Long): Boolean = mc.stopUnlessNewer(ownEpoch)

    val isBusy: Boolean get() = mc.isBusy

    fun mode(): String = mc.boardMode()

    private fun awaitStep(
        done: java.util.concurrent.CountDownLatch,
        timeoutMs: Long,
        ownEpoch: Long
    ): String = try {
        // A timeoutMs of zero or less falls back to 60 s. On timeout this method issues no stop;
        // the step is left as it is.
        if (done.await(if (timeoutMs > 0) timeoutMs else DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) DONE
        else TIMEOUT
    } catch (e: InterruptedException) {
        // Si se interrumpe la espera, para el movimiento salvo que haya un stop más nuevo.
        mc.stopUnlessNewer(ownEpoch)
        // The interrupt flag is restored so callers further up still see the interruption.
        Thread.currentThread().interrupt()
        INTERRUPTED
    }

    companion object {
        const val DONE = "done"
        const val TIMEOUT = "timeout"
        const val INTERRUPTED = "interrupted"
        const val DEFAULT_TIMEOUT_MS = 60_000L

        @JvmStatic
        fun create(
            transport: MotionSink,
            scheduler: MotionScheduler,
            clock: () -> Long,
            log: MotionLog = MotionLog.NONE,
            linkGate: LinkCallbackGate = LinkCallbackGate()
        ): MotionBridge = MotionBridge(
            MotionController(transport, scheduler, clock, log, linkGate)
        )
    }
}

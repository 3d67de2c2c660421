package tech.daldenex.bridge.core.motion

import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.NoOpBridgeLog
import tech.daldenex.bridge.core.programs.HaltSequence

/**
 * Applying a [DriveGateDecision], pure so it is JVM-tested.
 *
 * The order of a preempt:
 * block the program first, so it cannot write power in between;
 * stop the motors, then write the brake frame;
 * request the cancel and arm the grace watchdog;
 * apply the drive, cutting the sound in finally so it is cut even when
 * applying throws.
 */
object DrivePreempt {

    /**
     * An exhaustive `when` over the sealed [DriveGateDecision]: a new variant
     * breaks this method's compilation instead of silently behaving like one of
     * the existing ones.
     */
    @Suppress("LongParameterList") // the decision's whole physical input, not options
    fun apply(
        decision: DriveGateDecision,
        runId: String?,
        ports: DrivePreemptPorts,
        cutSound: () -> Unit = {},
        log: BridgeLog = NoOpBridgeLog,
    ) {
        when (decision) {
            // No side effect on the line for these decisions.
            DriveGateDecision.RefuseBusy, DriveGateDecision.Ignore -> Unit
            DriveGateDecision.PreemptThenApply -> {
                // Throws before any halt step, so a missing runId stops nothing.
                check(runId != null) {
                    "DrivePreempt.apply: PreemptThenApply requires a non-null runId"
                }
                // Each halt step is guarded on its own, so one failed write does not
                // skip the steps after it.
                HaltSequence.guarded("block", log, Unit) { ports.blockProgram() }
                HaltSequence.guarded("motors", log, Unit) { ports.emergencyStop() }
                HaltSequence.guarded("brake", log, Unit) { ports.writeBrakeFrame() }
                // Cancel and watchdog are not guarded: if either throws, the drive is not applied
                // and the sound is not cut.
                ports.requestCancel(runId, "preempted")
                ports.startGraceWatchdog(runId, "preempted")
                try {
                    // An exception from applying still propagates after the finally block.
                    ports.applyDrive()
                } finally {
                    // The sound is cut even when applying the drive throws.
                    HaltSequence.guarded("sound", log, Unit) { cutSound() }
                }
            }
            // No halt steps and no sound cut on a normal apply.
            DriveGateDecision.ApplyNormally -> ports.applyDrive()
        }
    }
}

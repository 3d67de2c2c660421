package tech.daldenex.bridge.core.motion

/**
 * Decides how a drive frame is treated while a program runs, pure so it is JVM-tested.
 *
 * [preemptedRunId] is the run id already preempted by a drive frame: later frames
 * during that run apply normally.
 */
class DriveGate {

    /**
     * Written on preempt and read on each later decide, possibly from other threads.
     */
    @Volatile
    private var preemptedRunId: String? = null

    /**
     * @param activeRunId the running program's id, null when nothing runs.
     * @param callerAdvertisesDrivePreempts the peer's protocolFeatures claim.
     */
    fun decide(
        activeRunId: String?,
        callerAdvertisesDrivePreempts: Boolean,
        left: Int,
        right: Int,
        aux: Map<Int, Int> = emptyMap(),
    ): DriveGateDecision {
        if (activeRunId == null) return DriveGateDecision.ApplyNormally
        // Once this run is preempted, every frame applies, all-zero ones included, so the driver
        // can stop the motors.
        if (activeRunId == preemptedRunId) return DriveGateDecision.ApplyNormally
        // Without the feature claim a frame never stops the program.
        if (!callerAdvertisesDrivePreempts) return DriveGateDecision.RefuseBusy
        if (left != 0 || right != 0) {
            // A nonzero drive frame preempts the program and records its id.
            preemptedRunId = activeRunId
            return DriveGateDecision.PreemptThenApply
        }
        // Zero drive lines: any nonzero aux line still preempts the program.
        if (aux.values.any { it != 0 }) {
            preemptedRunId = activeRunId
            return DriveGateDecision.PreemptThenApply
        }
        // An all-zero frame neither preempts nor records the run id, so the program keeps running.
        return DriveGateDecision.Ignore
    }
}

package tech.daldenex.bridge.core.motion

/**
 * The side effects [DrivePreempt.apply] sequences, passed in as lambdas to keep it pure.
 */
class DrivePreemptPorts(
    val blockProgram: () -> Unit,
    val emergencyStop: () -> Unit,
    val writeBrakeFrame: () -> Unit,
    val requestCancel: (runId: String, reason: String) -> Unit,
    val startGraceWatchdog: (runId: String, reason: String) -> Unit,
    val applyDrive: () -> Unit,
)

package tech.daldenex.bridge.core.motion

sealed class DriveGateDecision {
    /**
     * No program runs, or its run was already preempted.
     */
    object ApplyNormally : DriveGateDecision()
    /**
     * A program runs and the caller did not claim preempts.
     */
    object RefuseBusy : DriveGateDecision()
    /** Stop the running program, then apply the composed motors. */
    object PreemptThenApply : DriveGateDecision()
    /** All lines zero while a program runs: the frame is dropped. */
    object Ignore : DriveGateDecision()
}

package tech.daldenex.bridge.core.motion

/** The outcome of composing a drive frame for the line. */
sealed class DriveFrameResult {
    /** What goes on the line. */
    data class Ok(val frame: MotorFrame) : DriveFrameResult()
    /** The frame must not reach the line; [message] tells the user why. */
    data class Refused(val message: String) : DriveFrameResult()
}

/*
 * Declares a motor output that takes typed frames or raw lines, each tagged with a MotionSource,
 * plus stop helpers. Each epoch-taking overload drops its epoch by default and calls its plain
 * form. An implementation must supply send, sendRaw, mode, sendRawReportingHold and the
 * three-argument sendIfCurrent.
 */
package tech.daldenex.bridge.core.motion

interface MotionSink {
    fun send(frame: MotorFrame, src: MotionSource)

    fun sendRaw(line: String, src: MotionSource)

    fun mode(): String

    /**
     * The default is 0, so a sink without epochs reports the same value before and after a stop.
     */
    fun stopEpoch(): Long = 0L

    fun send(frame: MotorFrame, src: MotionSource, epoch: Long) : Unit = send(frame, src)

    fun sendRaw(line: String, src: MotionSource, epoch: Long) : Unit = sendRaw(line, src)

    /**
     * The epoch is read after STOP is sent, so a sink that advances its epoch on STOP returns the
     * new value.
     */
    fun stopAndBump(): Long {
        send(MotorFrame.STOP, MotionSource.EMERGENCY)
        return stopEpoch()
    }

    /** Sends STOP again; the default always sends and reports true. */
    fun stopAgain(epoch: Long): Boolean {
        send(MotorFrame.STOP, MotionSource.EMERGENCY)
        return true
    }

    /** Runs [beforeStop], sends STOP and returns the current stop epoch. */
    fun stopUnlessNewer(ownEpoch: Long, beforeStop: () -> Unit = {}): Long? {
        beforeStop()
        send(MotorFrame.STOP, MotionSource.EMERGENCY)
        return stopEpoch()
    }

    fun motorWrittenSince(epoch: Long): Boolean = true

    /**
     * The default false means no brake line was written, so MotionTrace logs nothing for it.
     */
    fun brake(): Boolean = false

    fun sendRawReportingHold(line: String, src: MotionSource): Boolean

    fun sendRawReportingHold(line: String, src: MotionSource, epoch: Long): Boolean = sendRawReportingHold(line, src)

    fun sendIfCurrent(frame: MotorFrame, src: MotionSource, current: () -> Boolean)

    fun sendIfCurrent(
        frame: MotorFrame,
        src: MotionSource,
        epoch: Long,
        current: () -> Boolean,
    ) {
        sendIfCurrent(frame, src, current)
    }
}

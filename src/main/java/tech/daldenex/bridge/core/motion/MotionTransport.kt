package tech.daldenex.bridge.core.motion

import tech.daldenex.bridge.core.SerialLink

/**
 * The single motion writer: the one place where motor lines meet the wire,
 * and the only place that decides whether a line goes out. Every write
 * passes through one lock.
 *
 * - field-preservation guard: a movement frame may set some ports and leave
 *   the rest blank (`#M40,40,,;`). We hold unspecified fields from the last
 *   values written. The guard is data-backed by [MotorFields].
 * - stop epochs: every stop bumps the epoch. A motor line stamped with an
 *   older epoch is dropped when it could keep a motor running; a stale stop
 *   still goes out.
 * - no mirror write-back: motor lines fire [onLine] only.
 */
class MotionTransport(
    private val serial: SerialLink?,
    private val virtual: Boolean = false,
    /** Fired synchronously with each accepted `#M`/`#F` line, before the
     *  port write, so virtual runs record too. Exceptions are NOT caught
     *  here. */
    private val onLine: ((String, MotionSource) -> Unit)? = null,
) : MotionSink {

    // Current stop epoch; bumped by every stop, guarded by [writeLock].
    private var currentEpoch: Long = 0L

    /** Lock-free copy of [currentEpoch] for [stopEpoch]. */
    @Volatile private var epochView: Long = 0L

    private val writeLock = Any()

    // Last value written per port 1..4, substituted into blanks.
    private val channels = IntArray(4)

    // Epoch of the last recorded motor line that reached the port (or was
    // accepted in virtual mode); -1 before any. Guarded by [writeLock].
    private var lastMotorEpoch: Long = -1L

    override fun send(frame: MotorFrame, src: MotionSource) {
        // Long.MAX_VALUE is never below the current epoch, so unstamped frames are never stale.
        send(frame, src, Long.MAX_VALUE)
    }

    override fun sendIfCurrent(
        frame: MotorFrame,
        src: MotionSource,
        current: () -> Boolean,
    ) {
        sendIfCurrent(frame, src, Long.MAX_VALUE, current)
    }

    override fun send(frame: MotorFrame, src: MotionSource, epoch: Long) {
        frame.lines.forEach { writeLine(it, src, epoch) }
    }

    override fun sendIfCurrent(
        frame: MotorFrame,
        src: MotionSource,
        epoch: Long,
        current: () -> Boolean,
    ) {
        // The lock is reentrant, so the nested lock taken for each line in send does not deadlock.
        // The check and every line of the frame run as one unit.
        synchronized(writeLock) {
            // The freshness check and the write share one lock, so nothing
            // can slip in between them.
            if (current()) send(frame, src, epoch)
        }
    }

    override fun sendRaw(line: String, src: MotionSource) {
        sendRaw(line, src, Long.MAX_VALUE)
    }

    override fun sendRaw(line: String, src: MotionSource, epoch: Long) {
        writeLine(line, src, epoch)
    }

    override fun sendRawReportingHold(line: String, src: MotionSource): Boolean {
        return sendRawReportingHold(line, src, Long.MAX_VALUE)
    }

    override fun sendRawReportingHold(
        line: String,
        src: MotionSource,
        epoch: Long,
    ): Boolean {
        return writeLine(line, src, epoch).holds
    }

    override fun stopEpoch(): Long = epochView

    /**
     * Bumps the stop epoch and writes a stop under one lock, so no movement
     * line can be accepted between them. Returns the new epoch. Delivery is
     * not awaited.
     */
    override fun stopAndBump(): Long = synchronized(writeLock) {
        // Bump before writing, so the stop carries the new epoch and any line stamped earlier is
        // stale from here on.
        bump()
        // record is false, so a stop never moves lastMotorEpoch and cannot suppress a later
        // stopAgain.
        writeLocked(STOP_LINE, MotionSource.EMERGENCY, currentEpoch, false)
        currentEpoch
    }

    /**
     * Tells whether a motor line of at least [epoch] has been written.
     */
    override fun motorWrittenSince(epoch: Long): Boolean = synchronized(writeLock) {
        lastMotorEpoch >= epoch
    }

    /**
     * Re-sends a stop unless a motor line of at least [epoch] has been
     * written; returns whether the stop reached the port.
     */
    override fun stopAgain(epoch: Long): Boolean = synchronized(writeLock) {
        // Strict comparison: a motor line stamped exactly [epoch] counts as written and cancels
        // the re-stop.
        if (lastMotorEpoch < epoch) {
            writeLocked(
                STOP_LINE,
                MotionSource.EMERGENCY,
                currentEpoch,
                false,
            ).onWire
        } else {
            false
        }
    }

    /**
     * Unless a motor line newer than [ownEpoch] has been written, runs
     * [beforeStop], bumps the epoch and writes a stop, all under one lock.
     * Returns the new epoch, or `null` when a newer line won.
     */
    override fun stopUnlessNewer(
        ownEpoch: Long,
        beforeStop: () -> Unit,
    ): Long? = synchronized(writeLock) {
        // A line stamped with ownEpoch itself is not newer, so the stop still proceeds.
        if (lastMotorEpoch <= ownEpoch) {
            // Runs while holding the lock and before the bump. If it throws, no bump and no stop
            // happen.
            beforeStop()
            bump()
            writeLocked(STOP_LINE, MotionSource.EMERGENCY, currentEpoch, false)
            currentEpoch
        } else {
            null
        }
    }

    /** Writes the brake line; the epoch is not bumped. */
    override fun brake(): Boolean = synchronized(writeLock) {
        // "#X;" is not a motor line, so it is never stale, never fires onLine and never updates
        // lastMotorEpoch.
        writeLocked(BRAKE_LINE, MotionSource.EMERGENCY, Long.MAX_VALUE, false).onWire
    }

    /**
     * Virtual wins even when a connected link is present.
     */
    override fun mode(): String = when {
        virtual -> "virtual"
        serial?.isConnected == true -> "real"
        else -> "noport"
    }

    private fun bump() {
        currentEpoch++
        epochView = currentEpoch
    }

    private fun writeLine(
        raw: String,
        src: MotionSource,
        lineEpoch: Long,
    ): Outcome = synchronized(writeLock) {
        writeLocked(raw, src, lineEpoch, true)
    }

    private fun writeLocked(
        raw: String,
        src: MotionSource,
        lineEpoch: Long,
        record: Boolean,
    ): Outcome {
        // STOP_LINE also starts with "#M", so stops fire onLine too. Lines of any other kind are
        // never stale.
        val isMotor = raw.startsWith("#M") || raw.startsWith("#F")
        // Filling must come before the staleness test, because holds depends on remembered values.
        // With memory all zero, a stale "#M,,,;" fills to "#M0,0,0,0;", does not hold, and goes
        // out.
        val filled = fillEmptyFields(raw)
        val stale = isMotor && lineEpoch < currentEpoch
        // A stale line that could keep a motor running is dropped. A stale
        // stop is allowed: stops are idempotent.
        if (stale && filled.holds) {
            return Outcome(
                onWire = false,
                holds = false,
            )
        }
        // Channel memory follows every accepted line, even one the port then fails to take.
        filled.commit()
        val hardwareLine = filled.line

        if (isMotor) {
            // Fired once per accepted motor line, before the virtual/real
            // branch, synchronously.
            onLine?.invoke(hardwareLine, src)
        }

        val onWire = putOnWire(hardwareLine)
        // A stale line never counts as the latest motor write.
        val counts = !stale && (onWire || virtual)
        if (record && isMotor && counts) {
            // Unstamped lines are recorded at the current epoch. For example, at epoch 3 an
            // unstamped line sets lastMotorEpoch to 3.
            lastMotorEpoch = if (lineEpoch == Long.MAX_VALUE) currentEpoch else lineEpoch
        }

        return Outcome(
            onWire = onWire,
            holds = filled.holds,
        )
    }

    private fun putOnWire(line: String): Boolean {
        if (virtual) return false
        val link = serial ?: return false
        if (!link.isConnected) return false
        // Each line is newline-terminated ASCII.
        val data = (line + "\n").toByteArray(Charsets.US_ASCII)
        // A short write counts as not on the wire.
        return link.write(data) == data.size
    }

    /**
     * Fill a regular `#M` line's blank channels from the last values written
     * for each port. `#F` lines pass through unchanged and reset their
     * port's remembered value once accepted. Unparseable input passes
     * through untouched.
     */
    private fun fillEmptyFields(line: String): FilledLine {
        if (line.startsWith("#F")) {
            // "#F2,50,90;" yields port 2. A port outside 1..4 or an unparseable one yields null,
            // and no memory is reset.
            val port = line.substring(2).substringBefore(',')
                .toIntOrNull()
                ?.takeIf { it in 1..4 }
            // A `#F` line always holds, so a stale one is always dropped.
            return FilledLine(
                line = line,
                holds = true,
                update = {
                    if (port != null) channels[port - 1] = 0
                },
            )
        }
        // Lines that are not `#M` (such as "#X;") and malformed `#M` lines also land here and
        // count as holding.
        val parsed = MotorFields.parse(line) ?: return FilledLine(line, true) {}

        // With memory [30,30,0,0], "#M40,,,;" becomes [40,30,0,0] and is sent as "#M40,30,0,0;".
        val filled = IntArray(4) { p -> parsed[p] ?: channels[p] }
        val fields = "#M" + filled.joinToString(",") + ";"
        // The line holds when any filled field is non-zero.
        return FilledLine(fields, filled.any { it != 0 }) {
            filled.copyInto(channels)
        }
    }

    private companion object {
        const val STOP_LINE = "#M0,0,0,0;"
        const val BRAKE_LINE = "#X;"
    }

    /** Whether a line reached the port, and whether it holds. */
    private class Outcome(
        val onWire: Boolean,
        val holds: Boolean,
    )

    /**
     * A transformed hardware line, committed only after the transport has
     * accepted it. [holds] is true when the line may keep a motor running.
     */
    private class FilledLine(
        val line: String,
        val holds: Boolean,
        private val update: () -> Unit,
    ) {
        /** Publish channel memory only once the line is accepted, so a
         *  dropped line cannot change the remembered fields. */
        fun commit() = update.invoke()
    }
}

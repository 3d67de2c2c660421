package tech.daldenex.bridge.core.programs

/**
 * The single run slot: at most one run holds it, and a firmware flash keeps it shut. Every
 * read and change is made under this object's monitor, which the extensions below share.
 */
class RunSlot<T : Any> {
    /** Set by [tryReserveFlash] while a firmware flash owns the board. */
    internal var flashing: Boolean = false

    private var state: RunSlotState<T> = RunSlotState.Free
    private var lastSeq = 0L
    private var abandonedSeq = 0L

    @Synchronized fun state(): RunSlotState<T> = state

    /** The run that holds the slot, or null. */
    @Synchronized fun active(): T? = (state as? RunSlotState.Running<T>)?.run

    /**
     * Admits the run that [build] makes for the next seq, unless a flash, a running run or an
     * abandoned one holds the slot.
     */
    @Synchronized fun admit(build: (Long) -> T): RunAdmission = if (flashing) RunAdmission.Flashing else when (val s = state) {
        is RunSlotState.Running -> RunAdmission.Busy
        is RunSlotState.Abandoned -> RunAdmission.Abandoned(s.runId)
        RunSlotState.Free -> {
            val seq = ++lastSeq
            state = RunSlotState.Running(build(seq), seq)
            RunAdmission.Admitted(seq)
        }
    }

    /** Frees the slot if the run admitted as [seq] still holds it, running or abandoned. */
    @Synchronized fun release(seq: Long): Boolean {
        val s = state
        val holds = (s is RunSlotState.Running && s.seq == seq) || (s is RunSlotState.Abandoned && abandonedSeq == seq)
        if (holds) state = RunSlotState.Free
        return holds
    }

    /** The run admitted as [seq] would not stop: the slot remembers [runId] until its thread ends. */
    @Synchronized fun abandon(seq: Long, runId: String): Boolean {
        val s = state
        if (s !is RunSlotState.Running || s.seq != seq) return false
        state = RunSlotState.Abandoned(runId)
        abandonedSeq = seq
        return true
    }
}

/**
 * The abandoned run a `run.stop` must quiesce: present exactly while the slot is in the
 * [RunSlotState.Abandoned] state. Null in every other state.
 */
fun <T : Any> RunSlot<T>.abandonedRunId(): String? = (state() as? RunSlotState.Abandoned)?.runId

/**
 * Finishes a ticket [admitted] for a caller that has already [admit]ted it. [gate] is evaluated
 * outside any lock; when it returns true the ticket is released and [RunAdmission.InstallPending]
 * is reported, otherwise (false or a thrown exception) [admitted] is returned unchanged.
 * [underLock] lets the caller wrap that release in its own lock; by default it is a plain call.
 */
fun <T : Any> RunSlot<T>.gateAdmission(
    admitted: RunAdmission.Admitted,
    gate: () -> Boolean,
    underLock: (() -> Unit) -> Unit = { it() },
): RunAdmission {
    // An exception from gate counts as false, so a failing gate leaves the ticket admitted rather
    // than released.
    val cancelled = runCatching { gate() }.getOrDefault(false)
    if (!cancelled) {
        return admitted
    }
    // Releases by this admission's seq, so only this ticket is freed.
    underLock { release(admitted.seq) }
    return RunAdmission.InstallPending
}

/**
 * Runs [build] and admits the run it describes into this slot, then finishes the decision via
 * [gateAdmission]. Any admission other than [RunAdmission.Admitted] is returned as is.
 */
fun <T : Any> RunSlot<T>.admitGated(
    build: (seq: Long) -> T,
    gate: () -> Boolean,
): RunAdmission {
    val admission = admit(build)
    // The gate runs only for an admitted ticket; other outcomes skip it.
    if (admission !is RunAdmission.Admitted) return admission
    return gateAdmission(admission, gate)
}

/**
 * Whether a flash is currently in progress, read without taking a new reservation. Reads the same
 * slot-guarded flag as [tryReserveFlash]; never touches the run.
 */
fun <T : Any> RunSlot<T>.isFlashing(): Boolean = synchronized(this) { flashing }

/**
 * Reserves the single firmware-flash slot. Refuses while a flash is already reserved, or while a
 * run is active or abandoned, [replacePending] is set, or [motionBusy] is set. The rejections
 * return before the flag is set; on [FlashReservation.Reserved] the caller must [releaseFlash]
 * afterwards.
 */
fun <T : Any> RunSlot<T>.tryReserveFlash(
    motionBusy: Boolean = false,
    replacePending: Boolean = false,
): FlashReservation = synchronized(this) {
    when {
        // Checked first, so a second reservation reports AlreadyFlashing even while a run is
        // active.
        flashing -> FlashReservation.AlreadyFlashing
        // An abandoned run blocks flashing just as an active one does.
        abandonedRunId() != null || active() != null || replacePending || motionBusy ->
            FlashReservation.Busy(
                "программа или моторы работают",
            )
        else -> {
            // Set under the same monitor as the checks, so two concurrent callers cannot both
            // reserve.
            flashing = true
            FlashReservation.Reserved
        }
    }
}

/**
 * Lifts the [tryReserveFlash] reservation. No guard check of its own: the flag is simply cleared.
 */
fun <T : Any> RunSlot<T>.releaseFlash() = synchronized(this) { flashing = false }

package tech.daldenex.bridge.core.programs

/**
 * The occupancy of a [RunSlot]: exactly one of [Free], [Running] or [Abandoned].
 */
sealed interface RunSlotState<out T> {
    /** Nothing holds the slot and nothing is abandoned. */
    data object Free : RunSlotState<Nothing>

    /**
     * A live run holds the slot. [seq] names this admission so its eventual [RunSlot.release] can
     * be matched against it.
     */
    data class Running<T : Any>(val run: T, val seq: Long) : RunSlotState<T>

    /**
     * The slot holds no running run, but [runId] is remembered as abandoned.
     */
    data class Abandoned(val runId: String) : RunSlotState<Nothing>
}

package tech.daldenex.bridge.core.programs

/**
 * Cut epochs for client-stoppable sound playback.
 *
 * A caller snapshots the epoch with [mark] and treats a bumped epoch as "cut" via [cutSince].
 * The epoch is read and written under one monitor so a cut can never be lost between a snapshot
 * and its interruption check.
 */
class SoundCuts {
    /**
     * Only ever incremented, so a mark taken before any cut stays different from all later values.
     */
    private var cuts = 0L

    @Synchronized
    fun mark(): Long = cuts

    @Synchronized
    fun cut() {
        cuts++
    }

    @Synchronized
    fun cutSince(mark: Long): Boolean = cuts != mark

    companion object {
        /** Sound kind for a clip that can be cut. */
        const val SOUND_CUT = "cut"
    }
}

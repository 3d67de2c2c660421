package tech.daldenex.bridge.core.sense

/**
 * The pure generation gate that stops a delayed reset from wiping a subsequent
 * run's state. Each [next] tags a new recording; the reset for an event runs only
 * when its tag is still the LATEST ([OnFinalize.REPORT_OFF_AND_CLEAR]). A later
 * recording supersedes an earlier reset — its `onFinalize` sees a stale tag and
 * gets [OnFinalize.IGNORE].
 *
 * The `synchronized`s keep [next] and [onFinalize] coherent across threads.
 */
class RecordingGeneration {

    /** What [onFinalize] decided for a reported video false edge. */
    enum class OnFinalize {

        /** A stale report (superseded by a later recording) — do NOT report off or clear. */
        IGNORE,

        /** The latest recording's end — report off, then clear. */
        REPORT_OFF_AND_CLEAR,
    }

    /**
     * Starts at 0, so the first id handed out by next is 1.
     */
    private var generation = 0L

    /** Tags and returns the id of a newly-started recording. */
    @Synchronized
    fun next(): Long {
        // The increment is a read-modify-write. @Synchronized keeps two concurrent starts from
        // receiving the same id.
        generation += 1
        return generation
    }

    /**
     * The reset decision for a clip END that was started under [eventGen]. Only the
     * LATEST recording's reset runs; an older/superseded one is ignored.
     */
    @Synchronized
    fun onFinalize(eventGen: Long): OnFinalize =
        if (eventGen == generation) OnFinalize.REPORT_OFF_AND_CLEAR else OnFinalize.IGNORE
}

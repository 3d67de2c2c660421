package tech.daldenex.bridge.core.programs

/**
 * Resolves the run a "stop" command cancels. The active (in-flight) run wins; only when nothing
 * is in flight does it fall back to the requested id.
 */
object StopTarget {
    /**
     * Requested is ignored whenever a run is active, even if the ids differ.
     */
    fun resolve(requested: String, activeRunId: String?): String = activeRunId ?: requested
}

package tech.daldenex.bridge.core.motion

/**
 * The distinct answers to an ODO request.
 */
sealed interface OdoAnswer {
    /** No fresh values. */
    object Stale : OdoAnswer
    /** ODO values that were read. */
    data class Fresh(val values: List<Int>?) : OdoAnswer
}

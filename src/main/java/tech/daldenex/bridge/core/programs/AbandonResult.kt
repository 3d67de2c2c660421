/*
 * Result of AbandonedRunLatch.abandon: either the run was marked, or its thread had already ended.
 */
package tech.daldenex.bridge.core.programs

sealed interface AbandonResult {
    data object Marked : AbandonResult
    /**
     * Returned when this or a later generation has already ended, so nothing is marked.
     */
    data object ThreadAlreadyEnded : AbandonResult
}

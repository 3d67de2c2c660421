/*
 * Immutable record of a pult, keyed by pultId, with a name and last-seen time.
 */
package tech.daldenex.bridge.core

data class TrustedPult(
    val pultId: String,
    val name: String,
    val lastSeenMs: Long,
)

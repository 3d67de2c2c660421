package tech.daldenex.bridge.core.voice

/**
 * A recognized word with its confidence and, when known, its start and end time in seconds
 * (NaN when not available).
 */
data class HeardWord(
    val word: String,
    val conf: Double,
    val startS: Double = Double.NaN,
    val endS: Double = Double.NaN,
)

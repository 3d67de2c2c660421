/*
 * Frame-rate statistics: measured rate, inter-frame gaps and lost or dropped counts.
 */
package tech.daldenex.bridge.core

data class RateReport(
    val measuredHz: Double,
    val frameCount: Int,
    val minGapMs: Long,
    val meanGapMs: Double,
    val maxGapMs: Long,
    val lostFrames: Long,
    val droppedTelemetryFrames: Long,
)

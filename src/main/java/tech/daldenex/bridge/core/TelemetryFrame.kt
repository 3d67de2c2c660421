/*
 * Holds one telemetry sample as plain values; data-class equality compares the two IntArray fields
 * by reference.
 */
package tech.daldenex.bridge.core

data class TelemetryFrame(
    val tMs: Long,
    val seqV: Int,
    val d: IntArray,
    val s: IntArray,
    val flags: Long,
    val gflags: Long,
    val batMv: Int,
)

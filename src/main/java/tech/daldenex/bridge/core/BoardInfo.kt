package tech.daldenex.bridge.core

/**
 * Board identity as reported by the board: protocol version, firmware, hardware and serial.
 */
data class BoardInfo(
    val proto: Long,
    val fw: String,
    val hw: String,
    val serial: String,
)

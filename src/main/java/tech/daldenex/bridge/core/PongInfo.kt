/*
 * An immutable value with an integer protocol version plus firmware, hardware revision and serial
 * strings.
 */
package tech.daldenex.bridge.core

data class PongInfo(val protoVer: Int, val fwVer: String, val hwRev: String, val serial: String)

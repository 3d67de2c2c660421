package tech.daldenex.bridge.core

import tech.daldenex.bridge.core.motion.OdoEpochSerialLink

/**
 * Writes the `#GD;` status poll to [target]. Returns true only if every byte was written;
 * a failed write is logged and reported as false.
 */
internal fun writePoll(target: OdoEpochSerialLink, log: BridgeLog): Boolean {
    val bytes = "#GD;\n".toByteArray(Charsets.US_ASCII)
    val result = runCatching { target.write(bytes) }
    result.exceptionOrNull()?.let { failure ->
        log.warn("RunStatusHold: #GD; write failed: ${failure.message}")
    }
    // A thrown write counts as zero bytes written, so any exception or short write returns false.
    return (result.getOrNull() ?: 0) == bytes.size
}

package tech.daldenex.bridge.core.lan

import java.math.BigInteger

/**
 * True only for 0 <= value < prime. A negative value fails the signum check.
 */
internal fun isBelow(value: BigInteger, prime: BigInteger): Boolean =
    value.signum() >= 0 && value < prime

/** Big-endian magnitude without leading zero bytes, left-padded to 32 bytes. */
internal fun BigInteger.fixedWidth(): ByteArray = toByteArray()
    .dropWhile { it == 0.toByte() }
    .toByteArray()
    .let { leftPad(it, 32) }

internal fun leftPad(bytes: ByteArray, width: Int): ByteArray {
    // Throws if the value is wider than width. For example, 31 bytes padded to 32 get one leading
    // zero.
    require(bytes.size <= width) { "value wider than $width bytes" }
    return ByteArray(width - bytes.size) + bytes
}

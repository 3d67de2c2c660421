/*
 * Provides the key exchange and key derivation used for LAN pairing. generateKeyPair makes a P-256
 * keypair whose public half travels as SEC1 bytes. ecdh checks the peer's bytes with decodePoint
 * before agreeing on a 32-byte secret, which hkdfSha256 and hmac then expand and authenticate.
 * encodePoint pads each coordinate through fixedWidth, and the lazily built curve parameters are
 * shared by decoding, the on-curve check and private key rebuilding.
 */
package tech.daldenex.bridge.core.lan

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.security.spec.InvalidKeySpecException

import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * ECDH secp256r1 + HKDF-SHA256 + HMAC-SHA256, all from the JDK Mac/KeyAgreement APIs,
 * with no third-party crypto dependency.
 */
object LanCrypto {

    const val PUBLIC_KEY_BYTES = 65
    const val COORDINATE_BYTES = 32
    const val NONCE_BYTES = 16
    const val MAC_BYTES = 32

    private const val SEC1_UNCOMPRESSED_PREFIX: Byte = 0x04
    private const val CURVE_NAME = "secp256r1"

    /**
     * Built once on first use and reused by privateKeyFromScalar, isOnCurve and ecdh, so every key
     * and point is checked against the same secp256r1 parameters.
     */
    private val curve by lazy {
        AlgorithmParameters.getInstance("EC").run {
            init(ECGenParameterSpec(CURVE_NAME))
            getParameterSpec(ECParameterSpec::class.java)
        }
    }

    fun randomBytes(count: Int, random: SecureRandom): ByteArray =
        ByteArray(count).also(random::nextBytes)

    /** Generates a secp256r1 keypair; the public half is encoded as SEC1 uncompressed. */
    fun generateKeyPair(random: SecureRandom = SecureRandom()): LanKeyPair {
        val pair = KeyPairGenerator.getInstance("EC").run {
            initialize(ECGenParameterSpec(CURVE_NAME), random)
            generateKeyPair()
        }
        val public = pair.public as ECPublicKey
        return LanKeyPair(pair.private, encodePoint(public.w))
    }

    /** Rebuild a private key from its raw scalar. */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    internal fun privateKeyFromScalar(scalar: BigInteger): PrivateKey =
        KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(scalar, curve))

    /**
     * Always yields 65 bytes: the prefix byte, then X and Y each padded to 32 bytes, which is the
     * exact layout decodePoint accepts.
     */
    fun encodePoint(point: ECPoint): ByteArray =
        byteArrayOf(SEC1_UNCOMPRESSED_PREFIX) +
            point.affineX.fixedWidth() + point.affineY.fixedWidth()

    /**
     * Parse SEC1 uncompressed and verify the point is on the curve. A point off the curve is
     * how small-subgroup and invalid-curve attacks deliver their hostile "public keys".
     * The cofactor is 1 for P-256, so on-curve is the full requirement.
     */
    fun decodePoint(encoded: ByteArray): ECPoint? {
        // A wrong length or prefix is rejected before any parsing, so the two copyOfRange calls
        // below always see exactly 32 bytes per coordinate.
        if (encoded.size != PUBLIC_KEY_BYTES || encoded[0] != SEC1_UNCOMPRESSED_PREFIX) return null
        val x = BigInteger(1, encoded.copyOfRange(1, 1 + COORDINATE_BYTES))
        val y = BigInteger(1, encoded.copyOfRange(1 + COORDINATE_BYTES, encoded.size))
        val point = ECPoint(x, y)
        return point.takeIf { isOnCurve(it) }
    }

    private fun isOnCurve(point: ECPoint): Boolean {
        val p = (curve.curve.field as ECFieldFp).p
        val x = point.affineX
        val y = point.affineY
        // Coordinates parsed from 32 bytes can still reach or exceed p; only values below p are
        // accepted, so each point has a single encoding.
        if (!isBelow(x, p)) return false
        if (!isBelow(y, p)) return false
        // Checks y² ≡ x³ + a·x + b (mod p) with the curve's own a and b.
        val left = y.multiply(y).mod(p)
        val right = x.multiply(x).multiply(x)
            .add(curve.curve.a.multiply(x)).add(curve.curve.b).mod(p)
        return left == right
    }

    /**
     * ECDH shared secret, left-padded to 32 bytes. Null when the peer key is not a
     * valid point on the curve.
     */
    fun ecdh(privateKey: PrivateKey, peerSec1: ByteArray): ByteArray? {
        val peer = decodePoint(peerSec1) ?: return null
        val publicKey = KeyFactory.getInstance("EC")
            .generatePublic(ECPublicKeySpec(peer, curve))
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(privateKey)
        // For two-party ECDH the last phase produces no intermediate key, so a non-null result
        // means an unexpected key agreement flow and fails loudly.
        check(agreement.doPhase(publicKey, true) == null) { "ECDH last phase returned a key" }
        val shared = agreement.generateSecret()
        // The raw secret may come back shorter than 32 bytes when it has leading zeros; padding
        // keeps the length fixed for HKDF.
        return leftPad(shared, COORDINATE_BYTES)
    }

    fun hmac(key: ByteArray, message: ByteArray): ByteArray {
        val mac = Mac.getInstance(HMAC_ALGORITHM)
        // SecretKeySpec throws on an empty key, so an empty key becomes 32 zero bytes instead.
        mac.init(SecretKeySpec(if (key.isEmpty()) ByteArray(MAC_BYTES) else key, HMAC_ALGORITHM))
        return mac.doFinal(message)
    }

    /** RFC 5869 HKDF-SHA256. */
    fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        // The output is at most 255 blocks of 32 bytes, that is 8160 bytes, since the counter is a
        // single byte.
        require(length in 1..HKDF_MAX_BLOCKS * MAC_BYTES) { "HKDF length out of range: $length" }
        val prk = hmac(if (salt.isEmpty()) ByteArray(MAC_BYTES) else salt, ikm)
        val output = ByteArray(length)
        var block = ByteArray(0)
        var written = 0
        var counter = 1
        while (written < length) {
            // Each block is HMAC(prk, previous block + info + counter); the first call uses an
            // empty previous block, so a 40-byte request takes the full block 1 and 8 bytes of
            // block 2.
            block = hmac(prk, block + info + byteArrayOf(counter.toByte()))
            val take = minOf(block.size, length - written)
            block.copyInto(output, written, 0, take)
            written += take
            counter++
        }
        return output
    }

    /**
     * Arrays of different lengths return false at once; equal lengths are compared by
     * MessageDigest.isEqual.
     */
    fun constantTimeEquals(left: ByteArray, right: ByteArray): Boolean =
        left.size == right.size && MessageDigest.isEqual(left, right)

    private const val HMAC_ALGORITHM = "HmacSHA256"
    private const val HKDF_MAX_BLOCKS = 255
}

/**
 * The signum test also turns away negative values, which the BigInteger(1, …) parsing above never
 * produces.
 */
internal fun isBelow(value: BigInteger, prime: BigInteger): Boolean =
    value.signum() >= 0 && value < prime

/** Big-endian magnitude without leading zero bytes, left-padded to 32 bytes. */
internal fun BigInteger.fixedWidth(): ByteArray = toByteArray()
    .dropWhile { it == 0.toByte() }
    .toByteArray()
    .let { leftPad(it, LanCrypto.COORDINATE_BYTES) }

/**
 * A value wider than the width throws instead of being cut; e.g. 31 bytes at width 32 gain one
 * leading zero byte.
 */
internal fun leftPad(bytes: ByteArray, width: Int): ByteArray {
    require(bytes.size <= width) { "value wider than $width bytes" }
    return ByteArray(width - bytes.size) + bytes
}

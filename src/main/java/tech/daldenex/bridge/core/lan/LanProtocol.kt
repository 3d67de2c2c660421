package tech.daldenex.bridge.core.lan

import java.util.Locale
import kotlin.streams.asSequence

/**
 * Pure functions the two sides must agree on byte-for-byte: the transcript
 * encoding, the pairing-code space, and the wire vocabulary. No state, no
 * platform calls. HMAC and HKDF below it do the cryptography.
 */
object LanProtocol {
    /**
     * CODE_SPACE equals 10^CODE_DIGITS, so codes 0..999999 all fit in six digits after formatCode
     * pads them.
     */
    const val CODE_DIGITS = 6
    const val CODE_SPACE = 1_000_000

    /** Longest name kept by [sanitizeName], in code points. */
    const val NAME_MAX_CHARS = 32

    const val ROLE_ROBOT = "robot"
    const val ROLE_LAPTOP = "laptop"

    /** Lowercase canonical UUID only. */
    private val UUID_PATTERN =
        Regex("""^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$""")

    /**
     * Uppercase is rejected. Ids are compared as exact UTF-8 bytes in every transcript.
     */
    fun isLowercaseUuid(text: String): Boolean = UUID_PATTERN.matches(text)

    private const val LENGTH_PREFIX_BYTES = 2
    private const val BITS_PER_BYTE = 8
    private const val BYTE_MASK = 0xFF
    /**
     * The largest value a two-byte length prefix can hold.
     */
    private const val MAX_FIELD_BYTES = 0xFFFF

    /** length:2 bytes || field, in order. HKDF info and the proof transcript. */
    fun transcript(vararg fields: ByteArray): ByteArray =
        fields.fold(byteArrayOf()) { acc, field ->
            require(field.size <= MAX_FIELD_BYTES) { "field too long: ${field.size}" }
            // Big-endian length. For example, a 300-byte field gets the prefix 0x01 0x2C.
            val length = ByteArray(LENGTH_PREFIX_BYTES) { index ->
                (field.size shr (BITS_PER_BYTE * (LENGTH_PREFIX_BYTES - 1 - index)) and BYTE_MASK).toByte()
            }
            // The length prefixes keep field boundaries distinct, so ("ab","c") and ("a","bc")
            // encode differently.
            acc + length + field
        }

    private fun String.utf8(): ByteArray = toByteArray(Charsets.UTF_8)

    const val AUTH_LABEL = "daldenex-lan-auth-v1"
    const val PAIR_LABEL = "daldenex-lan-pair-v1"

    /** Bind order: robot then laptop. Both sides must agree. */
    class Ids(val robotId: String, val laptopId: String)

    /**
     * The role is inside the transcript, so the robot's proof never verifies as the laptop's under
     * the same key and nonces.
     */
    fun authProof(pairKey: ByteArray, role: String, ids: Ids, nonceLaptop: ByteArray, nonceRobot: ByteArray): ByteArray =
        LanCrypto.hmac(
            pairKey,
            transcript(
                AUTH_LABEL.utf8(),
                role.utf8(),
                ids.robotId.utf8(),
                ids.laptopId.utf8(),
                nonceLaptop,
                nonceRobot,
            ),
        )

    /** HKDF info binding the label, both ids and both public keys. */
    fun pairInfo(ids: Ids, phonePub: ByteArray, laptopPub: ByteArray): ByteArray =
        transcript(PAIR_LABEL.utf8(), ids.robotId.utf8(), ids.laptopId.utf8(), phonePub, laptopPub)

    class PairKeys(val confirmLaptop: ByteArray, val confirmRobot: ByteArray, val pair: ByteArray)

    private const val OKM_BYTES = 96
    private const val KEY_BYTES = 32

    fun derivePairKeys(sharedSecret: ByteArray, code: String, ids: Ids, phonePub: ByteArray, laptopPub: ByteArray): PairKeys {
        // The code is the HKDF salt, so a wrong code yields unrelated keys.
        val okm = LanCrypto.hkdfSha256(sharedSecret, code.utf8(), pairInfo(ids, phonePub, laptopPub), OKM_BYTES)
        // The slice order is fixed by the protocol: confirmLaptop is bytes 0-31, confirmRobot
        // 32-63, pair 64-95.
        return PairKeys(
            okm.copyOfRange(0, KEY_BYTES),
            okm.copyOfRange(KEY_BYTES, 2 * KEY_BYTES),
            okm.copyOfRange(2 * KEY_BYTES, 3 * KEY_BYTES),
        )
    }

    /**
     * There are no nonces here. The tag depends only on the key, role and both ids.
     */
    fun confirm(confirmKey: ByteArray, role: String, ids: Ids): ByteArray =
        LanCrypto.hmac(confirmKey, transcript(role.utf8(), ids.robotId.utf8(), ids.laptopId.utf8()))

    /** No Control (Cc) or Format (Cf, bidi included) code points. */
    fun sanitizeName(raw: String): String {
        // Filtering happens before take, so the cap counts kept code points. Thirty-two of them
        // can be more than 32 UTF-16 chars.
        val kept = raw.codePoints().asSequence()
            .filterNot { Character.getType(it) == Character.CONTROL.toInt() }
            .filterNot { Character.getType(it) == Character.FORMAT.toInt() }
            .take(NAME_MAX_CHARS)
            .toList()
        // The string is rebuilt from code points so surrogate pairs stay intact.
        return String(kept.toIntArray(), 0, kept.size)
    }

    /** Name plus the last characters of the laptop id, e.g. "Office laptop ·0ac3". */
    private const val ID_SUFFIX_CHARS = 4

    fun displayLabel(name: String, laptopId: String): String = "$name ·${laptopId.takeLast(ID_SUFFIX_CHARS)}"

    /**
     * Locale.ROOT keeps ASCII digits under any default locale. For example, 4217 becomes "004217".
     */
    fun formatCode(value: Int): String = "%06d".format(Locale.ROOT, value)
}

package tech.daldenex.bridge.core.lan

import java.util.Base64

/** base64url and hex with the strict form the protocol requires. */
object LanEncoding {
    fun base64Url(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /**
     * Decode base64url, but only the canonical unpadded form of it. Anything
     * that does not re-encode to the same text, including malformed input,
     * yields null.
     */
    fun decodeBase64Url(text: String): ByteArray? =
        try {
            val bytes = Base64.getUrlDecoder().decode(text)
            text.takeIf { base64Url(bytes) == it } // round trip rejects non-canonical spellings
                ?.let { bytes }
        } catch (_: IllegalArgumentException) {
            // Illegal characters or an impossible length throw here and give null, the same result
            // as non-canonical text.
            null
        }

    /**
     * Formatter treats a negative byte as unsigned, so -1 becomes "ff". The output is always two
     * lowercase digits per byte.
     */
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}

/*
 * Backs LanRandom with a single SecureRandom instance.
 */
package tech.daldenex.bridge.core.lan

import java.security.SecureRandom

class SecureLanRandom(private val random: SecureRandom = SecureRandom()) : LanRandom {
    override fun bytes(count: Int): ByteArray = LanCrypto.randomBytes(count, random)
    /**
     * Uniform in 0 until CODE_SPACE, so zero can occur.
     */
    override fun code(): Int = random.nextInt(LanProtocol.CODE_SPACE)
}

package tech.daldenex.bridge.core.lan

/** Source of pairing codes and random bytes. */
interface LanRandom {
    /**
     * Injected through LanEnvironment so tests can fix codes and bytes.
     */
    fun code(): Int

    fun bytes(count: Int): ByteArray
}

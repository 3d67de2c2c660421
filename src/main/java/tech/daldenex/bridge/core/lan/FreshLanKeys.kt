package tech.daldenex.bridge.core.lan

/** Key source that generates a fresh keypair on every call. */
object FreshLanKeys : LanKeySource {
    /**
     * Nothing is cached here, so every call yields a separately generated pair.
     */
    override fun generate(): LanKeyPair = LanCrypto.generateKeyPair()
}

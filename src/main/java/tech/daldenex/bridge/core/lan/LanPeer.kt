package tech.daldenex.bridge.core.lan

/** Callbacks from the LAN pairing engine. */
interface LanPeer {
    /**
     * Unlike onPairCodeShown, this carries no key, lifetime or attempt count.
     */
    fun onPairWait()

    /** A pairing code is to be shown for [phonePub], valid for [ttlSeconds] and [attempts] tries. */
    fun onPairCodeShown(phonePub: ByteArray, ttlSeconds: Int, attempts: Int)

    /** The pairing window closed; hide the code. */
    fun onPairingEnded(reason: String)

    /** A laptop challenged but never followed up in time. */
    fun onChallengeTimeout()
}

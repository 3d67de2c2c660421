package tech.daldenex.bridge.core.lan

/** Machine-readable reasons. [LanProtocol] displayLabel is what a person sees. */
object LanReason {
    /**
     * These strings are compared exactly, so changing a value changes the wire text.
     */
    const val BAD_PROOF = "bad_proof"
    const val BAD_CODE = "bad_code"
    const val DENIED = "denied"
    const val COOLDOWN = "cooldown"
    const val EXPIRED = "expired"
    const val NO_SECURE_STORE = "no_secure_store"
    const val UNKNOWN = "unknown"

    const val UPDATE = "update"
}

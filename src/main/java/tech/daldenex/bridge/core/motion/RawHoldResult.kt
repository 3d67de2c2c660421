package tech.daldenex.bridge.core.motion

/**
 * Outcome of a raw hold request; everything but [REFUSED] counts as accepted.
 */
enum class RawHoldResult {
    REFUSED,

    HELD,

    RELEASED;

    /**
     * HELD and RELEASED both count as accepted.
     */
    val accepted: Boolean
        get() = this != REFUSED
}

package tech.daldenex.bridge.core.lan

/**
 * Where the phone's pairing card goes: the card is shown either as a tap request or
 * with its code, and is closed by its card id.
 */
interface LanCardPort {
    /**
     * Both show calls receive the full view, while close receives only the card id.
     */
    fun showCode(card: LanCardView)

    fun showTapRequest(card: LanCardView)

    fun close(cardId: Long)
}

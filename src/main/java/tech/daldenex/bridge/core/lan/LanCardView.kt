package tech.daldenex.bridge.core.lan

/** @param code the code shown on the card, if any.
 *  @param remainingMs time left on this card (drives the rendered countdown). */
data class LanCardView(
    val cardId: Long,
    val label: String,
    val stage: LanCardStage,
    val code: String?,
    val remainingMs: Long,
)

package tech.daldenex.bridge.core

/**
 * What a program run gets to work with. Kept separate from
 * [ProgramTransport] so the rule is testable without a transport or a fan-out.
 */
sealed interface ProgramTransportChoice {
    /** A held board: open its reader for the run. */
    data class Board(val link: BoardLink) : ProgramTransportChoice

    /** No board: open nothing. */
    data object NoBoard : ProgramTransportChoice

    /**
     * The test uses ===, not equals, so a link that is equal but is a different instance counts as
     * replaced and yields NoBoard. A null admitted accepts whatever link is current.
     */
    companion object {
        /**
         * [admitted] is the link instance that was admitted earlier, if any.
         * [now] is the link a fresh [BoardLinkHolder.snapshot] shows right now.
         * The current link is used only when nothing was admitted or it is the
         * very same instance; a replaced link is never used.
         */
        fun choose(admitted: BoardLink?, now: BoardLink?): ProgramTransportChoice = when {
            // No board.
            now == null -> NoBoard
            // Same instance, or nothing admitted: use it.
            admitted == null || admitted === now -> Board(now)
            // Replaced: never send down a link that was not admitted.
            else -> NoBoard
        }
    }
}

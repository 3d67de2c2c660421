package tech.daldenex.bridge.core

/**
 * Opens the optional transport for one program run, from a
 * [BoardLinkHolder.snapshot].
 *
 * With a board, the run gets the fan-out's `program` branch and the board's
 * motion primitives through a [ProgramLink]. Without a board there is no
 * transport at all: [programLink] is null and nothing is read.
 */
class ProgramTransport private constructor(
    /** The [ProgramLink] a program writes through; null without a board. */
    val programLink: ProgramLink?,
    /** The opened reader, kept only so [close] can give it back. */
    private val reader: SerialLink?,
) : AutoCloseable {

    /** Unwind the run's stop and give the `program` branch back. A no-op without a board. */
    override fun close() {
        // For NoBoard the reader is null, so closing a transport that never had a board reads and
        // releases nothing. The ProgramLink closes the same branch; a second close is a no-op.
        programLink?.close()
        reader?.close()
    }

    companion object {
        /** The fan-out branch every run takes. */
        const val PROGRAM_BRANCH = "program"

        /**
         * Open the transport for a program run, hand it to [block], then unwind the run's stop
         * and give the reader back — whatever [block] does. Use this rather than
         * [open]/[close] so an exception cannot leak the branch.
         *
         * [admitted] is the link that was admitted earlier, if any (see
         * [ProgramTransportChoice.choose]).
         */
        fun <R> forRun(
            admitted: BoardLink?,
            holder: BoardLinkHolder,
            block: (ProgramLink?) -> R,
        ): R = open(ProgramTransportChoice.choose(admitted, holder.snapshot())).use { transport ->
            block(transport.programLink)
        }

        /**
         * Open the reader for [choice]. [ProgramTransportChoice.Board] opens the
         * fan-out's `program` branch; [ProgramTransportChoice.NoBoard] reads
         * nothing.
         */
        fun open(choice: ProgramTransportChoice): ProgramTransport = when (choice) {
            is ProgramTransportChoice.Board -> {
                // The same branch is both the writer inside the ProgramLink and the reader that
                // close() gives back. If branch() throws, no transport exists, so there is nothing
                // to close.
                val branch = choice.link.fanout.branch(PROGRAM_BRANCH)
                // One branch per open() call, so each run's close() returns exactly the branch
                // that run opened.
                ProgramTransport(ProgramLink(branch, choice.link.motion), branch)
            }
            // No reader and no program link.
            ProgramTransportChoice.NoBoard -> ProgramTransport(null, null)
        }
    }
}

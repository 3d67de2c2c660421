package tech.daldenex.bridge.core.motion

/**
 * Splits program lines into board frames and decides how each frame is routed.
 */
object ProgramFrames {
    enum class Route {
        /** #M frames */
        MOTION,
        /** #F frames */
        STEP,
        /** any other single command */
        PASSTHROUGH,
        /** never written */
        REFUSED,
    }

    /**
     * Order matters: #M is routed before the whitespace check, so "#M 1 2;" is MOTION but "#F 1;"
     * is REFUSED. Any frame with a second '#' is refused.
     */
    fun route(frame: String): Route = when {
        !frame.startsWith(FRAME_START) || frame.count { it == FRAME_START } != 1 -> Route.REFUSED
        frame.startsWith("#M") -> Route.MOTION
        frame.drop(1).any { it.code <= 32 } -> Route.REFUSED
        frame.startsWith("#F") -> Route.STEP
        frame.getOrNull(1)?.isLowerCase() == true -> Route.REFUSED
        else -> Route.PASSTHROUGH
    }

    /**
     * Splits a line into trimmed frames, each ending at ';'. A piece that is blank
     * apart from its ';' is dropped.
     */
    fun split(line: String): List<String> = buildList {
        val pending = StringBuilder()
        for (character in line) {
            pending.append(character)
            if (character == FRAME_END) {
                addTrimmed(pending.toString())
                pending.clear()
            }
        }
        // A trailing piece without ';' is still kept: "#A;#B" gives ["#A;", "#B"].
        addTrimmed(pending.toString())
    }

    private fun MutableList<String>.addTrimmed(piece: String) {
        val frame = piece.trim()
        // A piece like " ; " is dropped.
        if (frame.removeSuffix(";").isNotBlank()) add(frame)
    }

    private const val FRAME_START = '#'
    private const val FRAME_END = ';'
}

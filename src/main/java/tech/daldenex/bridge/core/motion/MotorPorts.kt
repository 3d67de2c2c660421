package tech.daldenex.bridge.core.motion

/**
 * The motor port numbers 1-4 and their board letters.
 */
object MotorPorts {
    val ALL = listOf(1, 2, 3, 4)

    /** A port's board letter, or the number itself for an unknown port. */
    fun letter(port: Int): String = LETTERS[port] ?: port.toString()
    /**
     * Numbering runs opposite to the letters: port 1 is "D" and port 4 is "A".
     */
    private val LETTERS = mapOf(1 to "D", 2 to "C", 3 to "B", 4 to "A")

    /**
     * The port after [current] among [ALL] without [taken], wrapping around;
     * [current] when no port is left.
     */
    fun next(current: Int, taken: Int): Int {
        val free = ALL.filter { it != taken }
        if (free.isEmpty()) return current
        // If [current] is not among the free ports, indexOf gives -1 and the first free port is
        // returned. For example, next(4, 1) works on free [2,3,4] and returns 2.
        return free[(free.indexOf(current) + 1) % free.size]
    }
}

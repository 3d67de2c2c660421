/*
 * Each claim bumps a generation number that the caller keeps; only the newest generation is
 * current or can release. A token claim always takes over, while a remembered claim returns null
 * as long as a token holds ownership.
 */
package tech.daldenex.pult.logic

class PultConnectionOwner {
    enum class Kind { REMEMBERED, TOKEN }

    private var current: Kind? = null
    private var generation = 0L

    @Synchronized
    fun claimRemembered(): Long? {
        if (current == Kind.TOKEN) return null
        generation += 1
        current = Kind.REMEMBERED
        return generation
    }

    @Synchronized
    fun claimToken(): Long {
        generation += 1
        current = Kind.TOKEN
        return generation
    }

    @Synchronized
    fun isCurrent(attempt: Long): Boolean = attempt == generation && current != null

    @Synchronized
    fun release(attempt: Long) {
        if (attempt == generation) current = null
    }
}

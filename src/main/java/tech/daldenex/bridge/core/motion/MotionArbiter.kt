/*
 * Decides which MotionSource owns the motors under a lease that ends leaseMs after the last
 * granted move, with time passed in as now. requestMove grants or renews the lease, and
 * requestStop, pollExpired and release clear it by resetting owner to null and the expiry to 0.
 * All lease methods are synchronized, and the volatile fields let other threads read them without
 * the lock.
 */
package tech.daldenex.bridge.core.motion

/**
 * Decide qué fuente de movimiento es dueña de los motores, con un lease por tiempo.
 */
class MotionArbiter(private val leaseMs: Long = DEFAULT_LEASE_MS) {

    enum class Reason {
        ACCEPTED,
        REJECTED_OWNER_BUSY,
        STOPPED_BY_RELEASE,
        STOPPED_BY_TIMEOUT,
        ;

        val tag: String get() = name.lowercase()
    }

    class Decision(val accepted: Boolean, val reason: Reason)

    @Volatile var owner: MotionSource? = null
        private set
    @Volatile var ownerExpiresAt: Long = 0L
        private set

    @Volatile var blockedAll: Boolean = false
    @Volatile var blockedSource: MotionSource? = null

    @Synchronized
    fun isOwnerActive(now: Long): Boolean = owner != null && now < ownerExpiresAt

    @Synchronized
    fun requestMove(src: MotionSource, now: Long): Decision {
        // The block check comes before the priority branch, so even EMERGENCY and ADMIN_RAW get
        // BUSY while blockedAll is set or while they match blockedSource.
        if (blockedAll || src == blockedSource) return BUSY
        // Emergency y ADMIN_RAW siempre toman el owner; el resto sólo si libre o expirado.
        if (src == MotionSource.EMERGENCY || src == MotionSource.ADMIN_RAW) {
            owner = src
            ownerExpiresAt = now + leaseMs
            return OK
        }
        val current = owner
        // With the default 800 ms lease, a source granted at now=1000 holds until 1800: another
        // source asking at 1799 gets BUSY, and at 1800 it takes over. The same source asking again
        // renews to now+800.
        if (current == null || now >= ownerExpiresAt || current == src) {
            owner = src
            ownerExpiresAt = now + leaseMs
            return OK
        }
        return BUSY
    }

    @Synchronized
    fun requestStop(src: MotionSource, now: Long): Decision {
        val current = owner
        val canStop = src == MotionSource.EMERGENCY || current == null || now >= ownerExpiresAt || current == src
        return if (canStop) {
            owner = null
            ownerExpiresAt = 0L
            RELEASED
        } else BUSY
    }

    /** Devuelve y libera el owner si su lease expiró. */
    @Synchronized
    fun pollExpired(now: Long): MotionSource? {
        val o = owner
        return if (o != null && now >= ownerExpiresAt) {
            owner = null
            ownerExpiresAt = 0L
            o
        } else null
    }

    @Synchronized
    fun release(src: MotionSource) {
        if (owner == src) {
            owner = null
            ownerExpiresAt = 0L
        }
    }

    companion object {
        const val DEFAULT_LEASE_MS = 800L
        private val OK = Decision(true, Reason.ACCEPTED)
        private val BUSY = Decision(false, Reason.REJECTED_OWNER_BUSY)
        private val RELEASED = Decision(true, Reason.STOPPED_BY_RELEASE)
    }
}

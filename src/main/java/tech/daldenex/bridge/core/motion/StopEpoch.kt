package tech.daldenex.bridge.core.motion

/**
 * ANY is Long.MAX_VALUE, so a real epoch with that value could not be told apart from it.
 */
object StopEpoch {
    /** sentinel that matches any stop epoch */
    const val ANY = Long.MAX_VALUE

}

/*
 * Implements Sleeper by blocking the calling thread for the given milliseconds.
 */
package tech.daldenex.bridge.core

object ThreadSleeper : Sleeper {
    override fun sleep(ms: Long) {
        Thread.sleep(ms)
    }
}

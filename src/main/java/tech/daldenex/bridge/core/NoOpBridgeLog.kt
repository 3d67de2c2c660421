/*
 * A BridgeLog that discards every message and throwable.
 */
package tech.daldenex.bridge.core

object NoOpBridgeLog : BridgeLog {
    override fun debug(message: String) = Unit

    override fun info(message: String) = Unit

    override fun warn(message: String) = Unit

    override fun error(message: String, throwable: Throwable?) = Unit
}

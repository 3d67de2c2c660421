package tech.daldenex.bridge.core

/** What became of a request to start the bridge service. */
sealed class ServiceStartResult {
    object Delivered : ServiceStartResult()
    data class Refused(val reason: String) : ServiceStartResult()
}

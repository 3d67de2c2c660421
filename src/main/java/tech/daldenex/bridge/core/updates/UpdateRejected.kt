package tech.daldenex.bridge.core.updates

/**
 * An update that was refused; [reason] explains the refusal in one phrase.
 */
class UpdateRejected(val reason: String) : Exception(reason)

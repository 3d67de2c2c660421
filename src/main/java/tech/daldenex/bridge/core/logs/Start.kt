package tech.daldenex.bridge.core.logs

/**
 * The start request of `phone.getLogs`.
 *
 * @property maxBytes the requested tail size.
 * @property newestOnly request only the newest log file.
 */
internal class Start(val maxBytes: Int, val newestOnly: Boolean)

/*
 * Outcome for a session: either leave it alone or abandon it.
 */
package tech.daldenex.bridge.core.updates

enum class SessionAction { NONE, ABANDON }

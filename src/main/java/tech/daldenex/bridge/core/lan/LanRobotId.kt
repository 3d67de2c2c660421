package tech.daldenex.bridge.core.lan

import java.util.UUID

/**
 * The robot's name on the wire: a lowercase-hyphenated random UUID. Not an
 * authenticator: anyone on the LAN can read it.
 */
object LanRobotId {
    fun generate(): String = UUID.randomUUID().toString().lowercase()

    /**
     * The stored id when it is well-formed, otherwise a fresh one handed to
     * [persist]. Null when the fresh id could not be persisted.
     */
    fun resolve(stored: String?, persist: (String) -> Boolean): String? = when {
        // An uppercase or malformed id is replaced rather than normalised. The result is null when
        // persisting the new one fails.
        stored != null && LanProtocol.isLowercaseUuid(stored) -> stored
        else -> generate().takeIf { persist(it) }
    }
}

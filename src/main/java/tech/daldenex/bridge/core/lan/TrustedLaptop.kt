/*
 * Holds one paired laptop record.
 */
package tech.daldenex.bridge.core.lan

data class TrustedLaptop(val laptopId: String, val name: String, val pairKeyB64: String, val lastSeenMs: Long) {
    /**
     * Prints only laptopId and name, leaving pairKeyB64 out of logs.
     */
    override fun toString(): String = "TrustedLaptop($laptopId, $name)"
}

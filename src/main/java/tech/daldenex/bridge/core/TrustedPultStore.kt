/*
 * Declares storage for TrustedPult records: list, add, touch with a name and time, and remove by
 * pultId.
 */
package tech.daldenex.bridge.core

interface TrustedPultStore {
    fun list(): List<TrustedPult>
    fun add(pult: TrustedPult)
    fun touch(pultId: String, name: String, atMs: Long)
    fun remove(pultId: String)
}

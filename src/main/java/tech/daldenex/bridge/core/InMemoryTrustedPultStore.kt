/*
 * Keeps trusted pults in a LinkedHashMap keyed by pultId, so list returns a snapshot copy in
 * first-insertion order while every method locks this instance.
 */
package tech.daldenex.bridge.core

/**
 * In-memory [TrustedPultStore] keyed by pult id, preserving insertion order.
 * All operations are synchronized.
 */
class InMemoryTrustedPultStore : TrustedPultStore {
    private val entries = LinkedHashMap<String, TrustedPult>()

    @Synchronized
    override fun list(): List<TrustedPult> = entries.values.toList()

    @Synchronized
    override fun add(pult: TrustedPult) {
        // Adding an existing id replaces its entry but keeps its original position in the list.
        entries[pult.pultId] = pult
    }

    @Synchronized
    override fun remove(pultId: String) {
        entries.remove(pultId)
    }

    @Synchronized
    override fun touch(pultId: String, name: String, atMs: Long) {
        // An unknown id is ignored, so touch never creates an entry.
        val existing = entries[pultId] ?: return
        entries[pultId] = existing.copy(name = name, lastSeenMs = atMs)
    }
}

package tech.daldenex.bridge.core.lan

/**
 * In-memory [TrustedLaptopStore]. Not for production persistence.
 * Puts go through the same insertWithLimit as the persisted store.
 */
class InMemoryTrustedLaptopStore : TrustedLaptopStore {
    private val entries = LinkedHashMap<String, TrustedLaptop>()
    @Volatile var failWrites = false

    @Synchronized override fun get(laptopId: String): TrustedLaptop? = entries[laptopId]

    @Synchronized override fun list(): List<TrustedLaptop> = entries.values.toList()

    @Synchronized override fun put(laptop: TrustedLaptop): Boolean {
        // A failed write leaves the previous list untouched.
        if (failWrites) return false
        // The map is rebuilt from insertWithLimit's result, so list() follows its order, and a
        // repeated laptopId keeps only its last entry.
        val next = TrustedLaptops.insertWithLimit(entries.values.toList(), laptop)
        entries.clear()
        next.forEach { entries[it.laptopId] = it }
        return true
    }

    /**
     * Returns true even for an absent id. failWrites applies only to put.
     */
    @Synchronized override fun remove(laptopId: String): Boolean {
        entries.remove(laptopId)
        return true
    }

    @Synchronized override fun touch(laptopId: String, name: String, atMs: Long) {
        val existing = entries[laptopId] ?: return
        // Replacing an existing key keeps its place in iteration order.
        entries[laptopId] = existing.copy(name = name, lastSeenMs = atMs)
    }
}

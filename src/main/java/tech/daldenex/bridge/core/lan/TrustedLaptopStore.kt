package tech.daldenex.bridge.core.lan

// Постоянное хранилище доверенных лаптопов.
interface TrustedLaptopStore {
    /**
     * Null when no laptop with this laptopId is stored.
     */
    fun get(laptopId: String): TrustedLaptop?
    fun list(): List<TrustedLaptop>
    fun put(laptop: TrustedLaptop): Boolean
    // Отмечает, что лаптоп был замечен в atMs.
    fun touch(laptopId: String, name: String, atMs: Long)
    fun remove(laptopId: String): Boolean
}

package tech.daldenex.bridge.core.lan

import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.Json
import tech.daldenex.bridge.core.JsonException
import tech.daldenex.bridge.core.JsonMissingFieldException
import tech.daldenex.bridge.core.JsonTypeException
import tech.daldenex.bridge.core.JsonValue
import tech.daldenex.bridge.core.NoOpBridgeLog
import tech.daldenex.bridge.core.jsonObj
import tech.daldenex.bridge.core.long
import tech.daldenex.bridge.core.str

/**
 * [TrustedLaptopStore] persisted as one JSON array behind [RawValueStore]: the whole
 * list is the value, read and written as a unit.
 *
 * Failure policy: [put] and [remove] report the write, and a failure puts the previous
 * list back, while [touch] failures are logged and dropped. An unreadable stored value
 * degrades to an empty list rather than a crash.
 */
class JsonTrustedLaptopStore(
    private val port: RawValueStore,
    private val log: BridgeLog = NoOpBridgeLog,
) : TrustedLaptopStore {

    /**
     * Every lookup decodes the whole stored list.
     */
    @Synchronized override fun get(laptopId: String): TrustedLaptop? =
        list().firstOrNull { it.laptopId == laptopId }

    @Synchronized override fun list(): List<TrustedLaptop> {
        // When nothing has been stored yet, the list reads as empty.
        val raw = port.read() ?: return emptyList()
        val items = try {
            (Json.decode(raw) as? JsonValue.Arr)?.items
        } catch (e: JsonException) {
            log.error("JsonTrustedLaptopStore: the stored list is unreadable, treated as empty", e)
            null
        }
        // A value that decodes to something other than an array also reads as empty, and no log
        // entry is written.
        return items.orEmpty().mapNotNull { item ->
            val obj = item as? JsonValue.Obj ?: return@mapNotNull null
            toLaptop(obj)
        }
    }

    private fun toLaptop(entry: JsonValue.Obj): TrustedLaptop? =
        try {
            TrustedLaptop(
                laptopId = entry.str("laptop_id"),
                name = entry.str("name"),
                pairKeyB64 = entry.str("key"),
                lastSeenMs = entry.long("last_seen_ms"),
            )
        } catch (e: JsonMissingFieldException) {
            // One bad entry drops alone instead of erasing every pin.
            null
        } catch (e: JsonTypeException) {
            null
        }

    /**
     * The current list is read first, and each write replaces the whole stored array.
     */
    @Synchronized override fun put(laptop: TrustedLaptop): Boolean =
        persist(TrustedLaptops.insertWithLimit(list(), laptop))

    /**
     * This writes even when no entry matches, leaving the stored list unchanged.
     */
    @Synchronized override fun remove(laptopId: String): Boolean =
        persist(list().filterNot { it.laptopId == laptopId })

    @Synchronized override fun touch(laptopId: String, name: String, atMs: Long) {
        val current = list()
        // An unknown id writes nothing.
        if (current.none { it.laptopId == laptopId }) return
        val next = current.map {
            if (it.laptopId == laptopId) it.copy(name = name, lastSeenMs = atMs) else it
        }
        if (!persist(next)) {
            log.debug("JsonTrustedLaptopStore: the last-seen update was not written")
        }
    }

    private fun persist(entries: List<TrustedLaptop>): Boolean {
        // The bytes are captured before writing, so a failed write can restore exactly these
        // bytes.
        val before = port.read()
        val array = JsonValue.Arr(
            entries.map { entry ->
                jsonObj {
                    // These keys must match the ones read in toLaptop, or every stored entry is
                    // dropped on the next read.
                    put("laptop_id", entry.laptopId)
                    put("name", entry.name)
                    put("key", entry.pairKeyB64)
                    put("last_seen_ms", entry.lastSeenMs)
                }
            }.toMutableList()
        )
        if (port.write(Json.encode(array))) return true
        // Put the previous bytes back so a failed write leaves the previous list untouched.
        val restored = port.write(before ?: EMPTY_LIST)
        log.error(
            "JsonTrustedLaptopStore: a write failed, the previous list is kept " +
                "(restored=$restored)",
            null,
        )
        return false
    }

    private companion object {
        const val EMPTY_LIST = "[]"
    }
}

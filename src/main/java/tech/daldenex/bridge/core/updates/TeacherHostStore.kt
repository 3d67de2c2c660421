package tech.daldenex.bridge.core.updates

import java.io.File
import java.io.IOException

/**
 * The app's one answer to "where did it find the teacher's computer".
 *
 * Two records, two meanings:
 * - each discovery refreshes the `discovered` record;
 * - the `pinned` record is written only by an explicit act ([pin]);
 * - search decisions read only `pinned ?: discover()`.
 */
class TeacherHostStore(
    private val discoveredFile: File,
    private val pinFile: File,
) {
    /** Explicitly pinned addresses win over everything. */
    fun pinned(): String? = read(pinFile)

    /** Last automatically found one — only the last one. */
    fun discovered(): String? = read(discoveredFile)

    /** What to probe first: the pinned address, otherwise the last found one. */
    fun lastKnown(): String? = read(pinFile) ?: read(discoveredFile)

    /** A discovery found a laptop. Overwrites the previous one — only the last. */
    fun remember(host: String): Boolean = runCatching { write(discoveredFile, host); true }.getOrDefault(false)

    /**
     * An explicit teacher act: from now on consult this address first.
     * Accepts a bare address or a copied update-server URL;
     * [PinResult.NOT_A_HOST] — does not look like a host.
     */
    fun pin(raw: String): PinResult {
        // A null from clean means the input is not a host, and nothing is written then.
        val host = TeacherHostInput.clean(raw) ?: return PinResult.NOT_A_HOST
        // Any write failure, including a parent directory that cannot be created, becomes
        // WRITE_FAILED instead of an exception.
        return if (runCatching { write(pinFile, host); true }.getOrDefault(false)) PinResult.OK
        else PinResult.WRITE_FAILED
    }

    /**
     * Which address to check this time: pin record first, then a search, then
     * whatever was found last time. A fresh discovery overwrites the memory.
     */
    fun choose(discoverNow: () -> String?): String? {
        // A pin skips discovery entirely, so the discovered record is not refreshed while a pin
        // exists.
        pinned()?.let { return it }
        val found = discoverNow()
        if (found != null) remember(found)
        // A search that finds nothing falls back to the previous find, which stays untouched.
        return found ?: discovered()
    }

    /**
     * Drop both records. `false` — nothing was deleted.
     */
    fun forget(): Boolean {
        // Both deletes run before combining; a short-circuit || would leave the pin file whenever
        // the first delete succeeds.
        val a = discoveredFile.delete()
        val b = pinFile.delete()
        return a || b
    }

    /**
     * Blank or whitespace-only content counts as no record.
     */
    private fun read(file: File): String? =
        if (!file.isFile) null else file.readText().trim().takeIf { it.isNotEmpty() }

    @Throws(IOException::class)
    private fun write(file: File, host: String) {
        val parent = file.parentFile
        if (parent != null && !parent.isDirectory && !parent.mkdirs()) throw IOException("cannot create $parent")
        file.writeText(host)
    }
}

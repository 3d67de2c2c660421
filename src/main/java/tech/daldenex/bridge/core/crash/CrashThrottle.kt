package tech.daldenex.bridge.core.crash

import java.io.File
import java.io.IOException
import tech.daldenex.bridge.core.BridgeLog

/**
 * Die Drossel: je Fingerabdruck geht hoechstens ein Bericht pro [windowMs]. Was dazwischen
 * faellt, wird gezaehlt, und der naechste gesendete Bericht traegt die Zahl. Der Stand liegt in
 * [file] (eine Zeile je Schluessel: `<schluessel>\t<zuletzt gesendet ms>\t<verworfen>`), damit
 * ein Absturz in Schleife auch ueber Neustarts gedrosselt bleibt.
 */
class CrashThrottle(
    private val file: File,
    private val now: () -> Long,
    private val log: BridgeLog,
    private val windowMs: Long = WINDOW_MS,
) {
    data class Verdict(val send: Boolean, val dropped: Int)

    private class Entry(var sentAtMs: Long, var dropped: Int, var sentBeforeMs: Long?)

    private val entries = LinkedHashMap<String, Entry>()
    private var loaded = false

    @Synchronized fun check(fingerprint: String): Verdict {
        val key = lineSafe(fingerprint)
        load()
        val t = now()
        val entry = entries[key]
        if (entry != null && t - entry.sentAtMs in 0 until windowMs) {
            entry.dropped++
            save()
            return Verdict(send = false, dropped = entry.dropped)
        }
        val dropped = entry?.dropped ?: 0
        entries.remove(key)
        entries[key] = Entry(t, 0, entry?.sentAtMs)
        while (entries.size > MAX_KEYS) entries.remove(entries.keys.first())
        save()
        return Verdict(send = true, dropped = dropped)
    }

    /**
     * Ein zugelassener Bericht ging doch nicht raus: der Platz wird frei, und er zaehlt zu den
     * verworfenen.
     */
    @Synchronized fun release(fingerprint: String, dropped: Int) {
        load()
        val entry = entries[lineSafe(fingerprint)] ?: return
        val before = entry.sentBeforeMs
        if (before == null) entry.sentAtMs = Long.MIN_VALUE / 2 else entry.sentAtMs = before
        entry.dropped = dropped + 1
        save()
    }

    private fun lineSafe(key: String) = key.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ')

    private fun load() {
        if (loaded) return
        loaded = true
        try {
            if (!file.exists()) return
            file.readLines().forEach { line ->
                val parts = line.split('\t')
                val sent = parts.getOrNull(1)?.toLongOrNull()
                val dropped = parts.getOrNull(2)?.toIntOrNull()
                if (parts.size == 3 && sent != null && dropped != null) entries[parts[0]] = Entry(sent, dropped, null)
            }
        } catch (e: IOException) {
            log.warn("CrashThrottle: state unreadable, starting empty: ${e.message}")
        }
    }

    private fun save() {
        try {
            file.writeText(entries.entries.joinToString("") { (k, e) -> "$k\t${e.sentAtMs}\t${e.dropped}\n" })
        } catch (e: IOException) {
            log.warn("CrashThrottle: state not written: ${e.message}")
        }
    }

    companion object {
        /** Ein Bericht je Fingerabdruck und Stunde. */
        const val WINDOW_MS = 60 * 60 * 1000L

        /** So viele Fingerabdruecke merkt sich die Datei; der aelteste faellt zuerst. */
        const val MAX_KEYS = 64
    }
}

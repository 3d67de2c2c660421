package tech.daldenex.bridge.core.crash

import java.io.File

/**
 * Лимитер кэша envelope'ов Sentry на диске: считает `.envelope`-файлы в [root],
 * пускает новые не сверх [MAX_ENVELOPES] и удаляет старые по возрасту.
 */
class EnvelopeCacheCap(
    private val root: File,
    private val clock: () -> Long,
) {
    private val lock = Any()

    // Времена недавно допущенных envelope'ов, файлы которых в кэше еще могут не появиться.
    private val reserved = ArrayDeque<Long>()

    /**
     * Можно ли положить в кэш еще один envelope; при true бронирует под него слот.
     *
     * Бронь старше [RESERVATION_MS] выкидывается: к этому времени envelope уже
     * должен быть посчитан по файлу.
     */
    fun admit(): Boolean = synchronized(lock) {
        val now = clock()
        // Reservations are appended in clock order, so the oldest is first and the loop can stop
        // at the first one still within RESERVATION_MS.
        while (reserved.isNotEmpty() && now - reserved.first() >= RESERVATION_MS) {
            reserved.removeFirst()
        }
        // Files on disk plus live reservations count toward the limit: with 99 files and 1
        // reservation, the next call is refused.
        if (count() + reserved.size < MAX_ENVELOPES) {
            reserved.addLast(now)
            true
        } else {
            false
        }
    }

    /** Удаляет envelope'ы старше [MAX_AGE_MS]; возвращает число удаленных. */
    fun purgeOld(): Int = synchronized(lock) {
        val now = clock()
        // Because of &&, only files past MAX_AGE_MS are deleted, and a failed delete is not
        // counted.
        envelopes().count { now - it.lastModified() > MAX_AGE_MS && it.delete() }
    }

    /** Удаляет все envelope'ы в кэше; возвращает число удаленных. */
    fun purgeAll(): Int = synchronized(lock) {
        envelopes().count { it.delete() }
    }

    private fun count(): Int = envelopes().count()

    /**
     * walkTopDown also descends into subdirectories of root; only regular files with the suffix
     * count.
     */
    private fun envelopes(): Sequence<File> = root.walkTopDown().filter {
        it.isFile && it.name.endsWith(ENVELOPE_SUFFIX)
    }

    companion object {
        const val MAX_ENVELOPES = 100

        /** Размер кэша SDK в единицах записи. */
        const val SDK_MAX_CACHE_ITEMS = 150

        /** Возрастной GC: старее - удаляется. */
        const val MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000

        const val ENVELOPE_SUFFIX = ".envelope"

        /** Сколько держится бронь, выданная [admit]. */
        private const val RESERVATION_MS = 3_000L
    }
}

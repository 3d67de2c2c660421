package tech.daldenex.bridge.core.updates

import java.io.File
import java.util.concurrent.ConcurrentHashMap

object DownloadLocks {
    // канонический путь каталога загрузок → замок. Канонический — чтобы один
    // физический каталог всегда представлялся одним ключом.
    private val locks = ConcurrentHashMap<String, Any>()

    /** Замок для [dir]. Любая операция над этим каталогом берёт именно этот объект. */
    fun lockFor(dir: File): Any {
        val key = dir.canonicalPath
        // computeIfAbsent is atomic, so racing callers share one lock object per directory;
        // entries are never removed.
        return locks.computeIfAbsent(key) { Any() }
    }

    /** Выполнить [block] под замком каталога [dir]. */
    inline fun <T> hold(dir: File, block: () -> T): T = synchronized(lockFor(dir)) { block() }

}

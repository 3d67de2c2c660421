package tech.daldenex.bridge.core.logs

import java.io.File
import java.io.IOException
import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.LogReadGuard
import tech.daldenex.bridge.core.NoOpBridgeLog

/** Чтение кольцевых файлов журнала: bridge-0.log -- свежий, bridge-1.log --
 *  предыдущий; читаются от старого к новому. */
internal class PhoneLogFiles(
    private val dir: File,
    /** Сбой чтения файла считается пустым файлом, но пишется сюда предупреждением. */
    private val log: BridgeLog = NoOpBridgeLog,
    /** Держит чтение всех файлов под одним захватом. */
    private val guard: LogReadGuard = LogReadGuard.None,
    /** Чтение файла целиком. */
    private val readBytes: (File) -> ByteArray = File::readBytes,
) {
    fun read(newestOnly: Boolean): String {
        val names = if (newestOnly) listOf("bridge-0.log")
        else listOf("bridge-1.log", "bridge-0.log")
        // Both reads happen under one hold. Warnings are logged only after it is released.
        val reads = guard.hold { names.map { readOrEmpty(File(dir, it)) } }
        for (read in reads) {
            read.failure?.let {
                log.warn("PhoneLogFiles: ${read.name} unreadable, counted as empty: $it")
            }
        }
        // Decoded as UTF-8; empty files are skipped. A newline is inserted only when the previous
        // part lacks one: "a"+"b" gives "a\nb", "a\n"+"b" gives "a\nb".
        return reads.map { String(it.bytes) }.filter { it.isNotEmpty() }
            .fold("") { acc, part -> if (acc.isEmpty() || acc.endsWith("\n")) acc + part else "$acc\n$part" }
    }

    /** Нет файла -- пусто; сбой чтения -- тоже пусто, а сбой едет с именем файла. */
    private fun readOrEmpty(file: File): FileRead =
        try {
            // A missing or non-regular file is empty with no failure, so it logs no warning.
            FileRead(file.name, if (file.isFile) readBytes(file) else ByteArray(0), null)
        } catch (bad: IOException) {
            // Only IOException is absorbed; other exceptions leave read.
            FileRead(file.name, ByteArray(0), bad)
        }

    /** Имя файла, его байты и сбой чтения, если он был. */
    private class FileRead(val name: String, val bytes: ByteArray, val failure: IOException?)
}

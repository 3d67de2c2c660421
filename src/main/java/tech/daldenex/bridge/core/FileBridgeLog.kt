package tech.daldenex.bridge.core

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Persistent [BridgeLog]: every line lands in a small bounded log file in [dir].
 *
 * **Two files, hard cap at `2 * [maxFileBytes]`:** [CURRENT_FILE_NAME] receives new lines; when
 * the next line would overflow it, the old [PREVIOUS_FILE_NAME] is deleted and the current file
 * is renamed to it. Each line starts with a local timestamp (`yyyy-MM-dd HH:mm:ss.SSS`) and a
 * level letter; embedded "\r" and "\n" are escaped, so one call is one line.
 *
 * **Append-only:** this class only writes and rotates; readers use [readGuard].
 *
 * A failed write is reported once on stderr and the line is dropped.
 */
class FileBridgeLog(
    private val dir: File,
    private val clock: () -> Long,
    private val maxFileBytes: Long = DEFAULT_MAX_FILE_BYTES,
) : BridgeLog {
    private val lock = Any()
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside [lock].
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val currentFile = File(dir, CURRENT_FILE_NAME)
    private val previousFile = File(dir, PREVIOUS_FILE_NAME)

    /** Kept open across lines; closed on an error path or for a rotation. */
    private var stream: FileOutputStream? = null

    /** Bytes already in [currentFile] plus those appended since — the rotation counter. Guarded by [lock]. */
    private var currentBytes: Long = 0

    /**
     * Hold this across a read of the log files, so no write or rotation happens in the middle of
     * the read. It is the same [lock] the writer takes.
     */
    val readGuard: LogReadGuard = object : LogReadGuard {
        override fun <T> hold(block: () -> T): T = synchronized(lock) { block() }
    }

    override fun debug(message: String) = record("D", escaped(message))

    override fun info(message: String) = record("I", escaped(message))

    override fun warn(message: String) = record("W", escaped(message))

    override fun error(
        message: String,
        throwable: Throwable?,
    ) {
        // The throwable follows the message, with its stack trace as indented continuation lines.
        val trace = throwable?.let { " | ${escaped(it.toString())}${traceLines(it)}" } ?: ""
        record("E", "${escaped(message)}$trace")
    }

    /** The stack trace without its first line and blank lines, each frame on an indented line. */
    private fun traceLines(throwable: Throwable): String =
        throwable
            .stackTraceToString()
            .lineSequence()
            .drop(1)
            .filter(String::isNotBlank)
            .joinToString(separator = "") { "\n    ${it.trim()}" }

    /** Escapes line breaks so a message always stays on one line. */
    private fun escaped(text: String): String = text.replace("\r", "\\r").replace("\n", "\\n")

    private fun record(
        level: String,
        text: String,
    ) {
        synchronized(lock) {
            try {
                // The timestamp and the write share one lock, so lines land in the file in the
                // order they were timestamped.
                append("${timeFormat.format(clock())} $level $text\n")
            } catch (t: IOException) {
                // The line is dropped; close the stream so the next line reopens it.
                System.err.println("FileBridgeLog: line dropped: $t")
                // Only an I/O failure drops the stream; after a RuntimeException the open stream
                // is kept for the next line.
                closeQuietly()
            } catch (t: RuntimeException) {
                System.err.println("FileBridgeLog: line dropped: $t")
            }
        }
    }

    @Throws(IOException::class)
    private fun append(line: String) {
        // A line bigger than one file is cut to the cap and still ends with a newline.
        var bytes = line.toByteArray(Charsets.UTF_8)
        // With the default cap, a 300000-byte line is cut to 262144 bytes, and its last byte
        // becomes a newline.
        if (bytes.size > maxFileBytes) {
            bytes = bytes.copyOf(maxFileBytes.toInt()).apply { this[lastIndex] = '\n'.code.toByte() }
        }
        var out = openCurrent()
        // An empty file never rotates, so a line cut to the cap still fits. Example: 262000 bytes
        // written plus a 200-byte line gives 262200, which is over 262144, so the file rotates
        // first.
        if (currentBytes > 0 && currentBytes + bytes.size > maxFileBytes) {
            closeQuietly()
            // If rotating fails, the current file is truncated so the cap still holds.
            val rotated =
                (!previousFile.exists() || previousFile.delete()) && currentFile.renameTo(previousFile)
            if (rotated) {
                out = openCurrent()
            } else {
                // The counter is reset before the file is reopened without append, so that counter
                // and file both restart at zero.
                currentBytes = 0
                out = FileOutputStream(currentFile, /* append = */ false).also { stream = it }
            }
        }
        out.write(bytes)
        // Counted only after a successful write; a throwing write leaves the counter as it was.
        currentBytes += bytes.size
    }

    @Throws(IOException::class)
    private fun openCurrent(): FileOutputStream {
        // The cached stream is reused; the size is read from disk only when the file is reopened.
        stream?.let { return it }
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("log directory unavailable")
        // The counter is seeded from the size already on disk, so a restart keeps counting toward
        // the same cap instead of starting from zero.
        currentBytes = if (currentFile.isFile) currentFile.length() else 0
        return FileOutputStream(currentFile, /* append = */ true).also { stream = it }
    }

    private fun closeQuietly() {
        try {
            stream?.close()
        } catch (t: IOException) {
            // The handle is dropped either way.
            System.err.println("FileBridgeLog: close failed: $t")
        }
        // Cleared even when the close threw, so the next line opens a fresh stream.
        stream = null
    }

    companion object {
        /** The file currently written. */
        const val CURRENT_FILE_NAME = "bridge-0.log"

        /** The file the current one is rotated into. */
        const val PREVIOUS_FILE_NAME = "bridge-1.log"

        /** Cap per file; with the previous file the log holds at most twice this. */
        const val DEFAULT_MAX_FILE_BYTES = 256L * 1024L

        private const val NEWLINE: Byte = 0x0A
    }
}

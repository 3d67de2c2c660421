package tech.daldenex.bridge.core.updates

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.GZIPInputStream

/**
 * Распаковка `.tar.gz` на чистом JDK.
 *
 * GNU/ustar (GNU-удлинение `L` и префикс ustar для длинных имён), директории; усечённый на границе блока архив
 * заканчивает распаковку без ошибки. Ссылки (symlink/hardlink) не воссоздаются — пропускаются
 * с сообщением в onSkipped.
 */
object TarGz {

    private const val BLOCK = 512
    private const val NUL = '\u0000'

    /**
     * Верхняя граница СУММАРНОГО распакованного объёма: отсекает gzip-бомбу до записи лишнего.
     */
    const val MAX_TOTAL_BYTES = 512L * 1024 * 1024

    data class Entry(val name: String, val isDirectory: Boolean, val sizeBytes: Long)

    /**
     * Распаковать [input] (всегда gzip — `.tar.gz`) под [into]. Возвращает распакованные записи
     * файлов и директорий (без пропущенных). Пути нормируются под [into] канон-сравнением: запись,
     * торчащая за него, ПРОПУСКАЕТСЯ ([onSkipped] с именем), а не создаёт файл.
     */
    fun extract(
        input: InputStream,
        into: File,
        onSkipped: (String) -> Unit = {},
    ): List<Entry> {
        into.mkdirs()
        // Made canonical after mkdirs, so isInside compares a canonical path against a canonical
        // path.
        val root = into.canonicalFile
        val files = ArrayList<Entry>()
        var pendingLongName: String? = null
        var totalBytes = 0L
        // The header buffer is reused for every block, and closing the gzip stream also closes
        // input.
        GZIPInputStream(input).use { gz ->
            val header = ByteArray(BLOCK)
            while (true) {
                if (!readFully(gz, header)) break            // конец/усечённый архив — поток кончился
                if (header.all { it == 0.toByte() }) break    // нулевой блок — конец архива
                // A ustar header keeps the head of a long path in its prefix field (offset 345).
                val prefix = if (String(header, 257, 6, Charsets.US_ASCII) == "ustar$NUL") cString(header, offset = 345, length = 155) else ""
                val rawName = cString(header, offset = 0, length = 100).let { if (prefix.isEmpty()) it else "$prefix/$it" }
                // Size is a NUL-terminated octal field, 12 bytes at offset 124; text that is not
                // octal is rejected.
                val size = octal(header, offset = 124, length = 12)
                val type = header[156].toInt().toChar()
                // Совокупный объём считается здесь, у единственного писателя: ловит и бомбу из множества мелких файлов.
                totalBytes += size
                if (totalBytes > MAX_TOTAL_BYTES) {
                    throw UpdateRejected("архив распаковывается в слишком большой объём — отклонён")
                }
                when (type) {
                    'L' -> {                 // GNU-маркер: СЛЕДУЮЩИЕ данные = длинное имя следующей записи
                        // Applies to the next header only, and is cleared once that header is
                        // handled or skipped.
                        pendingLongName = String(readEntry(gz, size), Charsets.UTF_8).substringBefore(NUL)
                        continue
                    }
                    'K', 'g', 'x' -> {       // расширенные PAX/прочие служебные — пропустить, имя по header
                        skipEntry(gz, size)
                        continue
                    }
                    '1', '2' -> {            // hardlink/symlink — не воссоздаём
                        skipEntry(gz, size)
                        onSkipped("запись «${pendingLongName ?: rawName}» — ссылка, в обновлении их быть не должно")
                        pendingLongName = null
                        continue
                    }
                }
                val fullName = pendingLongName ?: rawName
                // "./a/b" becomes "a/b", and "/etc/x" becomes "etc/x", so absolute names land
                // under root.
                val name = fullName.removePrefix("./").removePrefix("/")
                pendingLongName = null
                if (name.isBlank() || name == ".") {
                    skipEntry(gz, size)
                    continue
                }
                // macOS-хвост `._<base>` — не файл дистрибутива, не кладём.
                if (isAppleDouble(name)) {
                    skipEntry(gz, size)
                    continue
                }
                val target = File(root, name)
                // A name like "../x" resolves outside root and is skipped with its data consumed,
                // which keeps the stream aligned.
                if (!isInside(root, target)) {
                    skipEntry(gz, size)
                    onSkipped("запись «$fullName» ведёт за пределы каталога — пропущена")
                    continue
                }
                if (type == '5') {           // DIRTYPE
                    target.mkdirs()
                    skipEntry(gz, size)
                    files.add(Entry(name, isDirectory = true, sizeBytes = 0))
                } else {
                    // Every type flag not handled above is written as a regular file, and an
                    // existing file is overwritten.
                    target.parentFile?.mkdirs()
                    FileOutputStream(target).use { out -> copyEntry(gz, out, size) }
                    files.add(Entry(name, isDirectory = false, sizeBytes = size))
                }
            }
        }
        return files
    }

    /** AppleDouble-хвост `._<base>` — служебный «фантом», не настоящий файл. */
    private fun isAppleDouble(name: String): Boolean = name.substringAfterLast('/').startsWith("._")

    private fun isInside(root: File, candidate: File): Boolean {
        val canonical = candidate.canonicalPath
        return canonical == root.path || canonical.startsWith(root.path + File.separator)
    }

    /** Паддинг до границы блока: (512 − size mod 512) mod 512. */
    private fun padding(size: Long): Int = ((BLOCK - size % BLOCK) % BLOCK).toInt()

    // read()/skip() у GZIPInputStream могут вернуть меньше запрошенного — читаем и пропускаем
    // в цикле; EOF (−1) = усечённый архив.
    private fun readEntry(input: InputStream, size: Long): ByteArray {
        // The cap is checked before the buffer is allocated, so a forged size cannot force a huge
        // allocation.
        if (size > 1_048_576) throw UpdateRejected("служебная запись архива неправдоподобно велика")
        val buf = ByteArray(size.toInt())
        if (!readFully(input, buf)) throw UpdateRejected("архив обрывается посреди записи")
        skipExactly(input, padding(size).toLong())
        return buf
    }

    private fun skipEntry(input: InputStream, size: Long) = skipExactly(input, size + padding(size))

    private fun copyEntry(input: InputStream, out: OutputStream, size: Long) {
        val buf = ByteArray(64 * 1024)
        var left = size
        while (left > 0) {
            // A read may return fewer bytes than asked, so the loop counts down what it actually
            // got.
            val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (n < 0) throw UpdateRejected("архив обрывается посреди файла")
            out.write(buf, 0, n)
            left -= n
        }
        skipExactly(input, padding(size).toLong())
    }

    private fun skipExactly(input: InputStream, bytes: Long) {
        var left = bytes
        val scratch = ByteArray(8192)
        while (left > 0) {
            val skipped = input.skip(left)
            if (skipped > 0) {
                left -= skipped
                continue
            }
            // skip() 0 без ошибки — источник может не уметь skip: дочитываем силой. −1 = усечение.
            val n = input.read(scratch, 0, minOf(scratch.size.toLong(), left).toInt())
            if (n < 0) throw UpdateRejected("архив обрывается раньше времени")
            left -= n
        }
    }

    /** Дочитать [buf] целиком; false = поток кончился раньше (усечённый/пустой архив). */
    private fun readFully(input: InputStream, buf: ByteArray): Boolean {
        var off = 0
        while (off < buf.size) {
            // A zero-length read just loops again, and only -1 ends the read early.
            val n = input.read(buf, off, buf.size - off)
            if (n < 0) return false
            off += n
        }
        return true
    }

    /**
     * Fields are NUL-padded, so text after the first NUL is dropped.
     */
    private fun cString(buf: ByteArray, offset: Int, length: Int): String =
        String(buf, offset, length, Charsets.UTF_8).substringBefore(NUL).trim()

    private fun octal(buf: ByteArray, offset: Int, length: Int): Long {
        val text = cString(buf, offset, length).trim()
        // An all-NUL or blank size field counts as 0.
        if (text.isEmpty()) return 0
        return text.toLongOrNull(8)
            ?: throw UpdateRejected("архив: негодный размер записи «$text»")
    }
}

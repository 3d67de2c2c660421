package tech.daldenex.bridge.core.clips

import java.io.File
import java.security.MessageDigest
import java.util.Base64

/**
 * Хранилище пользовательских звуков: mp3 в каталоге `dir`.
 * Загрузка — чанками: файл base64-кусками по ≤96 КБ сырых байт,
 * больших буферов в памяти не держим.
 * Имена, число звуков и суммарный размер ограничены и проверяются на входе.
 */
class ClipStore(private val dir: File) {

    init { dir.mkdirs() }

    data class ClipInfo(val name: String, val sha256: String, val bytes: Long)

    sealed class PutResult {
        object More : PutResult()
        data class Done(val info: ClipInfo) : PutResult()
        data class Invalid(val msg: String) : PutResult()
        data class Full(val msg: String) : PutResult()
    }

    /** Текущая докачка: чанки пишутся во временный файл, sha256 сверяется в `put` после последнего. */
    private class Upload(
        val name: String, val sha256: String, val bytes: Long,
        val total: Int, val tmp: File,
        var nextSeq: Int = 0, var written: Long = 0L,
    )
    /**
     * Only one upload at a time. Any new seq 0 discards the previous one.
     */
    private var upload: Upload? = null

    fun list(): List<ClipInfo> = (dir.listFiles { f -> f.isFile && f.name.endsWith(".mp3") && isValidName(f.name.removeSuffix(".mp3")) } ?: emptyArray())
        .sortedBy { it.name }
        .map { ClipInfo(it.name.removeSuffix(".mp3"), sha256(it), it.length()) }

    /** Файл звука по имени или null. */
    fun file(name: String): File? {
        // Only [a-z0-9_] names reach File(dir, ...), so the path stays inside dir.
        if (!isValidName(name)) return null
        val f = File(dir, "$name.mp3")
        return f.takeIf { it.isFile }
    }

    fun delete(name: String): Boolean = file(name)?.delete() == true

    /**
     * Принимает очередной кусок. Первый (seq 0) обнуляет докачку и проверяет квоты;
     * на последнем сравнивается sha256 всего файла и он встаёт на место. Битый итог
     * целиком отбрасывается, как и кусок не по порядку или с иными параметрами.
     */
    fun put(name: String, sha256: String, bytes: Long, seq: Int, total: Int, b64: String): PutResult {
        if (!isValidName(name))
            return PutResult.Invalid("имя звука «$name» — только латиница, цифры и _, до 40 знаков")
        if (!SHA_RE.matches(sha256))
            return PutResult.Invalid("неверный sha256 звука «$name»")
        if (bytes <= 0L || bytes > MAX_CLIP_BYTES)
            return PutResult.Invalid("звук «$name» больше 2 МБ")
        // total must be ceil(bytes / MAX_CHUNK_BYTES). For example, 200000 bytes gives (200000 +
        // 98303) / 98304 = 3 parts.
        if (total != ((bytes + MAX_CHUNK_BYTES - 1) / MAX_CHUNK_BYTES).toInt())
            return PutResult.Invalid("звук «$name»: неверное число частей")

        if (seq == 0) {
            abortUpload()                                  // перезапись с нуля, старый хвост долой
            // Excluding the same name lets an overwrite reuse the old clip's slot and bytes
            // instead of counting them twice.
            val current = list().filter { it.name != name }
            if (current.size + 1 > MAX_CLIPS)
                return PutResult.Full("на роботе уже $MAX_CLIPS звуков — удалите лишние")
            if (current.sumOf { it.bytes } + bytes > MAX_TOTAL_BYTES)
                return PutResult.Full("память для звуков на роботе заполнена (20 МБ)")
            // A leading dot and a .part suffix keep the temp file out of list(), since it neither
            // ends in .mp3 nor passes isValidName.
            upload = Upload(name, sha256, bytes, total, File(dir, ".$name.part").also { it.delete() })
        }
        val u = upload
        // Any change of parameters or any skipped or repeated seq drops the whole upload, so the
        // sender must restart from seq 0.
        if (u == null || u.name != name || u.sha256 != sha256 || u.bytes != bytes ||
            u.total != total || u.nextSeq != seq) {
            abortUpload()
            return PutResult.Invalid("звук «$name»: части пришли не по порядку — отправьте заново")
        }
        val chunk = try { Base64.getDecoder().decode(b64) } catch (e: IllegalArgumentException) {
            abortUpload()
            return PutResult.Invalid("звук «$name»: испорчены данные")
        }
        // The running total may never exceed the declared size. A short file is caught after the
        // last chunk.
        if (chunk.size > MAX_CHUNK_BYTES || u.written + chunk.size > u.bytes) {
            abortUpload()
            return PutResult.Invalid("звук «$name»: часть больше разрешённого")
        }
        u.tmp.appendBytes(chunk)
        u.written += chunk.size
        u.nextSeq++
        if (u.nextSeq < u.total) return PutResult.More

        // The upload is cleared before verification, so a failed final chunk cannot be resumed.
        upload = null
        if (u.written == u.bytes && sha256(u.tmp) == u.sha256) {
            val target = File(dir, "$name.mp3")
            // renameTo may refuse to replace an existing file, hence delete and retry.
            if (!u.tmp.renameTo(target)) {              // если rename не прошёл, убираем старый файл и пробуем снова
                target.delete()
                if (!u.tmp.renameTo(target)) { u.tmp.delete(); return PutResult.Invalid("не удалось сохранить звук «$name»") }
            }
            return PutResult.Done(ClipInfo(name, u.sha256, u.bytes))
        }
        u.tmp.delete()
        return PutResult.Invalid("звук «$name» пришёл повреждённым — отправьте заново")
    }

    /** Сбрасывает незаконченную загрузку и удаляет её временный файл. */
    fun abortUpload() { upload?.tmp?.delete(); upload = null }

    companion object {
        /** Сырых байт mp3 в одном чанке (с base64 ≈ 128 КБ). */
        const val MAX_CHUNK_BYTES = 96 * 1024
        const val MAX_CLIP_BYTES = 2 * 1024 * 1024L
        const val MAX_CLIPS = 200
        const val MAX_TOTAL_BYTES = 20 * 1024 * 1024L

        /** Имя звука: латиница, цифры, `_`, до 40 знаков. */
        private val NAME_RE = Regex("^[a-z0-9_]{1,40}$")
        /**
         * Lowercase only, matching the output of sha256().
         */
        private val SHA_RE = Regex("^[0-9a-f]{64}$")

        fun isValidName(name: String): Boolean = NAME_RE.matches(name)

        fun sha256(f: File): String = sha256(f.readBytes())

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }
    }
}

package tech.daldenex.bridge.core.updates

import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Тонкая обёртка над HTTP на JDK-шном [HttpURLConnection], без внешних зависимостей.
 * Вынесена отдельным портом, чтобы соединение и политику обновления можно было проверять раздельно.
 */
interface Http {

    /** Возвращает тело как есть. Любой ответ, кроме 200, — отказ. */
    fun getText(url: String, timeoutMs: Int): String

    /**
     * Скачивает [url] в [into]. [onProgress] получает число прочитанных байт и ожидаемый размер
     * (`Content-Length`, а если его нет — [maxBytes]). Возвращает [into] — скачанный файл.
     * Бросает [UpdateRejected], если сервер ответил не 200 или тело оказалось больше [maxBytes].
     *
     * [maxBytes] — жёсткий потолок: заголовку `Content-Length` сервер может и соврать, поэтому
     * считаются прочитанные байты, и закачка обрывается, как только их больше потолка.
     *
     * [onProgress] может не прозвучать вообще, если скачивание оборвалось до первого байта.
     */
    fun download(url: String, into: File, timeoutMs: Int, maxBytes: Long, onProgress: (Long, Long) -> Unit): File

    /** POST с JSON-телом; возвращает ответ. */
    fun postJson(url: String, body: String, timeoutMs: Int): String

    /**
     * The companion itself is the default implementation, so callers can pass `Http` wherever an
     * instance is needed.
     */
    companion object : Http {

        override fun getText(url: String, timeoutMs: Int): String =
            open(url, "GET", timeoutMs).use { it.readBytes().toString(Charsets.UTF_8) }

        override fun download(
            url: String, into: File, timeoutMs: Int, maxBytes: Long, onProgress: (Long, Long) -> Unit,
        ): File {
            val conn = connect(url, "GET", timeoutMs)
            // This is -1 when Content-Length is absent, so the fast check below never fires then.
            val declared = conn.contentLengthLong
            // Заголовок — лишь быстрый путь отказа; ему верить нельзя, поэтому ниже считаются
            // прочитанные байты.
            if (declared > maxBytes) {
                conn.disconnect()
                throw UpdateRejected("файл больше, чем обещал манифест")
            }
            conn.inputStream.use { input ->
                into.outputStream().use { out ->
                    val buf = ByteArray(65536)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        done += n
                        // Прочитано больше потолка — файл не тот, что обещан.
                        if (done > maxBytes) {
                            throw UpdateRejected("файл больше, чем обещал манифест")
                        }
                        out.write(buf, 0, n)
                        // A missing or zero Content-Length falls back to maxBytes. For example,
                        // with no header and maxBytes 10_000_000, progress is reported against
                        // 10_000_000.
                        onProgress(done, if (declared > 0) declared else maxBytes)
                    }
                }
            }
            conn.disconnect()
            return into
        }

        override fun postJson(url: String, body: String, timeoutMs: Int): String {
            val c = connect(url, "POST", timeoutMs)
            // doOutput must be set before outputStream is requested. The status code is never
            // checked for POST.
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val text = c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            c.disconnect()
            return text
        }

        private fun open(url: String, method: String, timeoutMs: Int): InputStream =
            connect(url, method, timeoutMs).inputStream

        private fun connect(url: String, method: String, timeoutMs: Int): HttpURLConnection {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            // Следуем редиректам (302), иначе скачивание упиралось бы в первый же ответ.
            conn.instanceFollowRedirects = true
            // Only non-POST requests are checked here, because reading responseCode sends the
            // request and a POST body could no longer be written. Any status other than 200 closes
            // the connection and throws UpdateRejected.
            if (method != "POST") {
                val code = conn.responseCode
                if (code != HttpURLConnection.HTTP_OK) {
                    conn.disconnect()
                    throw UpdateRejected("сервер ответил HTTP $code")
                }
            }
            return conn
        }
    }
}

package tech.daldenex.bridge.core.analytics

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * [AnalyticsTransport] de producción sobre `HttpURLConnection`.
 *
 * El tope de tiempo es total: un watchdog (un hilo, compartido por todas las
 * instancias) corta la conexión al vencer el tiempo, en vez de fiarse solo del
 * timeout DE LECTURA, que se renueva con cada paquete.
 */
internal class HttpAnalyticsTransport : AnalyticsTransport {
    /**
     * @param timeoutMs Tope TOTAL para esta llamada (conexión, envío, respuesta y
     *   lectura del cuerpo juntos).
     */
    override fun post(
        url: String,
        body: ByteArray,
        timeoutMs: Int,
    ): TransportResult {
        val expired = AtomicBoolean(false)
        var watchdog: ScheduledFuture<*>? = null
        var conn: HttpURLConnection? = null
        return try {
            // conn is set before the watchdog is scheduled, so finally disconnects even if the
            // setup below throws.
            val c = (URL(url).openConnection() as HttpURLConnection).also { conn = it }
            watchdog =
                WATCHDOG.schedule(
                    {
                        expired.set(true) // el diagnóstico distingue timeout de un corte
                        c.disconnect() // cualquier llamada bloqueada revienta con IOException
                    },
                    timeoutMs.toLong(),
                    TimeUnit.MILLISECONDS,
                )
            c.requestMethod = "POST"
            c.connectTimeout = timeoutMs
            c.readTimeout = timeoutMs
            // A 3xx is returned as the Answer status rather than followed. It is below 400, so the
            // body comes from inputStream.
            c.instanceFollowRedirects = false
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.setFixedLengthStreamingMode(body.size) // sin buffer interno
            c.outputStream.use { it.write(body) }

            val status = c.responseCode
            // errorStream can be null. The content is then null and becomes "".
            val content = (if (status >= HTTP_ERROR_FROM) c.errorStream else c.inputStream)?.use { readCapped(it, expired) }
            TransportResult.Answer(status, content.orEmpty())
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is an IOException, so this catch must stay above the generic
            // one.
            TransportResult.TransportFailure(e, timedOut = true) // el watchdog también emite IOException; importa cuál avisó primero
        } catch (e: IOException) {
            TransportResult.TransportFailure(e, timedOut = expired.get())
        } finally {
            watchdog?.cancel(false) // libera el slot si terminó antes del tope
            conn?.disconnect()
        }
    }

    /**
     * Lee como mucho unos [MAX_ANSWER_BYTES] de la respuesta. También revienta si
     * el tiempo total ya venció, para no seguir leyendo después del tope.
     */
    @Throws(IOException::class)
    private fun readCapped(
        stream: InputStream,
        expired: AtomicBoolean,
    ): String {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(READ_CHUNK_BYTES)
        var total = 0
        // The cap is checked before each read, so the body can overrun by up to one chunk less a
        // byte: 65536 + 4095 = 69631 bytes.
        while (total < MAX_ANSWER_BYTES) {
            if (expired.get()) throw SocketTimeoutException("total request time passed")
            val n = stream.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            total += n
        }
        // A multibyte UTF-8 character cut at the cap decodes as a replacement character.
        return out.toString(Charsets.UTF_8.name())
    }

    private companion object {
        const val HTTP_ERROR_FROM = 400
        const val MAX_ANSWER_BYTES = 64 * 1024
        const val READ_CHUNK_BYTES = 4 * 1024

        // Un hilo daemon compartido por todas las instancias.
        val WATCHDOG: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, "analytics-watchdog").apply { isDaemon = true }
            }
    }
}

/*
 * Stand-in for the crash-report server (GlitchTip, which the app reaches through the Sentry SDK)
 * and for the analytics server, neither of which can be had here: a small HTTP server that takes
 * Sentry envelopes at /errors/api/<project>/envelope/ and analytics batches at /api/v1/events,
 * answers as those clients read the answers, and keeps what it received in a folder:
 * crash/<n>.envelope (one file each) and analytics.jsonl (one batch a line).
 *
 *     ReportServer <folder> [port]          (8790, as the build's DSN and analytics address say)
 */
package tech.daldenex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream

object ReportServer {
    private val count = AtomicInteger()

    fun serve(folder: File, port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        folder.mkdirs()
        createContext("/") { ex -> answer(folder, ex) }
        start()
    }

    private fun answer(folder: File, ex: HttpExchange) {
        val raw = ex.requestBody.readBytes()
        val body = if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(raw.inputStream()).readBytes() else raw
        val path = ex.requestURI.path
        when {
            ex.requestMethod == "POST" && path.startsWith("/errors/api/") && path.endsWith("/envelope/") -> {
                File(folder, "crash").apply { mkdirs() }.resolve("${System.currentTimeMillis()}-${count.incrementAndGet()}.envelope").writeBytes(body)
                // The envelope's first line is its header, which names the event.
                val id = Regex("\"event_id\":\"(\\w+)\"").find(body.decodeToString().substringBefore('\n'))?.groupValues?.get(1).orEmpty()
                reply(ex, 200, "{\"id\":\"$id\"}")
            }
            ex.requestMethod == "POST" && path == "/api/v1/events" -> {
                File(folder, "analytics.jsonl").appendText(body.decodeToString().replace('\n', ' ') + "\n")
                // The app's client reads its acceptance flag under the key "" (AnswerClassifier).
                reply(ex, 200, "{\"\":true}")
            }
            else -> reply(ex, 404, "{}")
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val folder = File(args.getOrElse(0) { "target/reports" })
        val port = args.getOrNull(1)?.toInt() ?: 8790
        serve(folder, port)
        println("report stand-in: keeping crash envelopes and analytics in $folder, on 127.0.0.1:$port")
    }
}

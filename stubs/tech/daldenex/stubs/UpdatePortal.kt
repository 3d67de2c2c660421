/*
 * Stand-in for the update portal and for the teacher's relay, which can't be had here: a small
 * HTTP server that serves a folder of signed updates at the paths the app asks for
 * (/api/v1/update/manifest, withdrawn, checkin, file). `publish` signs an installer into the
 * folder with stubs/update-portal/signing.key, the private half of assets/signing.pub, and packs
 * the same update as an .rbu file.
 *
 *     UpdatePortal serve <folder> [port]          (8791 as the portal; 58080 as the teacher)
 *     UpdatePortal publish <folder> <version> <installer file> [notes]
 */
package tech.daldenex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import tech.daldenex.bridge.core.updates.Semver

object UpdatePortal {
    private const val KIND = "android"
    private const val PLATFORM = "android"
    private const val ARCH = "universal"
    private const val CHANNEL = "stable"

    /** Serves [folder] on [port] until the process ends; what devices check in is kept in checkins.log. */
    fun serve(folder: File, port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex ->
            try {
                answer(folder, ex)
            } catch (e: Exception) {
                reply(ex, 500, "text/plain", e.toString().toByteArray())
            }
        }
        start()
    }

    private fun withdrawn(folder: File): List<String> =
        File(folder, "withdrawn.txt").takeIf { it.isFile }?.readLines()?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

    private fun answer(folder: File, ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val ours = query["kind"] == KIND && query["platform"] == PLATFORM && query["arch"] == ARCH
        when {
            path == "/api/v1/update/manifest" -> {
                // A withdrawn version is never offered.
                val withdrawn = withdrawn(folder)
                val newest = manifests(folder).filter { ours && it.second["channel"] == (query["channel"] ?: CHANNEL) && it.second["version"] !in withdrawn }
                    .maxWithOrNull { a, b -> Semver.compare(a.second.getValue("version"), b.second.getValue("version")) }
                    ?: return reply(ex, 404, "application/json", "{}".toByteArray())
                val url = "http://${ex.requestHeaders.getFirst("Host")}/files/${newest.first.name.removeSuffix(".json")}.apk"
                reply(ex, 200, "application/json", newest.first.readText().trimEnd().removeSuffix("}").plus(",\"url\":\"$url\"}").toByteArray())
            }
            path == "/api/v1/update/withdrawn" -> {
                val versions = if (ours) withdrawn(folder) else emptyList()
                reply(ex, 200, "application/json", versions.joinToString(",", "{\"withdrawn\":[", "]}") { "\"$it\"" }.toByteArray())
            }
            path == "/api/v1/update/checkin" && ex.requestMethod == "POST" -> {
                File(folder, "checkins.log").appendText(ex.requestBody.readBytes().decodeToString() + "\n")
                reply(ex, 200, "application/json", "{}".toByteArray())
            }
            path == "/api/v1/update/file" -> send(ex, File(folder, "$KIND-${query["version"]}.apk").takeIf { ours })
            path.startsWith("/files/") -> send(ex, File(folder, path.removePrefix("/files/")))
            else -> reply(ex, 404, "text/plain", "not here".toByteArray())
        }
    }

    private fun send(ex: HttpExchange, file: File?) =
        if (file != null && file.isFile) reply(ex, 200, "application/octet-stream", file.readBytes())
        else reply(ex, 404, "text/plain", "no such file".toByteArray())

    private fun reply(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    /** The manifests in [folder] with their plain fields. */
    private fun manifests(folder: File): List<Pair<File, Map<String, String>>> =
        (folder.listFiles { f -> f.name.startsWith("$KIND-") && f.name.endsWith(".json") } ?: emptyArray()).map { f ->
            f to Regex("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"").findAll(f.readText()).associate { it.groupValues[1] to it.groupValues[2] }
        }

    /**
     * Copies [installer] into [folder] as version [version], writes its signed manifest beside it,
     * and packs both as `android-<version>.rbu`. Returns the manifest file.
     */
    fun publish(folder: File, version: String, installer: File, notes: String = "", key: File = File("stubs/update-portal/signing.key")): File {
        folder.mkdirs()
        val apk = File(folder, "$KIND-$version.apk")
        installer.copyTo(apk, overwrite = true)
        val bytes = apk.readBytes()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val signed = "daldenex-update-v2\n$KIND\n$PLATFORM\n$ARCH\n$CHANNEL\n$version\n${bytes.size}\n$sha\n".toByteArray()
        val der = Base64.getDecoder().decode(key.readLines().filterNot { it.startsWith("-----") }.joinToString("") { it.trim() })
        val signature = Ed25519Signer().run {
            init(true, Ed25519PrivateKeyParameters(der, der.size - 32))
            update(signed, 0, signed.size)
            Base64.getEncoder().encodeToString(generateSignature())
        }
        val manifest = File(folder, "$KIND-$version.json")
        manifest.writeText(
            "{\"kind\":\"$KIND\",\"platform\":\"$PLATFORM\",\"arch\":\"$ARCH\",\"channel\":\"$CHANNEL\",\"version\":\"$version\"," +
                "\"sizeBytes\":${bytes.size},\"sha256\":\"$sha\",\"signature\":\"$signature\",\"notes\":\"${notes.replace("\"", "'")}\"}\n",
        )
        val pack = File(folder, "rbu-$version").apply { deleteRecursively(); mkdirs() }
        manifest.copyTo(File(pack, "manifest.json"))
        apk.copyTo(File(pack, apk.name))
        val tar = ProcessBuilder("tar", "czf", File(folder, "$KIND-$version.rbu").absolutePath, "-C", pack.absolutePath, "manifest.json", apk.name)
            .inheritIO().start()
        check(tar.waitFor() == 0) { "tar failed" }
        pack.deleteRecursively()
        return manifest
    }

    @JvmStatic
    fun main(args: Array<String>) {
        when (args.getOrNull(0)) {
            "serve" -> {
                val port = args.getOrNull(2)?.toInt() ?: 8791
                serve(File(args[1]), port)
                println("update stand-in: serving ${args[1]} on 127.0.0.1:$port")
            }
            "publish" -> println("published ${publish(File(args[1]), args[2], File(args[3]), args.getOrElse(4) { "" })}")
            else -> println("UpdatePortal serve <folder> [port] | publish <folder> <version> <installer file> [notes]")
        }
    }
}

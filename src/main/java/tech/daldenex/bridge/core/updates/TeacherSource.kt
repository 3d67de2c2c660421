package tech.daldenex.bridge.core.updates

import java.io.IOException
import java.io.UnsupportedEncodingException

/**
 * Update source served by the teacher's computer at [baseUrl].
 */
class TeacherSource(
    private val baseUrl: String,
    private val http: Http = Http,
) : UpdateSource {
    override val name = "компьютера учителя"

    /**
     * The manifest is fetched and parsed on every call; nothing is kept between calls.
     */
    @Throws(IOException::class, UpdateRejected::class)
    override fun fetchManifest(query: UpdateQuery): UpdateManifest =
        ManifestParser.parse(
            http.getText(manifestUrl(baseUrl, query), TIMEOUT_MS),
        )

    /** Recall notice of the asset: the versions withdrawn by the teacher's endpoint. */
    @Throws(IOException::class, UpdateRejected::class)
    override fun fetchWithdrawn(query: UpdateQuery): List<String> =
        fetchWithdrawnOf(http, withdrawnUrl(baseUrl, query), TIMEOUT_MS)

    /**
     * The file is addressed by kind, platform, arch and version.
     */
    @Throws(UnsupportedEncodingException::class)
    override fun fileUrl(m: UpdateManifest): String =
        baseUrl.trimEnd('/') +
            "/api/v1/update/file?kind=${enc(m.kind.wire)}&platform=${enc(m.platform.wire)}" +
            "&arch=${enc(m.arch.wire)}&version=${enc(m.version)}"

    /**
     * One six-second limit covers both the manifest and the withdrawn-list requests to the same
     * endpoint.
     */
    private companion object {
        /** Request timeout for the teacher's endpoint. */
        const val TIMEOUT_MS = 6_000
    }
}

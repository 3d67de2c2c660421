package tech.daldenex.bridge.core.updates

import java.io.IOException

/**
 * Portal-backed [UpdateSource]: fetches the update manifest and the withdrawn list over HTTP
 * from [baseUrl]. Blocking; call off the main thread.
 *
 * @param http the byte transport; defaults to [Http]'s companion.
 */
class PortalSource(
    private val baseUrl: String,
    private val http: Http = Http,
) : UpdateSource {

    /**
     * Display name for this source, in Russian like the other user-facing wordings.
     */
    override val name = "портала"

    @Throws(IOException::class, UpdateRejected::class)
    override fun fetchManifest(query: UpdateQuery): UpdateManifest =
        ManifestParser.parse(http.getText(manifestUrl(baseUrl, query), TIMEOUT_MS))

    /** The portal manifest has to carry the installer URL itself. */
    @Throws(UpdateRejected::class)
    override fun fileUrl(m: UpdateManifest): String =
        m.url ?: throw UpdateRejected("в манифесте портала нет ссылки на установщик")

    @Throws(IOException::class, UpdateRejected::class)
    override fun fetchWithdrawn(query: UpdateQuery): List<String> =
        fetchWithdrawnOf(http, withdrawnUrl(baseUrl, query), TIMEOUT_MS)

    private companion object {
        // 15 000 ms, i.e. 15 s, applied to both the manifest and the withdrawn-list request.
        const val TIMEOUT_MS = 15_000
    }
}

package tech.daldenex.bridge.core.updates

/**
 * Источник обновлений. Подлинность полученного манифеста проверяется отдельно,
 * ed25519-подписью ([UpdateSignature.verifyManifest]).
 */
interface UpdateSource {
    /** Короткое имя источника. */
    val name: String

    /** Манифест последнего подходящего релиза; `null` — подходящего манифеста нет. */
    fun fetchManifest(query: UpdateQuery): UpdateManifest?

    /** URL тела обновления. */
    fun fileUrl(manifest: UpdateManifest): String

    /** Полный набор снятых версий, известный источнику. */
    fun fetchWithdrawn(query: UpdateQuery): List<String>
}

package tech.daldenex.bridge.core.updates

import java.io.File
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import tech.daldenex.bridge.core.Json
import tech.daldenex.bridge.core.jsonObj

/**
 * Checks the configured sources for a newer build, downloads and verifies it,
 * and reports the installed version to the portal.
 *
 * A failed check becomes [CheckResult.Unavailable] and the log, never an
 * exception. The only thing it refuses loudly is a download that doesn't
 * verify.
 *
 * Device-specific facts (where the cache lives, what version is installed, the
 * registry coordinates) arrive through [Config]; the service itself has no
 * Android dependencies.
 *
 * Threading: the methods do blocking network and disk work on the calling
 * thread. Call them off the main thread.
 */
class UpdateService(
    private val config: Config,
    private val publicKey: Ed25519PublicKeyParameters,
    private val http: Http = Http,
    /** Status lines go here. */
    private val log: (String) -> Unit = {},
) {
    /** Inputs that come from the device, not from this module. */
    data class Config(
        val kind: Kind,
        val platform: Platform,
        val arch: Arch,
        val channel: Channel = Channel.STABLE,
        /** What this artifact is today. */
        val installedVersion: String,
        /** Where downloaded artifacts are kept. */
        val downloadDir: File,
        /** Registry base URL; blank = no registry source. */
        val portalBaseUrl: String,
        /** School file server base URL; null or blank = no teacher source. */
        val teacherBaseUrl: String?,
        /** For the check-in. */
        val deviceId: String,
        val firmwareVersion: String?,
    )

    sealed class CheckResult {
        /** The best newer build. */
        data class Available(val manifest: UpdateManifest, val source: UpdateSource) : CheckResult()
        /**
         * Also returned when the best build found is no newer than the installed one.
         */
        object UpToDate : CheckResult()
        /** No usable build was found; [reason] says why. */
        data class Unavailable(val reason: String) : CheckResult()
    }

    /**
     * The sources in priority order — most local first: the teacher's file
     * server goes before the portal. A source that isn't configured is
     * skipped, not attempted.
     */
    fun sources(): List<UpdateSource> = buildList {
        // Teacher goes first because check() breaks version ties in favour of the earlier source.
        config.teacherBaseUrl?.takeIf { it.isNotBlank() }
            ?.let { add(TeacherSource(it, http)) }
        config.portalBaseUrl.takeIf { it.isNotBlank() }
            ?.let { add(PortalSource(it, http)) }
    }

    /**
     * Ask each own source, newest signed build wins. A source that errors or
     * serves an unverifiable build is logged and skipped — one bad mirror must
     * not hide the good one, and neither may fail the check.
     */
    fun check(): CheckResult {
        // Runs on every check, so a build that has since been installed stops taking up disk.
        pruneInstalled()
        val sources = sources()
        if (sources.isEmpty()) {
            return CheckResult.Unavailable("не настроен ни портал, ни учитель")
        }
        val query = UpdateQuery(config.kind, config.platform, config.arch, config.channel)
        var best: Pair<UpdateSource, UpdateManifest>? = null
        val failures = mutableListOf<String>()
        for (source in sources) {
            val manifest = try {
                source.fetchManifest(query)
            } catch (e: Exception) {
                // One failing source is recorded and skipped; the loop goes on to the next.
                failures += "${source.name}: ${e.message}"
                log("источник ${source.name} не дал обновления: ${e.message}")
                continue
            } ?: continue
            val refusal = refusalOf(source, manifest)
            if (refusal != null) {
                failures += refusal
                log(refusal)
                continue
            }
            // Strictly newer than the best so far; ties keep the EARLIER source, which
            // is the more local one — the school wins a dead heat.
            if (best == null || Semver.compare(manifest.version, best.second.version) > 0) {
                best = source to manifest
            }
        }
        // Unavailable only when no source gave a usable manifest; the reasons of each source are
        // joined.
        if (best == null) {
            return CheckResult.Unavailable(
                failures.ifEmpty { listOf("источников нет") }.joinToString("; "),
            )
        }
        val (source, manifest) = best
        // A winner that is equal to or older than the installed version still means UpToDate, not
        // Unavailable.
        if (!Semver.isNewer(manifest.version, config.installedVersion)) {
            return CheckResult.UpToDate
        }
        return CheckResult.Available(manifest, source)
    }

    /**
     * Ask whether the installed version was withdrawn, from the union of every
     * source's withdrawal list.
     *
     * Three-valued:
     *  - `true`  — [installedVersion] is on a list that answered.
     *  - `false` — the lists that answered say otherwise.
     *  - `null`  — no source answered.
     */
    fun checkWithdrawn(installedVersion: String = config.installedVersion): Boolean? {
        val query = UpdateQuery(config.kind, config.platform, config.arch, config.channel)
        return fetchWithdrawnUnion(sources(), query) { source, e ->
            log("список снятых версий от ${source.name} не получен: ${e.message}")
        }.verdictFor(installedVersion)
    }

    /**
     * Why [manifest] from [source] can't be used — a build for another
     * artifact, an unreadable version, or a signature that does not verify —
     * or null if it can. Checked here so one tampered mirror cannot shadow a
     * good one.
     */
    private fun refusalOf(source: UpdateSource, manifest: UpdateManifest): String? {
        if (manifest.kind != config.kind || manifest.platform != config.platform
            || manifest.arch != config.arch
        ) {
            return "источник ${source.name} отдал манифест для ${manifest.kind.wire}/${manifest.platform.wire}/${manifest.arch.wire}"
        }
        return try {
            Semver.parse(manifest.version)
            // Parsing first refuses an unreadable version here, so the Semver.compare in the loop
            // only ever sees versions that parse.
            UpdateSignature.verifyManifest(manifest, publicKey)
            null
        } catch (e: UpdateRejected) {
            "обновление от ${source.name} отклонено: ${e.reason}"
        } catch (e: Exception) {
            "обновление от ${source.name} отклонено: ${e.message}"
        }
    }

    /**
     * Pull [manifest]'s artifact from [source] into the download dir and return
     * the file — but only after it verifies against the manifest.
     *
     * A file already on disk that verifies short-circuits the network entirely,
     * and bad bytes are deleted rather than kept. Downloads into the same
     * directory serialise on [DownloadLocks].
     */
    fun download(
        manifest: UpdateManifest,
        source: UpdateSource,
        onProgress: (downloaded: Long, total: Long) -> Unit = { _, _ -> },
    ): File {
        // Refuse before a single byte is fetched from a manifest we don't believe.
        UpdateSignature.verifyManifest(manifest, publicKey)
        val url = source.fileUrl(manifest)
        // Lock on the directory: the exists check, the fetch and the prune form one step, so two
        // callers never write or delete the same file at once.
        return synchronized(DownloadLocks.lockFor(config.downloadDir)) {
            config.downloadDir.mkdirs()
            // This name must keep the "<kind>-<version>-<arch>.apk" shape that pruneInstalled
            // parses; change one and stale downloads stop being pruned.
            val final = File(
                config.downloadDir,
                "${manifest.kind.wire}-${manifest.version}-${manifest.arch.wire}.apk",
            )
            // A file already here: trust nothing, re-verify.
            if (final.exists()) {
                // Any failure, not only a rejection, counts as not whole; the file is deleted and
                // fetched again.
                val whole = runCatching { UpdateSignature.verifyFile(final, manifest) }.isSuccess
                if (whole) {
                    log("беру ${manifest.version} из кеша — файл уже скачан и цел")
                    // Reports complete progress so a caller waiting for the full size still sees
                    // it on a cache hit.
                    onProgress(manifest.sizeBytes, manifest.sizeBytes)
                    // Everything else in the directory goes, other versions included; only the
                    // verified file is kept.
                    dropOtherDownloads(keep = final)
                    return@synchronized final
                }
                final.delete()
            }
            log("качаю ${manifest.version} с ${source.name}")
            http.download(url, final, DOWNLOAD_TIMEOUT_MS, manifest.sizeBytes, onProgress)
            try {
                // A tampered download dies here.
                UpdateSignature.verifyFile(final, manifest)
            } catch (e: UpdateRejected) {
                // Bad bytes are removed so the next call downloads again instead of finding them.
                final.delete()
                throw e
            }
            // Pruning happens only after verification, so a rejected download leaves earlier files
            // in place.
            dropOtherDownloads(keep = final)
            final
        }
    }

    /** Downloads of the installed version or older are deleted. */
    private fun pruneInstalled() {
        val prefix = "${config.kind.wire}-"
        val suffix = "-${config.arch.wire}.apk"
        config.downloadDir.listFiles()?.forEach { file ->
            if (!file.name.startsWith(prefix) || !file.name.endsWith(suffix)) return@forEach
            // For installed 1.5.0, "<kind>-1.4.0-<arch>.apk" yields "1.4.0" and is deleted;
            // "<kind>-1.6.0-<arch>.apk" stays.
            val version = file.name.removePrefix(prefix).removeSuffix(suffix)
            // Anything we can't read as a version is left alone — not ours to delete.
            val older = runCatching { Semver.compare(version, config.installedVersion) <= 0 }
                .getOrDefault(false)
            // A version that fails to compare gives false here, so the file survives.
            if (older) file.delete()
        }
    }

    private fun dropOtherDownloads(keep: File) {
        config.downloadDir.listFiles()?.forEach { if (it.name != keep.name) it.delete() }
    }

    /**
     * Tell the portal which version this device runs. Failures are logged, not
     * thrown: true means "recorded", false means it wasn't, or there is no
     * portal configured.
     */
    fun checkin(version: String = config.installedVersion): Boolean {
        // No portal means no request at all; false, same as a failed post.
        val base = config.portalBaseUrl.takeIf { it.isNotBlank() } ?: return false
        val body = jsonObj {
            put("deviceId", config.deviceId)
            put("kind", config.kind.wire)
            put("platform", config.platform.wire)
            put("arch", config.arch.wire)
            put("version", version)
            put("channel", config.channel.wire)
            putNullable("firmware", config.firmwareVersion)
        }
        return try {
            // Trimming '/' keeps a base that ends in a slash from producing "//" before the path.
            http.postJson(
                base.trimEnd('/') + "/api/v1/update/checkin",
                Json.encode(body),
                CHECKIN_TIMEOUT_MS,
            )
            true
        } catch (e: Exception) {
            log("отметка на портале не прошла: ${e.message}")
            false
        }
    }

    // Both values are in milliseconds: 10 s for the check-in, 2 min for a download.
    private companion object {
        /** Timeout for the portal check-in. */
        const val CHECKIN_TIMEOUT_MS = 10_000

        /** Timeout for an artifact download. */
        const val DOWNLOAD_TIMEOUT_MS = 120_000
    }
}

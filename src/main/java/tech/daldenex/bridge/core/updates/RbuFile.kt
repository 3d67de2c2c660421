package tech.daldenex.bridge.core.updates

import java.io.File
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters

/**
 * Opens a downloaded `.rbu` update file and hands back the verified installer inside.
 *
 * A `.rbu` file is a tar.gz holding a `manifest.json` and exactly one installer. The manifest
 * must match the caller's [Expected] build and be newer than the installed version; the installer
 * is then checked by [UpdateSignature.verifyDownload]. The expected identity and version floor
 * are caller facts, not something the bundle declares about itself.
 */
object RbuFile {

    private const val MANIFEST_NAME = "manifest.json"

    /** The build this app would install — facts the caller knows, not facts the bundle declares. */
    data class Expected(
        val kind: Kind,
        val platform: Platform,
        val arch: Arch,
        /** Currently installed version; a bundle must be a real upgrade over it. */
        val installedVersion: String,
    )

    /**
     * A bundle that passed every check: its [manifest] and the verified installer file under the
     * work dir.
     */
    data class Opened(val manifest: UpdateManifest, val installer: File)

    /**
     * Extracts [input] into [workDir], validates the bundle, and opens its installer — all verdicts
     * throw [UpdateRejected] with a Russian wording. [onSkipped] is passed on to `TarGz.extract`.
     */
    fun open(
        input: java.io.InputStream,
        workDir: File,
        expected: RbuFile.Expected,
        publicKey: Ed25519PublicKeyParameters,
        onSkipped: (String) -> Unit = {},
    ): RbuFile.Opened {
        // Returns the extracted entries; the installer is picked from this list further down.
        val entries = try {
            TarGz.extract(input, workDir, onSkipped)
        } catch (e: UpdateRejected) {
            throw e // a TarGz verdict is already a user-facing wording
        } catch (e: Exception) { // corrupt stream / non-gzip input
            throw UpdateRejected("файл не читается как обновление РУБРИК")
        }

        // The manifest is looked up at the root of workDir only.
        val manifestFile = File(workDir, MANIFEST_NAME)
        if (!manifestFile.isFile) throw UpdateRejected("в файле обновления нет manifest.json")

        val manifest = ManifestParser.parse(manifestFile.readText())
        // Identity is checked before version, so a bundle for another app, system or architecture
        // is reported as such rather than as a downgrade.
        when {
            manifest.kind != expected.kind ->
                throw UpdateRejected("это обновление для другого приложения («${manifest.kind.wire}»), а не для этого")
            manifest.platform != expected.platform ->
                throw UpdateRejected("это обновление для другой системы («${manifest.platform.wire}»)")
            manifest.arch != expected.arch ->
                // Names both sides: what the bundle is built for and what this machine needs.
                throw UpdateRejected("это обновление для другой архитектуры («${manifest.arch.wire}», а нужна «${expected.arch.wire}»)")
        }
        // Strictly newer only: a bundle with the installed version is refused too.
        if (!Semver.isNewer(manifest.version, expected.installedVersion))
            throw UpdateRejected(
                "в файле версия ${manifest.version}, а установлена ${expected.installedVersion} " +
                    "— понижение версии запрещено",
            )

        // Directories and the manifest are not installers; manifest plus one file gives exactly
        // one, and a second file is refused.
        val installers = entries.filter { !it.isDirectory && it.name != MANIFEST_NAME }
        if (installers.size != 1)
            throw UpdateRejected(
                "в файле обновления должен быть ровно один установщик, найдено ${installers.size}",
            )

        val installer = File(workDir, installers[0].name)
        // Runs only after every manifest check has passed, so a mismatched bundle is never checked
        // against the key.
        UpdateSignature.verifyDownload(installer, manifest, publicKey)
        return RbuFile.Opened(manifest, installer)
    }
}

/*
 * Holds one update manifest as parsed by ManifestParser; TeacherSource.fileUrl builds its download
 * address from kind, platform, arch and version.
 */
package tech.daldenex.bridge.core.updates

data class UpdateManifest(
    val kind: Kind,
    val platform: Platform,
    val arch: Arch,
    val version: String,
    val channel: Channel,
    val url: String?,
    val sizeBytes: Long,
    val sha256: String,
    val signature: String,
    val offlineUrl: String?,
    val notes: String,
)

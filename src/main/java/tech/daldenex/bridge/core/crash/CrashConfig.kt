package tech.daldenex.bridge.core.crash

import java.io.File

/** Die Sentry-Einstellungen, die die App mitgibt. */
data class CrashConfig(val dsn: String, val release: String, val debugBuild: Boolean, val cacheDir: File, val versionCode: Int)

package tech.daldenex.bridge.core.crash

import io.sentry.SentryOptions

/**
 * Alles, was [CrashRuntime.start] braucht. [applyInit] initialisiert das SDK und ruft dabei
 * `configure` mit dessen Optionen auf; nur dort wird das SDK selbst beruehrt.
 */
class CrashStartInput(
    val config: CrashConfig,
    val paths: CrashPaths,
    val cleanContext: () -> CleanContext,
    val tags: CrashTags,
    val now: () -> Long,
    val applyInit: (configure: (SentryOptions) -> Unit) -> Unit,
)

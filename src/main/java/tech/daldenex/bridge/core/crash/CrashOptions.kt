package tech.daldenex.bridge.core.crash

import io.sentry.SentryOptions

/**
 * Uebertraegt [CrashConfig] und die Filter auf die Sentry-Optionen und schaltet alles ab, was
 * das SDK sonst selbst einsammeln oder einhaengen wuerde.
 */
object CrashOptions {

    const val MAX_BREADCRUMBS = 50

    const val ENV_DEV = "dev"
    const val ENV_PROD = "prod"

    /**
     * Matches CrashLimits.SENTRY_MS, so a flush fits the Sentry step by default.
     */
    const val FLUSH_TIMEOUT_MS = 2000L

    fun apply(options: SentryOptions, config: CrashConfig, filter: CrashEventFilter, crumbs: BreadcrumbFilter) {
        options.dsn = config.dsn
        options.release = config.release
        options.environment = if (config.debugBuild) ENV_DEV else ENV_PROD

        options.cacheDirPath = config.cacheDir.path
        // At most 150 envelopes are kept in cacheDir.
        options.maxCacheItems = MAX_CACHED_ITEMS
        options.flushTimeoutMillis = FLUSH_TIMEOUT_MS
        options.maxBreadcrumbs = MAX_BREADCRUMBS

        // Keine personenbezogenen Daten und kein Hostname.
        options.isSendDefaultPii = false
        options.serverName = ""
        options.isAttachServerName = false

        // Keine eigenen Handler, Hooks, Sitzungen oder Fremdkonfiguration des SDK.
        options.isEnableUncaughtExceptionHandler = false
        options.isEnableShutdownHook = false
        options.isEnableAutoSessionTracking = false
        options.isEnableExternalConfiguration = false
        options.isAttachThreads = false
        options.isSendClientReports = false

        // Keine Nutzerinteraktionen und kein Tracing.
        options.isEnableUserInteractionBreadcrumbs = false
        options.isEnableUserInteractionTracing = false
        // A null sample rate leaves tracing disabled.
        options.tracesSampleRate = null

        // Every event and crumb passes these filters, which drop what fails them.
        options.beforeSend = filter
        options.beforeBreadcrumb = crumbs
    }

    private const val MAX_CACHED_ITEMS = 150
}

package tech.daldenex.bridge.core.analytics

/**
 * Стабильная идентичность приложения и сессии для событий аналитики.
 */
data class AnalyticsContext(
    val appVersion: String,
    /** `prod` или `dev`, см. [envFor]. */
    val env: String,
    val deviceId: String,
    val sessionId: String,
    val platform: String = PLATFORM_ANDROID,
) {
    companion object {
        /**
         * This is the default platform. Every context built without an explicit platform reports
         * it.
         */
        const val PLATFORM_ANDROID: String = "android"

        /** В debuggable-сборке — `dev`, иначе `prod`. */
        fun envFor(debuggable: Boolean): String = if (debuggable) "dev" else "prod"
    }
}

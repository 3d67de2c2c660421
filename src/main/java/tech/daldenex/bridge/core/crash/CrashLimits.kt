package tech.daldenex.bridge.core.crash

/**
 * Die Zeitlimits einer Absturzbehandlung: ein Gesamtbudget und je ein Limit fuer Marker,
 * Dateilog und Sentry.
 */
data class CrashLimits(
    val overallMs: Long = OVERALL_MS,
    val markerMs: Long = MARKER_MS,
    val fileLogMs: Long = FILE_LOG_MS,
    val sentryMs: Long = SENTRY_MS,
) {
    companion object {
        /** Das Gesamtbudget aller Schritte. */
        const val OVERALL_MS = 3000L

        /** Limit fuer den Marker. */
        const val MARKER_MS = 500L

        /** Limit fuer das Dateilog. */
        const val FILE_LOG_MS = 500L

        /** Limit fuer Sentry. */
        const val SENTRY_MS = 2000L

        /**
         * The defaults split the budget exactly: 500 + 500 + 2000 = 3000 ms.
         */
        val DEFAULT = CrashLimits()
    }
}

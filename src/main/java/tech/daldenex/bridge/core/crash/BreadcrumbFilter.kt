package tech.daldenex.bridge.core.crash

import io.sentry.Breadcrumb
import io.sentry.Hint
import io.sentry.SentryOptions
import tech.daldenex.bridge.core.BridgeLog

/**
 * Sieht jeden Breadcrumb vor seiner Vergabe. Nur Crumbs, deren Kategorie mit
 * [OWN_CATEGORY_PREFIX] beginnt, werden bereinigt und weitergegeben; alle anderen werden verworfen.
 *
 * Reisst ein Crumb beim Bereinigen auf, wird er verworfen und nicht gesendet.
 */
class BreadcrumbFilter(
    private val cleaner: EventCleaner,
    private val log: BridgeLog,
) : SentryOptions.BeforeBreadcrumbCallback {

    override fun execute(breadcrumb: Breadcrumb, hint: Hint): Breadcrumb? {
        return try {
            // A null category never matches, so crumbs without a category are dropped along with
            // foreign ones.
            if (breadcrumb.category?.startsWith(OWN_CATEGORY_PREFIX) == true) cleaner.cleanBreadcrumb(breadcrumb) else null
        } catch (e: Throwable) {
            // A crumb whose cleaning throws is dropped, so it is never sent uncleaned.
            log.error("BreadcrumbFilter: breadcrumb dropped", e)
            null
        }
    }

    companion object {
        // Das Praefix, das eigene Crumbs der Bibliothek von allen anderen scheidet.
        const val OWN_CATEGORY_PREFIX = "daldenex."
    }
}

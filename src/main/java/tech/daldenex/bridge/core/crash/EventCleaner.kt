/*
 * Scrubs a Sentry event in place before sending. Every string in the message, exception frames,
 * extras, tags and breadcrumbs goes through safeClean, with one CleanContext fetched per call.
 * Params, frame source and variables, threads, device name, server name, request and user are set
 * to null.
 */
package tech.daldenex.bridge.core.crash

import io.sentry.Breadcrumb
import io.sentry.SentryEvent

/**
 * Чистит [SentryEvent] перед отправкой: строки прогоняются через [TextCleaner],
 * исходники кадров, потоки, пользователь, сервер, запрос и имя устройства
 * убираются целиком.
 */
class EventCleaner(
    private val context: () -> CleanContext,
) {

    fun clean(event: SentryEvent) {
        // Fetched once, so every field of this event is cleaned against the same snapshot. The
        // lambda passes null through unchanged.
        val ctx = context()
        // Один контекст на весь ивент.
        val clean: (String?) -> String? = { it?.let { s -> safeClean(s, ctx) } }

        event.message?.let {
            it.message = clean(it.message)
            it.formatted = clean(it.formatted)
            // Params are nulled rather than cleaned, so raw argument values never leave the
            // device.
            it.params = null
        }

        event.exceptions?.forEach { ex ->
            ex.value = clean(ex.value)
            ex.module = clean(ex.module)
            ex.stacktrace?.frames?.forEach { frame ->
                frame.filename = clean(frame.filename)
                frame.absPath = clean(frame.absPath)
                frame.module = clean(frame.module)
                frame.function = clean(frame.function)
                frame.rawFunction = clean(frame.rawFunction)
                // Исходный код и переменные кадра не отправляются.
                frame.contextLine = null
                frame.preContext = null
                frame.postContext = null
                frame.vars = null
            }
        }
        event.threads = null

        // Extras of any type are flattened with toString() before cleaning, so the values that are
        // kept become strings.
        event.extras = event.extras?.mapValues { (_, value) -> value?.let { clean(it.toString()) } }
        event.tags = event.tags?.mapValues { (_, value) -> safeClean(value, ctx) }
        event.breadcrumbs = event.breadcrumbs?.map { cleanBreadcrumb(it, ctx) }

        // The safe call skips events that have no device context.
        event.contexts.device?.name = null

        event.serverName = null
        event.request = null
        event.user = null
    }

    /** Чистит отдельный breadcrumb с текущим контекстом. */
    fun cleanBreadcrumb(crumb: Breadcrumb): Breadcrumb = cleanBreadcrumb(crumb, context())

    private fun cleanBreadcrumb(crumb: Breadcrumb, ctx: CleanContext): Breadcrumb {
        crumb.message = crumb.message?.let { safeClean(it, ctx) }
        // Loops over a toMap() copy so that setData can replace entries while the loop runs.
        for ((key, value) in crumb.data.toMap()) {
            crumb.setData(key, value?.let { safeClean(it.toString(), ctx) })
        }
        return crumb
    }

    /** Если очистка упала, строка заменяется заглушкой целиком. */
    private fun safeClean(text: String, ctx: CleanContext): String = try {
        TextCleaner.clean(text, ctx)
    } catch (e: Throwable) {
        System.err.println(
            "EventCleaner: a string is masked, the cleaner failed: ${e.javaClass.name}",
        )
        "<скрыто>"
    }
}

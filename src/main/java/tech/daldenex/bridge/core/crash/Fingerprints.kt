package tech.daldenex.bridge.core.crash

import io.sentry.SentryEvent

/**
 * Ключ группировки события: fingerprint'ы события, иначе тип последнего
 * исключения с последним кадром приложения, иначе текст сообщения.
 */
object Fingerprints {

    private const val APP_PACKAGE = "tech.daldenex"

    /** Сколько символов сообщения входит в ключ. */
    private const val MAX_MESSAGE = 200

    fun keyOf(event: SentryEvent): String {
        event.fingerprints?.let { fp ->
            if (fp.isNotEmpty()) return fp.joinToString("|")
        }

        // Only the last exception in the list is used for the key.
        event.exceptions?.lastOrNull()?.let { ex ->
            val frame = ex.stacktrace?.frames?.lastOrNull { f -> f.module?.startsWith(APP_PACKAGE) == true }
                ?: return "${ex.type}|"
            return "${ex.type}|${frame.module}:${frame.function}:${frame.lineno}"
        }

        // Only the first 200 characters count, so messages that differ later group together.
        return "message|${event.message?.formatted.orEmpty().take(MAX_MESSAGE)}"
    }
}

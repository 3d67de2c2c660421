package tech.daldenex.bridge.core.analytics

import java.io.IOException

/**
 * Итог одной отправки.
 *
 * - [Answer] — получен ответ с кодом [Answer.status] и телом [Answer.body].
 * - [TransportFailure] — ответа нет; [timedOut] отличает таймаут от прочих
 *   ошибок ввода-вывода.
 */
sealed interface TransportResult {
    data class Answer(val status: Int, val body: String) : TransportResult
    /**
     * cause keeps the I/O exception; timedOut separates a timeout from other I/O errors.
     */
    data class TransportFailure(val cause: IOException, val timedOut: Boolean) : TransportResult
}

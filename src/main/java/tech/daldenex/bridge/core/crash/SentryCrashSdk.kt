/*
 * Sends crash data to Sentry in two forms. Uncaught JVM errors become FATAL events, wrapped in an
 * unhandled mechanism that carries the thread. Python reports become ERROR events built by hand
 * from a type and frame strings, tagged as python and fingerprinted. flush blocks for up to the
 * given timeout so that queued events can go out before the process ends.
 */
package tech.daldenex.bridge.core.crash

import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.exception.ExceptionMechanismException
import io.sentry.protocol.Mechanism
import io.sentry.protocol.SentryException
import io.sentry.protocol.SentryStackFrame
import io.sentry.protocol.SentryStackTrace

/**
 * [CrashSdk] поверх Sentry SDK.
 */
public class SentryCrashSdk : CrashSdk {
    public override fun captureUncaught(
        thread: Thread,
        error: Throwable,
    ) {
        val mechanism =
            Mechanism().apply {
                type = UNCAUGHT_MECHANISM
                // Marking the mechanism as not handled makes Sentry record the error as unhandled.
                isHandled = false
            }
        val event = SentryEvent(ExceptionMechanismException(mechanism, error, thread))
        event.level = SentryLevel.FATAL
        Sentry.captureEvent(event, Hint())
    }

    public override fun capturePython(report: PythonErrorReport) {
        val exception =
            SentryException().apply {
                type = report.type
                stacktrace = SentryStackTrace(report.frames.map(::frameOf))
            }
        val event = SentryEvent()
        event.level = SentryLevel.ERROR
        event.exceptions = listOf(exception)
        // Группировка по типу и file:line: события с одной и той же
        // сигнатурой схлопываются в одно issue.
        event.fingerprints = listOf(report.type, report.fileLine)
        event.setTag(TAG_SOURCE, SOURCE_PYTHON)
        Sentry.captureEvent(event, Hint())
    }

    public override fun flush(timeoutMs: Long) {
        Sentry.flush(timeoutMs)
    }

    /**
     * `<file>:<line> <func>` -> Sentry-фрейм.
     */
    private fun frameOf(line: String): SentryStackFrame {
        // Splits at the first space: "app/main.py:42 run" gives filename "app/main.py", lineno 42
        // and function "run". Without a space the function is empty, and a non-numeric line gives
        // a null lineno.
        val location = line.substringBefore(' ')
        return SentryStackFrame().apply {
            filename = location.substringBeforeLast(':')
            lineno = location.substringAfterLast(':', "").toIntOrNull()
            function = line.substringAfter(' ', "")
            isInApp = true
        }
    }

    public companion object {
        public const val UNCAUGHT_MECHANISM = "UncaughtExceptionHandler"
        public const val SOURCE_PYTHON = "python"

        /** Sentry-тег источника события. */
        public const val TAG_SOURCE = "source"
    }
}

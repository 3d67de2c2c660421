package tech.daldenex.bridge.core.crash

/**
 * Что обработке падений нужно от SDK отчётов ([SentryCrashSdk] в приложении).
 */
public interface CrashSdk {
    public fun captureUncaught(thread: Thread, error: Throwable)

    public fun capturePython(report: PythonErrorReport)

    public fun flush(timeoutMs: Long)
}

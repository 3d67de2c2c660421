package tech.daldenex.bridge.core.crash

import java.io.File
import java.io.IOException
import tech.daldenex.bridge.core.BridgeLog

/**
 * Отключает отчеты о падениях после [MAX_SDK_CRASHES] падений внутри Sentry SDK
 * подряд в одной версии приложения. Счетчик хранится в [file] вместе с versionCode.
 */
class KillSwitch(
    private val file: File,
    private val versionCode: Int,
    private val log: BridgeLog,
) {
    private val lock = Any()

    sealed interface Start {
        /** SDK можно запускать. */
        data object Run : Start

        /** SDK выключен после [crashes] падений. */
        data class Off(val crashes: Int) : Start
    }

    /** Содержимое файла счетчика. */
    private class State(val versionCode: Int, val crashes: Int)

    fun onStart(): Start = synchronized(lock) {
        val prev = read()
        // Новая версия начинает счет заново.
        if (prev.versionCode != versionCode) write(0)
        val crashes = if (prev.versionCode == versionCode) prev.crashes else 0
        /**
         * At MAX_SDK_CRASHES the counter is not reset here; Off is returned on every start until
         * something writes 0.
         */
        if (crashes >= MAX_SDK_CRASHES) Start.Off(crashes) else Start.Run
    }

    /**
     * Фатальное падение: если первый кадр вне фреймворка принадлежит SDK,
     * счетчик растет, иначе сбрасывается.
     */
    fun onCrash(error: Throwable) = synchronized(lock) {
        // If every frame is a framework frame, root is null, isSdk is false and the counter
        // resets.
        val root = error.stackTrace.firstOrNull { frame ->
            FRAMEWORK_PREFIXES.none { frame.className.startsWith(it) }
        }
        val isSdk = root?.className?.startsWith(SDK_PACKAGE) == true

        val prev = read()
        val crashes = if (prev.versionCode == versionCode) prev.crashes else 0
        // Any non-SDK crash resets the count, so only uninterrupted SDK crashes reach the limit.
        write(if (isSdk) crashes + 1 else 0)
    }

    /** Приложение проработало без падений: счетчик обнуляется. */
    fun onHealthy() = synchronized(lock) { write(0) }

    /** Планирует [onHealthy] через [HEALTHY_AFTER_MS]. */
    fun armHealthyReset(schedule: (delayMs: Long, task: Runnable) -> Unit) {
        // The task takes the lock through onHealthy, so it may run on any thread.
        schedule(HEALTHY_AFTER_MS, Runnable { onHealthy() })
    }

    private fun read(): State {
        // A missing, unreadable or corrupt file yields NO_VERSION, so the counter starts again
        // from 0.
        if (!file.isFile) return State(NO_VERSION, 0)
        val lines = try {
            file.readLines()
        } catch (e: IOException) {
            log.warn("KillSwitch: counter file unreadable, counter 0: ${e.message}")
            return State(NO_VERSION, 0)
        }
        val versionCode = lines.getOrNull(0)?.trim()?.toIntOrNull()
        val crashes = lines.getOrNull(1)?.trim()?.toIntOrNull()
        if (versionCode == null || crashes == null) {
            log.warn("KillSwitch: counter file corrupt, counter 0")
            return State(NO_VERSION, 0)
        }
        // A negative stored count is read as 0.
        return State(versionCode, crashes.coerceAtLeast(0))
    }

    private fun write(crashes: Int) {
        try {
            file.parentFile?.mkdirs()
            // Two lines, versionCode then count, in the form read() parses.
            file.writeText("$versionCode\n$crashes\n")
        } catch (e: IOException) {
            log.warn("KillSwitch: counter not written: ${e.message}")
        }
    }

    companion object {
        const val FILE_NAME = "crash-killswitch.txt"

        const val MAX_SDK_CRASHES = 3

        const val HEALTHY_AFTER_MS = 60_000L

        private const val SDK_PACKAGE = "io.sentry."

        /** Пакеты, кадры которых пропускаются при поиске источника падения. */
        private val FRAMEWORK_PREFIXES = listOf(
            "java.",
            "javax.",
            "kotlin.",
            "android.",
            "dalvik.",
            "libcore.",
            "sun.",
            "com.android.",
        )

        /** Версия при отсутствующем или испорченном файле. */
        private const val NO_VERSION = Int.MIN_VALUE
    }
}

package tech.daldenex.bridge.android

import android.app.Application
import java.io.File
import tech.daldenex.bridge.core.CrashRecorder
import tech.daldenex.bridge.core.FileBridgeLog

/**
 * Process-wide setup of the log and crash pipeline, run at application start.
 *
 * [CrashReporting.start] installs crash reporting, [CrashRecorder] is installed
 * as the default recorder, and [AnalyticsRuntime.start] starts analytics.
 */
open class DaldenexApplication : Application() {

    /** One shared [FileBridgeLog] writing under `files/logs`. */
    val fileLog: FileBridgeLog by lazy {
        // Although lazy, onCreate touches it first, so it is built at process start. The
        // timestamps are wall-clock milliseconds.
        FileBridgeLog(File(filesDir, "logs"), { System.currentTimeMillis() })
    }

    override fun onCreate() {
        super.onCreate()
        // Share the sink with the rest of this process.
        FileLogSink.set(fileLog)
        // 1) Crash reporting first, so later failures are recorded.
        CrashReporting.start(this, fileLog)
        // 2) Route internal faults into the same log.
        CrashRecorder.installAsDefault(fileLog)
        // 3) Analytics, after the crash handling is in place.
        AnalyticsRuntime.start(this)
    }
}

/*
 * Builds the process's analytics engine and keeps the single device-id store. start reads the
 * device id through deviceIdStore, builds the engine with a fresh random session id, wall and
 * elapsed clocks and an HTTP network whose URL comes from BuildConfig, then publishes it in
 * engine, hands its marker to CrashHandler, and only then starts it.
 */
package tech.daldenex.bridge.android

import android.app.Application
import android.content.Context
import android.os.SystemClock
import java.io.File
import java.util.UUID
import tech.daldenex.bridge.BuildConfig
import tech.daldenex.bridge.core.analytics.AnalyticsClocks
import tech.daldenex.bridge.core.analytics.AnalyticsContext
import tech.daldenex.bridge.core.analytics.AnalyticsEngine
import tech.daldenex.bridge.core.analytics.AnalyticsNetwork
import tech.daldenex.bridge.core.analytics.CrashHandler
import tech.daldenex.bridge.core.analytics.DeviceIdStore
import tech.daldenex.bridge.core.analytics.HttpAnalyticsTransport

/**
 * The process's analytics: one engine over `files/analytics`, sending to
 * [BuildConfig.ANALYTICS_URL], and the one device-id store that analytics, crash tags and the
 * update check share.
 */
object AnalyticsRuntime {
    /**
     * Logs go to logcat under "Analytics" and also to the file log once FileLogSink has one.
     */
    private val log = AndroidLog("Analytics", FileLogSink::get)

    @Volatile private var store: DeviceIdStore? = null

    /** The running engine, once [start] has run. */
    @Volatile var engine: AnalyticsEngine? = null
        private set

    fun start(app: Application) {
        // Once an engine has been published, later calls return at once.
        if (engine != null) return
        val next = AnalyticsEngine(
            File(app.filesDir, "analytics"),
            AnalyticsContext(
                BuildConfig.VERSION_NAME,
                AnalyticsContext.envFor(BuildConfig.DEBUG),
                deviceIdStore(app).get(),
                UUID.randomUUID().toString(),
            ),
            AnalyticsNetwork(HttpAnalyticsTransport()) { BuildConfig.ANALYTICS_URL },
            AnalyticsClocks(System::currentTimeMillis, SystemClock::elapsedRealtime),
            log,
        )
        engine = next
        CrashHandler.install(next.marker)
        next.start()
    }

    /**
     * The lock makes every caller share the one store that the first call creates, whichever
     * Context it passes.
     */
    @Synchronized
    internal fun deviceIdStore(c: Context): DeviceIdStore =
        store ?: DeviceIdStore(File(c.filesDir, "device-id.txt"), log).also { store = it }
}

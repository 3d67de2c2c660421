package tech.daldenex.bridge.android

import android.app.Application
import android.os.Build
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import tech.daldenex.bridge.BuildConfig
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.crash.CleanContext
import tech.daldenex.bridge.core.crash.CleanSources
import tech.daldenex.bridge.core.crash.CrashConfig
import tech.daldenex.bridge.core.crash.CrashPaths
import tech.daldenex.bridge.core.crash.CrashRuntime
import tech.daldenex.bridge.core.crash.CrashStartInput
import tech.daldenex.bridge.core.crash.CrashTags
import tech.daldenex.bridge.core.crash.PythonErrorReport

/**
 * The bridge to the Sentry SDK on Android.
 *
 * `start()` brings the crash path up once. The init options keep ANR detection on with a 5s
 * timeout and no thread dumps, and turn off lifecycle / system-event / network breadcrumbs,
 * screenshots, view-hierarchy attachment, auto tracing, frame tracking, the NDK, scope sync,
 * the root check and external-storage context.
 */
object CrashReporting {
    /**
     * Passed to Sentry as the ANR timeout interval: 5000 ms.
     */
    private const val ANR_TIMEOUT_MS = 5000L

    // Written once by start() before the engine runs.
    private val sources = AtomicReference<CleanSources?>()
    /**
     * Non-null means start() won; every report call checks it, so calls before start are dropped.
     */
    private val runtime = AtomicReference<CrashRuntime?>()

    /**
     * Bring the crash path up. Idempotent (a second call is a no-op); a start failure is logged
     * and leaves the reporter off rather than crashing the app.
     */
    fun start(app: Application, log: BridgeLog) {
        // Any throw while building or starting is caught and logged; the `return` below leaves
        // start() directly and logs nothing.
        runCatching {
            // The laptop names are read from the store each time the lambda runs, not captured at
            // start.
            val robot = CleanSources { sharedPreferencesTrustedLaptopStore(app, log).list().map { it.name } }
            robot.setRobot(RobotName.get(app))
            val next = CrashRuntime(log)
            // Only the first caller to set runtime goes on; a later call's CleanSources and
            // CrashRuntime are discarded. If anything below throws, runtime stays set, so a retry
            // is a no-op.
            if (!runtime.compareAndSet(null, next)) return
            sources.set(robot)
            next.start(startInput(app, robot), ::scheduleOnce)
        }.onFailure { log.error("CrashReporting: start failed, the reporter stays off", it) }
    }

    /** A Python crash report; a no-op until started. */
    fun reportPython(report: PythonErrorReport) {
        // Null-safe, so reports made before start() are lost rather than queued.
        runtime.get()?.reportPython(report)
    }

    /** An uncaught bridge exception; a no-op until started. */
    fun reportBoundary(error: Throwable) {
        runtime.get()?.reportBoundary(error)
    }

    /** The robot's name, once known; no-op before start. */
    fun setRobotName(name: String?) = sources.get()?.setRobot(name)

    /** The clean context — empty until started. */
    fun cleanContext(): CleanContext = sources.get()?.context() ?: CleanContext()

    /**
     * Everything the core needs comes in through this input; the Sentry SDK itself is touched only
     * inside applyInit.
     */
    private fun startInput(app: Application, robot: CleanSources): CrashStartInput = CrashStartInput(
        config = CrashConfig(
            dsn = BuildConfig.GLITCHTIP_DSN_ANDROID,
            release = "android-bridge@0.8.25",
            debugBuild = false,
            cacheDir = CrashPaths(app.filesDir).cacheDir,
            versionCode = 73,
        ),
        paths = CrashPaths(app.filesDir),
        cleanContext = robot::context,
        tags = CrashTags(
            deviceId = { AnalyticsRuntime.deviceIdStore(app).peek() },
            androidVersion = { Build.VERSION.RELEASE },
        ),
        now = System::currentTimeMillis,
        applyInit = { configure ->
            SentryAndroid.init(app) { options: SentryAndroidOptions ->
                configure(options)
                // Runs after the core's configure, so these Android settings win over anything it
                // sets on the same options.
                configureAndroid(options)
            }
        },
    )

    private fun configureAndroid(options: SentryAndroidOptions) {
        // ANR detection on with a 5s interval, without thread dumps.
        options.isAnrEnabled = true
        options.anrTimeoutIntervalMillis = ANR_TIMEOUT_MS
        options.setAttachAnrThreadDump(false)
        // System/UI breadcrumb sources off.
        options.isEnableActivityLifecycleBreadcrumbs = false
        options.isEnableAppLifecycleBreadcrumbs = false
        options.isEnableSystemEventBreadcrumbs = false
        options.isEnableAppComponentBreadcrumbs = false
        options.isEnableNetworkEventBreadcrumbs = false
        // No screenshots or view hierarchy, and no auto activity/frame tracing.
        options.isAttachScreenshot = false
        options.isAttachViewHierarchy = false
        options.isEnableAutoActivityLifecycleTracing = false
        options.isEnableFramesTracking = false
        // NDK off, and scope sync to the NDK off with it.
        options.isEnableNdk = false
        options.isEnableScopeSync = false
        // No root probe.
        options.isEnableRootCheck = false
        // No external-storage context gathering.
        options.isCollectExternalStorageContext = false
    }

    // Daemon thread, so the healthy timer never blocks process exit.
    private fun scheduleOnce(delayMs: Long, task: Runnable) {
        // A new single-thread pool per call; the daemon thread cannot keep the process alive.
        val scheduler = ScheduledThreadPoolExecutor(1) { runnable ->
            Thread(runnable, "crash-healthy-timer").apply { isDaemon = true }
        }
        scheduler.schedule(task, delayMs, TimeUnit.MILLISECONDS)
        // shutdown() right after schedule still lets the already-delayed task run by default, then
        // the thread ends, so nothing leaks.
        scheduler.shutdown()
    }
}

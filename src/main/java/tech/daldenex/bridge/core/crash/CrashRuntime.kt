package tech.daldenex.bridge.core.crash

import tech.daldenex.bridge.core.BridgeLog

/**
 * Der Absturzpfad der App: fragt den Notschalter, haengt Filter, Drossel und Cache-Grenze an die
 * SDK-Optionen, initialisiert das SDK, setzt [SentryCrashLink] als globalen Handler und nimmt
 * danach Python-Fehler an. Ist der Notschalter aus, bleibt alles aus und Berichte verfallen.
 */
class CrashRuntime(private val log: BridgeLog) {

    @Volatile private var reporter: PythonErrorReporter? = null

    fun start(input: CrashStartInput, schedule: (Long, Runnable) -> Unit) {
        val killSwitch = KillSwitch(input.paths.killSwitchFile, input.config.versionCode, log)
        val verdict = killSwitch.onStart()
        if (verdict is KillSwitch.Start.Off) {
            log.warn("CrashRuntime: crash reports off after ${verdict.crashes} SDK crashes in a row")
            return
        }
        val cap = EnvelopeCacheCap(input.paths.cacheDir, input.now)
        cap.purgeOld()
        val cleaner = EventCleaner(input.cleanContext)
        val filter = CrashEventFilter(cleaner, CrashThrottle(input.paths.throttleFile, input.now, log), input.tags, cap, log)
        val crumbs = BreadcrumbFilter(cleaner, log)
        input.applyInit { options -> CrashOptions.apply(options, input.config, filter, crumbs) }
        val sdk = SentryCrashSdk()
        SentryCrashLink.install(sdk, killSwitch)
        killSwitch.armHealthyReset(schedule)
        reporter = PythonErrorReporter(sdk, log)
    }

    fun reportPython(report: PythonErrorReport) {
        reporter?.report(report)
    }

    fun reportBoundary(error: Throwable) {
        reporter?.reportBoundary(error)
    }
}

package tech.daldenex.bridge.android

import android.net.Uri
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tech.daldenex.bridge.BuildConfig
import tech.daldenex.bridge.ShadowBoardUsbManager
import tech.daldenex.bridge.UsbBoard
import tech.daldenex.bridge.core.crash.PythonErrorReport
import tech.daldenex.stubs.ReportServer
import tech.daldenex.bridge.eventually

// Instrumenting the stand-in's package gives this class a sandbox of its own, so the process-wide
// crash and analytics runtimes start with its first app, while the stand-in listens.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBoardUsbManager::class], instrumentedPackages = ["tech.daldenex.stubs"])
class ReportsTest {
    companion object {
        private val folder = File("target/test-reports")
        private lateinit var server: HttpServer

        // Up before the app starts, at the address the build gives the app (pom.xml: glitchtip.dsn, analytics.url).
        @JvmStatic @BeforeClass
        fun serve() {
            folder.deleteRecursively()
            server = ReportServer.serve(folder, Uri.parse(BuildConfig.ANALYTICS_URL).port)
        }

        @JvmStatic @AfterClass
        fun stop() = server.stop(0)
    }

    private fun eventually(what: String, check: () -> Boolean) = eventually({ what }, check = check)

    private fun envelopes() = File(folder, "crash").listFiles().orEmpty().map { it.readText() }

    @Test
    fun aPythonReportAndAnUncaughtCrashReachTheServerWithTheirTags() {
        CrashReporting.reportPython(PythonErrorReport("ValueError", "program_runner.py:80", listOf("program_runner.py:80 run")))
        eventually("the Python report arrives") { envelopes().any { "\"type\":\"ValueError\"" in it } }
        // The tags the code sets; their values pass TextCleaner, whose patterns are hidden in the
        // source, so some arrive as «<скрыто>».
        val tags = envelopes().first { "ValueError" in it }.substringAfter("\"tags\":{").substringBefore("}")
        assertTrue(tags, listOf("\"source\"", "\"device_id\":\"android-", "\"platform\":\"android\"", "\"os_version\"").all { it in tags })
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("сбой на роботе"))
        eventually("the crash arrives") { envelopes().any { "IllegalStateException" in it } }
    }

    @Test
    fun appStartedAndTheBoardsConnectionAreSentAsAnalytics() {
        UsbBoard.reset()
        val service = Robolectric.buildService(BridgeService::class.java).create().get()
        try {
            UsbBoard.plug(permission = true)
            eventually({ "the board answers" }, service) { service.status.boardAnswering }
            eventually("app.started is sent at start") { File(folder, "analytics.jsonl").takeIf { it.exists() }?.readText().orEmpty().contains("\"name\":\"app.started\"") }
            // The board's connect waits in the queue for the sender's next minute.
            AnalyticsRuntime.engine!!.flush()
            val queued = File(service.filesDir, "analytics/queue.jsonl").readText()
            assertTrue(queued, "\"name\":\"module.connected\"" in queued && "10c4:ea60" in queued)
        } finally {
            UsbBoard.reset()
            service.onDestroy()
        }
    }
}

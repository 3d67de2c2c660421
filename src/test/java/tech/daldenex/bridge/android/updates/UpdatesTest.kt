package tech.daldenex.bridge.android.updates

import android.net.Uri
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tech.daldenex.bridge.IdeClient
import tech.daldenex.bridge.ShadowBoardUsbManager
import tech.daldenex.bridge.ShadowInstallSession
import tech.daldenex.bridge.UsbBoard
import tech.daldenex.bridge.android.BridgeService
import tech.daldenex.bridge.core.IdeMessage
import tech.daldenex.bridge.core.updates.FlashOutcome
import tech.daldenex.bridge.core.updates.RunContext
import tech.daldenex.stubs.UpdatePortal
import tech.daldenex.bridge.eventually

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBoardUsbManager::class, ShadowInstallSession::class])
class UpdatesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val folder = File("target/test-updates").apply { deleteRecursively() }
    private val installer = File(folder.parentFile, "test-installer.apk").apply { writeBytes(ByteArray(30_000) { (it % 251).toByte() }) }
    private lateinit var portal: HttpServer
    private lateinit var service: BridgeService

    @Before
    fun start() {
        UsbBoard.reset()
        ShadowInstallSession.committed.clear()
        UpdatePortal.publish(folder, "0.9.0", installer, "новое")
        // The portal's address is the build's setting (pom.xml: update.portal.url).
        portal = UpdatePortal.serve(folder, Uri.parse(AndroidUpdates.PORTAL_URL).port)
        service = Robolectric.buildService(BridgeService::class.java).create().get()
    }

    @After
    fun stop() {
        service.onDestroy()
        portal.stop(0)
        UsbBoard.reset()
    }

    private fun eventually(what: String, check: () -> Boolean) = eventually({ "$what: ${service.updates.state}" }, service, check = check)

    @Test
    fun aNewerVersionIsFoundDownloadedVerifiedAndHandedToTheInstaller() {
        eventually("the check at start finds 0.9.0") { service.updates.state == AndroidUpdates.State.Available("0.9.0", "портала", "новое") }
        assertTrue(File(folder, "checkins.log").readText().contains("\"version\":\"0.8.25\""))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(AndroidUpdates.State.AwaitingConfirmation("0.9.0"), service.updates.downloadAndInstall())
        assertEquals(listOf(app.packageName), app.packageManager.packageInstaller.allSessions.map { it.appPackageName })
        ShadowInstallSession.verdict(app, ok = true)
        eventually("the system's verdict reaches the card") { service.updates.state == AndroidUpdates.State.UpToDate }
    }

    @Test
    fun aTamperedDownloadIsRefused() {
        eventually("the check finds 0.9.0") { service.updates.state is AndroidUpdates.State.Available }
        service.updates.prefetch(service.updates.state) // runs after the background one, which may have kept the file
        File(app.cacheDir, "updates").deleteRecursively()
        File(folder, "android-0.9.0.apk").appendBytes(byteArrayOf(1))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(service.updates.downloadAndInstall() is AndroidUpdates.State.Failed)
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun anRbuFileIsVerifiedAndInstalledAndAForgedOneRefused() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val rbu = File(folder, "android-0.9.0.rbu")
        assertEquals(AndroidUpdates.State.AwaitingConfirmation("0.9.0"), service.updates.applyFromFile(Uri.fromFile(rbu)))
        ShadowInstallSession.verdict(app, ok = true)
        eventually("installed") { service.updates.state == AndroidUpdates.State.UpToDate }

        // The same installer signed by someone else's key.
        val forger = File(folder.parentFile, "forger.key").apply { writeText("-----BEGIN PRIVATE KEY-----\n" + java.util.Base64.getEncoder().encodeToString(ByteArray(48) { 7 }) + "\n-----END PRIVATE KEY-----\n") }
        val forged = File(folder.parentFile, "forged").apply { deleteRecursively() }
        UpdatePortal.publish(forged, "0.9.1", installer, key = forger)
        assertEquals(AndroidUpdates.State.Failed("подпись обновления не сходится"), service.updates.applyFromFile(Uri.fromFile(File(forged, "android-0.9.1.rbu"))))
    }

    @Test
    fun anInstallWaitsWhileAProgramRuns() {
        eventually("the check finds 0.9.0") { service.updates.state is AndroidUpdates.State.Available }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        IdeClient.trusted(service.lanHost.store).use { ide ->
            ide.send { IdeMessage.Run(it, "r1", "python", "robot.wait(30)", false) }
            eventually("the run starts") { service.status.runningRunId == "r1" }
            assertEquals(AndroidUpdates.State.Failed(RunContext.TEXT_PROGRAM_RUNNING), service.updates.downloadAndInstall())
            assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
        }
    }

    @Test
    fun theFirmwareInTheAppIsFlashedToTheBoard() {
        UsbBoard.plug(permission = true)
        eventually("the board answers") { service.status.boardAnswering }
        var outcome: FlashOutcome? = null
        service.flashBoardFirmware({ _, _ -> }) { outcome = it }
        eventually("the board answers the flash") { outcome != null }
        assertTrue(outcome.toString(), outcome is FlashOutcome.Accepted)
        assertEquals("UM6152", UsbBoard.board!!.firmware.toString().replace(" ", ""))
    }
}

package tech.daldenex.bridge.core.updates

import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.daldenex.stubs.UpdatePortal

class UpdateRulesTest {
    private val root = File("target/test-update-rules").apply { deleteRecursively() }
    private val installer = File(root, "installer.apk").apply { parentFile.mkdirs(); writeBytes(ByteArray(5000) { it.toByte() }) }
    private val servers = ArrayList<HttpServer>()
    private val key = File("src/main/assets/signing.pub").readText().let(UpdateSignature::loadPublicKey)

    @After
    fun stop() = servers.forEach { it.stop(0) }

    /** A server holding [versions], signed with [signer]; returns its base URL. */
    private fun source(name: String, vararg versions: String, signer: File = File("stubs/update-portal/signing.key")): String {
        val folder = File(root, name)
        versions.forEach { UpdatePortal.publish(folder, it, installer, key = signer) }
        folder.mkdirs()
        return "http://127.0.0.1:" + UpdatePortal.serve(folder, 0).also { servers += it }.address.port
    }

    private fun service(portal: String, teacher: String? = null, installed: String = "0.8.25") = UpdateService(
        UpdateService.Config(Kind.ANDROID, Platform.ANDROID, Arch.UNIVERSAL, installedVersion = installed,
            downloadDir = File(root, "downloads"), portalBaseUrl = portal, teacherBaseUrl = teacher, deviceId = "d1", firmwareVersion = null),
        key,
    )

    @Test
    fun theTeacherWinsATieAndTheNewestVersionWinsByNumberNotText() {
        val tie = service(source("portal", "0.9.0"), source("teacher", "0.9.0")).check() as UpdateService.CheckResult.Available
        assertTrue(tie.source is TeacherSource)
        val newer = service(source("portal2", "0.10.0"), source("teacher2", "0.9.0")).check() as UpdateService.CheckResult.Available
        assertEquals("0.10.0", newer.manifest.version)
        assertTrue(newer.source is PortalSource)
        assertEquals(UpdateService.CheckResult.UpToDate, service(source("portal3", "0.8.25")).check())
        assertTrue(Semver.compare("1.0.0-beta", "1.0.0") < 0)
    }

    @Test
    fun aBadSignatureIsRefusedWithoutHidingAGoodSource() {
        val forger = File(root, "forger.key").apply { writeText("-----BEGIN PRIVATE KEY-----\n" + java.util.Base64.getEncoder().encodeToString(ByteArray(48) { 3 }) + "\n-----END PRIVATE KEY-----\n") }
        val forged = source("forged", "0.9.5", signer = forger)
        val alone = service(forged).check() as UpdateService.CheckResult.Unavailable
        assertTrue(alone.reason, alone.reason.contains("подпись обновления не сходится"))
        val found = service(source("good", "0.9.0"), forged).check() as UpdateService.CheckResult.Available
        assertEquals("0.9.0", found.manifest.version)
        assertEquals(5000L, service(source("good2", "0.9.0")).run { download(found.manifest, sources().first()).length() })
    }

    @Test
    fun aWithdrawnVersionIsMarkedAndTheMarkFollowsTheVerdict() {
        val portal = source("withdrawn", "0.9.0")
        File(root, "withdrawn/withdrawn.txt").writeText("0.8.25\n")
        assertEquals(true, service(portal).checkWithdrawn())
        assertEquals(false, service(portal, installed = "0.9.0").checkWithdrawn())
        assertNull(service("http://127.0.0.1:1").checkWithdrawn())
        assertTrue(isWithdrawn("0.8.25", listOf("0.8.25")))
        assertFalse(isWithdrawn("0.8.25", listOf("0.8.24")))
        assertEquals(true, WithdrawnFlag.update(old = null, verdict = true, newerAvailable = true))
        assertEquals(true, WithdrawnFlag.update(old = true, verdict = null, newerAvailable = false))
        assertNull(WithdrawnFlag.update(old = true, verdict = false, newerAvailable = true))
    }

    @Test
    fun aUstarArchiveKeepsTheLongPathsOfItsEntries() {
        val tree = File(root, "tree")
        val name = "a".repeat(60) + "/" + "b".repeat(60) + "/installer.apk"
        File(tree, name).apply { parentFile.mkdirs(); writeText("apk") }
        val archive = File(root, "long.tar.gz")
        assertEquals(0, ProcessBuilder("tar", "czf", archive.path, "--format=ustar", "-C", tree.path, name).inheritIO().start().waitFor())
        assertEquals(listOf(name), TarGz.extract(archive.inputStream(), File(root, "out")).map { it.name })
        assertEquals("apk", File(root, "out/$name").readText())
    }
}

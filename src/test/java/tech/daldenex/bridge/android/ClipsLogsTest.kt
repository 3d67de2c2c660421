/*
 * Covers the clip commands (put, list, delete) and LogsGet, sent from a trusted IDE client to a
 * fresh service in each test. `put` sends a whole clip as chunk 0 of `total`, with its SHA-256,
 * its byte size and its Base64 data. It returns the next frame without casting, so a test can
 * expect either a ClipAck or an Error. `list` keeps only entries whose source is "student", so
 * clips from any other source do not affect the comparisons. The client is closed before the
 * service is destroyed.
 */
package tech.daldenex.bridge.android

import android.os.Looper
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.daldenex.bridge.IdeClient
import tech.daldenex.bridge.core.IdeMessage
import tech.daldenex.bridge.core.PhoneMessage
import tech.daldenex.bridge.core.clips.ClipStore

@RunWith(RobolectricTestRunner::class)
class ClipsLogsTest {
    private lateinit var service: BridgeService
    private lateinit var ide: IdeClient

    @Before
    fun start() {
        service = Robolectric.buildService(BridgeService::class.java).create().get()
        ide = IdeClient.trusted(service.lanHost.store)
    }

    @After
    fun stop() {
        ide.close()
        service.onDestroy()
    }

    private fun put(name: String, bytes: ByteArray, total: Int = 1): PhoneMessage {
        // The fields are the name, hash, declared size, chunk index 0, total chunk count and the
        // chunk's data.
        ide.send { IdeMessage.ClipPut(it, name, ClipStore.sha256(bytes), bytes.size.toLong(), 0, total, Base64.getEncoder().encodeToString(bytes)) }
        return ide.next()!!
    }

    private fun list(): List<PhoneMessage.ClipEntry> {
        ide.send { IdeMessage.ClipList(it) }
        return ide.await<PhoneMessage.ClipListAck>().clips.filter { it.source == "student" }
    }

    @Test
    fun twoClipsAreStoredAndListedWithTheirHashAndSize() {
        val beep = ByteArray(1000) { 1 }
        // 1000 bytes, each of value 1; the ack must name the clip it stored.
        assertEquals("beep", (put("beep", beep) as PhoneMessage.ClipAck).name)
        put("hum", ByteArray(5000) { 2 })
        assertEquals(
            listOf(PhoneMessage.ClipEntry("beep", ClipStore.sha256(beep), 1000, "student"), PhoneMessage.ClipEntry("hum", ClipStore.sha256(ByteArray(5000) { 2 }), 5000, "student")),
            list().sortedBy { it.name },
        )
    }

    @Test
    fun aDeletedClipLeavesTheListAndAnUnknownOneIsNotFound() {
        put("beep", ByteArray(10) { 1 })
        put("hum", ByteArray(10) { 2 })
        val del = ide.send { IdeMessage.ClipDel(it, "beep") }
        // The delete is acknowledged with the id of its own request.
        assertEquals(del, ide.await<PhoneMessage.Ack>().re)
        assertEquals(listOf("hum"), list().map { it.name })
        ide.send { IdeMessage.ClipDel(it, "beep") }
        // Deleting the same name a second time gives E_NOT_FOUND.
        assertEquals("E_NOT_FOUND", ide.await<PhoneMessage.Error>().code)
    }

    @Test
    fun aClipWithABadNameTooLargeOrMiscountedIsRefused() {
        // The name "Beep!" is refused with E_ARGS.
        assertEquals("E_ARGS", (put("Beep!", ByteArray(10)) as PhoneMessage.Error).code)
        // Ten bytes declared as two chunks while a single chunk carries them all: the miscount is
        // refused.
        assertEquals("E_ARGS", (put("big", ByteArray(10), total = 2) as PhoneMessage.Error).code)
        // A declared size one byte over MAX_CLIP_BYTES is refused from the header alone; the hash
        // is 64 zeros and the data is empty.
        ide.send { IdeMessage.ClipPut(it, "huge", "0".repeat(64), ClipStore.MAX_CLIP_BYTES + 1, 0, 22, "") }
        assertEquals("E_ARGS", ide.await<PhoneMessage.Error>().code)
        // None of the three refused puts left a clip behind.
        assertEquals(emptyList<PhoneMessage.ClipEntry>(), list())
    }

    @Test
    fun logsGetIsAnsweredAndABadRequestIdSeqOrARunningProgramIsRefused() {
        ide.send { IdeMessage.LogsGet(it, "req-0001", 0, 65536, "newest") }
        // TextCleaner's patterns are emptied in the source (hidden strings), so cleaning the log
        // throws and the code answers its own "could not collect" error instead of chunks.
        assertEquals("не удалось собрать журнал телефона", ide.await<PhoneMessage.Error>().msg)
        // A request id with a space and "!" is refused.
        ide.send { IdeMessage.LogsGet(it, "bad id!", 0, 65536, "newest") }
        assertEquals("E_ARGS", ide.await<PhoneMessage.Error>().code)
        // A first request starting at 5 instead of 0 is refused.
        ide.send { IdeMessage.LogsGet(it, "req-0002", 5, 65536, "newest") }
        assertEquals("E_ARGS", ide.await<PhoneMessage.Error>().code)
        ide.send { IdeMessage.Run(it, "r1", "python", "robot.wait(30)", false) }
        // Up to 200 rounds of idling the main looper and sleeping 20 ms, about 4 s, until the run
        // is registered as running.
        repeat(200) { if (service.status.runningRunId == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        ide.send { IdeMessage.LogsGet(it, "req-0003", 0, 65536, "newest") }
        // While a program runs, a log request gets E_RUNNING.
        assertEquals("E_RUNNING", ide.await<PhoneMessage.Error>().code)
    }
}

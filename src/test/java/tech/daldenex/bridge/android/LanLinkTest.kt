/*
 * Tests the laptop link over the LAN: first pairing through a notification card, later proof of
 * identity on reconnect, wrong-code and unknown-laptop answers, and the UDP discovery beacon. The
 * owner's side is played through the notification manager. `card` waits for a card whose title
 * starts with the laptop prefix and which passes a predicate. `ownerTaps` fires an action of the
 * card that has actions and delivers the resulting service start. `shownCode` reads the code from
 * the card without actions.
 */
package tech.daldenex.bridge.android

import android.app.Notification
import android.app.NotificationManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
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
import tech.daldenex.bridge.IdeClient
import tech.daldenex.bridge.core.IdeMessage
import tech.daldenex.bridge.core.Json
import tech.daldenex.bridge.core.JsonValue
import tech.daldenex.bridge.core.PhoneMessage

@RunWith(RobolectricTestRunner::class)
class LanLinkTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: BridgeService

    @Before
    fun start() {
        service = Robolectric.buildService(BridgeService::class.java).create().get()
    }

    @After
    fun stop() = service.onDestroy()

    private fun card(has: (Notification) -> Boolean): Notification {
        // Up to 200 checks, 20 ms apart, about 4 s, because the card is posted from another
        // thread.
        repeat(200) {
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.startsWith("Ноутбук «") == true && has(it) }
                ?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no pairing card")
    }

    private fun ownerTaps(action: String) {
        // Sending the action's PendingIntent only records a service start, so the next line hands
        // that intent to onStartCommand by hand.
        card { it.actions != null }.actions.first { it.title == action }.actionIntent.send()
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
    }

    /**
     * Keeps the text after the code prefix and removes spaces, so "123 456" becomes "123456".
     */
    private fun shownCode(): String = card { it.actions == null }.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        .substringAfter("Код для ноутбука: ").replace(" ", "")

    @Test
    fun newLaptopPairsThenProvesItselfOnReconnect() {
        val laptop = IdeClient.Laptop()
        IdeClient().use { ide ->
            assertTrue(ide.pair(laptop, { ownerTaps("Разрешить") }, ::shownCode) is PhoneMessage.LanPaired)
            assertTrue(ide.next() is PhoneMessage.Hello)
            val ping = ide.send { IdeMessage.Ping(it) }
            assertEquals(ping, (ide.next() as PhoneMessage.Ack).re)
            ide.send { IdeMessage.GetStatus(it) }
            // With no board attached, the status link reads "disconnected".
            assertEquals("disconnected", ide.await<PhoneMessage.Status>().link)
        }
        IdeClient().use { ide ->
            assertTrue(ide.auth(laptop) is PhoneMessage.LanOk)
            assertTrue(ide.next() is PhoneMessage.Hello)
        }
    }

    @Test
    fun aWrongCodeLeavesAttemptsAndAStrangerIsRefused() {
        IdeClient().use { ide ->
            val answer = ide.pair(IdeClient.Laptop(), { ownerTaps("Разрешить") }) { "%06d".format((shownCode().toInt() + 1) % 1_000_000) }
            answer as PhoneMessage.Error
            // One wrong code leaves 2 attempts.
            assertEquals("bad_code" to 2L, answer.reason to answer.attemptsLeft)
        }
        IdeClient().use { ide ->
            val answer = ide.auth(IdeClient.Laptop()) as PhoneMessage.Error
            // A Laptop that never paired is refused as unknown.
            assertEquals("E_AUTH" to "unknown", answer.code to answer.reason)
        }
    }

    @Test
    fun aDiscoveryProbeGetsTheBeacon() {
        DatagramSocket().use { udp ->
            udp.soTimeout = 5000
            // The probe goes to loopback port 50506, and the beacon must name 50507 as its port
            // along with the service's robot id.
            val probe = "daldenex-discover".toByteArray()
            val reply = DatagramPacket(ByteArray(512), 512)
            // Up to 50 probes, each waiting 200 ms, since the listener may not be bound on the
            // first try.
            repeat(50) {
                udp.send(DatagramPacket(probe, probe.size, InetAddress.getLoopbackAddress(), 50506))
                try {
                    udp.soTimeout = 200
                    udp.receive(reply)
                    val beacon = Json.decode(String(reply.data, 0, reply.length)) as JsonValue.Obj
                    assertEquals(JsonValue.Num(50507, null), beacon.fields["port"])
                    assertEquals(JsonValue.Str(service.lanHost.robotId!!), beacon.fields["robot_id"])
                    return
                } catch (_: java.net.SocketTimeoutException) {
                }
            }
            throw AssertionError("no beacon")
        }
    }
}

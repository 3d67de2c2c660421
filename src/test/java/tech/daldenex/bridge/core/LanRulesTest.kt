package tech.daldenex.bridge.core

import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.daldenex.bridge.core.lan.InMemoryTrustedLaptopStore
import tech.daldenex.bridge.core.lan.LanAdmission
import tech.daldenex.bridge.core.lan.LanCardPort
import tech.daldenex.bridge.core.lan.LanCardView
import tech.daldenex.bridge.core.lan.LanClock
import tech.daldenex.bridge.core.lan.LanEncoding
import tech.daldenex.bridge.core.lan.LanEnvironment
import tech.daldenex.bridge.core.lan.LanHelloOutcome
import tech.daldenex.bridge.core.lan.LanPairStartOutcome
import tech.daldenex.bridge.core.lan.LanPeer
import tech.daldenex.bridge.core.lan.LanProofOutcome
import tech.daldenex.bridge.core.lan.TrustedLaptop
import tech.daldenex.pult.logic.PultAdmissionOutcome
import tech.daldenex.pult.logic.decidePultAdmission

class LanRulesTest {

    /** RFCOMM over pipes: each [connect] is one Bluetooth client. */
    private class FakeRfcomm : RfcommListenerFactory {
        val waiting = LinkedBlockingQueue<RfcommClientSocket>()
        override fun listen() = object : RfcommServerSocket {
            override fun accept(): RfcommClientSocket = waiting.take()
            override fun close() = Unit
        }

        fun connect(): Pair<java.io.BufferedReader, java.io.OutputStream> {
            val toPhone = PipedOutputStream()
            val phoneIn = PipedInputStream(toPhone, 65536)
            val fromPhone = PipedInputStream(65536)
            val phoneOut = PipedOutputStream(fromPhone)
            waiting.put(object : RfcommClientSocket {
                override val inputStream = phoneIn
                override val outputStream = phoneOut
                override fun remoteAddress() = "00:11:22:33:44:55"
                override fun close() { phoneIn.close(); phoneOut.close() }
            })
            return fromPhone.bufferedReader() to toPhone
        }
    }

    private fun pultHello(id: Long, pultId: String, token: String?) =
        (BtChannelCodec.encodeIde(IdeMessage.Hello(id, "pult", 1, listOf("role_pult"), pultId, "Пульт", token)) + "\n").toByteArray()

    private fun verdict(reader: java.io.BufferedReader): PultAdmissionOutcome {
        while (true) {
            val out = decidePultAdmission(BtChannelCodec.decodePhone(reader.readLine()), 1)
            if (out != PultAdmissionOutcome.Pending) return out
        }
    }

    @Test
    fun aNewPultNeedsTheScreensTokenAndIsKnownAfterwards() {
        val rfcomm = FakeRfcomm()
        val auth = PultAuth(InMemoryTrustedPultStore())
        lateinit var server: SppServer
        server = SppServer(rfcomm, provideHello = { HelloInfo(1, "phone", "app", "bt", PhoneHelloCaps.ALL) }, onFrameFromIde = { msg ->
            if (msg is IdeMessage.Hello) server.send { id -> PhoneMessage.Ack(id, msg.id) }
        }, pultAuth = auth)
        server.start()
        try {
            val pultId = UUID.randomUUID().toString()
            rfcomm.connect().let { (reader, out) ->
                out.write(pultHello(1, pultId, "ABCDEFGHJK"))
                assertEquals(PultAdmissionOutcome.Refused(PultAuth.MSG_REFUSED), verdict(reader))
            }
            val token = auth.openScreen()
            rfcomm.connect().let { (reader, out) ->
                out.write(pultHello(1, pultId, token))
                assertEquals(PultAdmissionOutcome.Admitted, verdict(reader))
                out.close()
            }
            auth.closeScreen()
            while (server.isConnected()) Thread.sleep(10)
            rfcomm.connect().let { (reader, out) ->
                out.write(pultHello(1, pultId, null))
                assertEquals(PultAdmissionOutcome.Admitted, verdict(reader))
            }
            assertEquals(listOf(pultId), auth.trustedList().map { it.pultId })
        } finally {
            server.stop()
        }
    }

    private class Clock(var now: Long = 1_000_000) : LanClock {
        override fun nowMs() = now
    }

    private val quietPeer = object : LanPeer {
        override fun onPairWait() = Unit
        override fun onPairCodeShown(phonePub: ByteArray, ttlSeconds: Int, attempts: Int) = Unit
        override fun onPairingEnded(reason: String) = Unit
        override fun onChallengeTimeout() = Unit
    }

    private fun nonce() = LanEncoding.base64Url(ByteArray(16) { it.toByte() })

    @Test
    fun aWrongProofIsRefusedAndADeniedCardStartsTheCooldown() {
        val store = InMemoryTrustedLaptopStore()
        val laptop = UUID.randomUUID().toString()
        store.put(TrustedLaptop(laptop, "Ноутбук", LanEncoding.base64Url(ByteArray(32) { 7 }), 0))
        val cards = mutableListOf<LanCardView>()
        val card = object : LanCardPort {
            override fun showCode(card: LanCardView) = Unit
            override fun showTapRequest(card: LanCardView) { cards += card }
            override fun close(cardId: Long) = Unit
        }
        val clock = Clock()
        val admission = LanAdmission(store, UUID.randomUUID().toString(), card, LanEnvironment(clock = clock))

        assertTrue(admission.hello(quietPeer, LanHello(laptop, "Ноутбук", nonce()), "10.0.0.5") is LanHelloOutcome.Challenge)
        val wrong = admission.proof(quietPeer, ByteArray(32)) as LanProofOutcome.Rejected
        assertEquals("bad_proof", wrong.reason)

        val stranger = UUID.randomUUID().toString()
        admission.hello(quietPeer, LanHello(stranger, "Чужой", nonce()), "10.0.0.6")
        assertEquals(LanPairStartOutcome.Waiting, admission.pairStart(quietPeer, robotHeldByOther = false))
        admission.tap(cards.single().cardId, allow = false)
        admission.hello(quietPeer, LanHello(stranger, "Чужой", nonce()), "10.0.0.6")
        val again = admission.pairStart(quietPeer, robotHeldByOther = false) as LanPairStartOutcome.Cooldown
        assertEquals(30L, again.seconds)
        clock.now += 30_000
        admission.ownerOpenedList()
        admission.hello(quietPeer, LanHello(stranger, "Чужой", nonce()), "10.0.0.6")
        assertEquals(LanPairStartOutcome.Waiting, admission.pairStart(quietPeer, robotHeldByOther = false))
    }

    @Test
    fun aSilentSessionIsDeadOnlyAfterItShowedHeartbeats() {
        fun view(idle: Long, beats: Boolean, pult: Boolean = false) =
            LanSessionLiveness.SessionView(isLan = true, heartbeatSeen = beats, isPult = pult, idleMs = idle, declaredHeartbeat = false)
        assertTrue(LanSessionLiveness.shouldCloseIdle(view(25_000, beats = true), 25_000))
        assertFalse(LanSessionLiveness.shouldCloseIdle(view(24_999, beats = true), 25_000))
        assertFalse(LanSessionLiveness.shouldCloseIdle(view(60_000, beats = false), 25_000))
        assertFalse(LanSessionLiveness.mayTakeOver(view(60_000, beats = true, pult = true), 15_000))
        assertTrue(LanSessionLiveness.mayTakeOver(view(15_000, beats = true), 15_000))
        assertFalse(LanSessionLiveness.busyForDiscovery(view(15_000, beats = true), 15_000))
        assertTrue(LanSessionLiveness.busyForDiscovery(view(1_000, beats = true), 15_000))
        assertFalse(LanSessionLiveness.busyForDiscovery(null, 15_000))
    }
}

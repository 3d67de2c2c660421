package tech.daldenex.bridge

import java.io.Closeable
import java.net.Socket
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import tech.daldenex.bridge.core.BtChannelCodec
import tech.daldenex.bridge.core.IdeMessage
import tech.daldenex.bridge.core.LanHello
import tech.daldenex.bridge.core.PhoneMessage
import tech.daldenex.bridge.core.lan.LanCrypto
import tech.daldenex.bridge.core.lan.LanEncoding
import tech.daldenex.bridge.core.lan.LanProtocol

/** Test helper: the laptop IDE's side of the LAN link, over loopback TCP. */
class IdeClient(port: Int = 50507) : Closeable {
    private val socket = Socket("127.0.0.1", port)
    private val inbox = LinkedBlockingQueue<Any>()
    private var nextId = 1L

    init {
        Thread({
            runCatching { socket.getInputStream().bufferedReader(Charsets.UTF_8).forEachLine { inbox.put(BtChannelCodec.decodePhone(it)) } }
            inbox.put(CLOSED)
        }, "ide-client").apply { isDaemon = true }.start()
    }

    fun send(build: (Long) -> IdeMessage): Long {
        val id = nextId++
        socket.getOutputStream().write((BtChannelCodec.encodeIde(build(id)) + "\n").toByteArray(Charsets.UTF_8))
        return id
    }

    /** The next frame, waiting up to [timeoutMs]; null once the phone closed the connection. */
    fun read(timeoutMs: Long = 20_000): PhoneMessage? {
        val m = inbox.poll(timeoutMs, TimeUnit.MILLISECONDS) ?: throw AssertionError("nothing from the phone in $timeoutMs ms")
        if (m === CLOSED) inbox.put(CLOSED)
        return m as? PhoneMessage
    }

    /** A frame if one is there within [ms], else null (also when closed). */
    fun poll(ms: Long): PhoneMessage? = inbox.poll(ms, TimeUnit.MILLISECONDS)?.let { if (it === CLOSED) { inbox.put(it); null } else it as PhoneMessage }

    /** The next frame that is not a status push. */
    fun next(): PhoneMessage? {
        while (true) {
            val m = read() ?: return null
            if (m !is PhoneMessage.Status) return m
        }
    }

    inline fun <reified T : PhoneMessage> await(): T {
        while (true) {
            val m = read() ?: throw AssertionError("closed while waiting for ${T::class.simpleName}")
            if (m is T) return m
        }
    }

    override fun close() = socket.close()

    companion object {
        private val CLOSED = Any()

        /** A laptop the robot already trusts, admitted over the LAN. */
        fun trusted(store: tech.daldenex.bridge.core.lan.TrustedLaptopStore): IdeClient {
            val laptop = Laptop().apply { pairKey = ByteArray(32) { it.toByte() } }
            store.put(tech.daldenex.bridge.core.lan.TrustedLaptop(laptop.id, laptop.name, LanEncoding.base64Url(laptop.pairKey!!), 0))
            return IdeClient().also {
                it.auth(laptop).let { answer -> check(answer is PhoneMessage.LanOk) { "not admitted: $answer" } }
                it.await<PhoneMessage.Hello>()
            }
        }
    }

    /** A laptop: its id, and the pair key once paired. */
    class Laptop(val id: String = UUID.randomUUID().toString(), val name: String = "Ноутбук") {
        var pairKey: ByteArray? = null
    }

    private fun hello(laptop: Laptop): ByteArray {
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // No heartbeat capability: this client sends no pings, so a long wait is no silence.
        send { IdeMessage.Hello(it, "test-ide", 1, emptyList(), lan = LanHello(laptop.id, laptop.name, LanEncoding.base64Url(nonce))) }
        return nonce
    }

    /**
     * Pairs [laptop] as new: [ownerAllows] plays the owner after lan_pair_wait, and [code]
     * reads the code the phone shows. Returns the frame that answers the pairing.
     */
    fun pair(laptop: Laptop, ownerAllows: () -> Unit, code: () -> String): PhoneMessage {
        hello(laptop)
        val challenge = next() as PhoneMessage.LanChallenge
        send { IdeMessage.LanPairStart(it) }
        next() as PhoneMessage.LanPairWait
        ownerAllows()
        val required = next() as PhoneMessage.LanPairRequired
        val phonePub = LanEncoding.decodeBase64Url(required.phonePub)!!
        val own = LanCrypto.generateKeyPair()
        val ids = LanProtocol.Ids(challenge.robotId, laptop.id)
        val keys = LanProtocol.derivePairKeys(LanCrypto.ecdh(own.privateKey, phonePub)!!, code(), ids, phonePub, own.publicSec1)
        send { IdeMessage.LanPair(it, LanEncoding.base64Url(own.publicSec1), LanEncoding.base64Url(LanProtocol.confirm(keys.confirmLaptop, "laptop", ids))) }
        val answer = next()!!
        if (answer is PhoneMessage.LanPaired) laptop.pairKey = keys.pair
        return answer
    }

    /** Proves a known laptop; returns the answer to lan_auth. */
    fun auth(laptop: Laptop): PhoneMessage {
        val nonceL = hello(laptop)
        val challenge = next() as PhoneMessage.LanChallenge
        val ids = LanProtocol.Ids(challenge.robotId, laptop.id)
        val proof = LanProtocol.authProof(laptop.pairKey ?: ByteArray(32), "laptop", ids, nonceL, LanEncoding.decodeBase64Url(challenge.nonceR)!!)
        send { IdeMessage.LanAuth(it, LanEncoding.base64Url(proof)) }
        return next()!!
    }
}

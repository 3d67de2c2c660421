/*
 * Runs the handshake for one LAN connection as a phase machine. A Hello frame in phase FIRST is
 * checked locally and then by LanAdmission, and a challenge moves the session to CHALLENGED. There
 * a LanAuth frame goes through the proof check, and a LanPairStart frame moves it to PAIRING,
 * where LanPair frames are checked. The peer callbacks let LanAdmission send pairing progress or
 * end the session while the gate waits. Every terminal path sets phase to DONE before it sends or
 * closes. After that onFrame drops each frame, so a session is admitted or refused once.
 */
package tech.daldenex.bridge.core.lan

import tech.daldenex.bridge.core.IdeMessage
import tech.daldenex.bridge.core.PhoneMessage
import tech.daldenex.bridge.core.PultAuth

/**
 * Ведёт LAN-сеанс от первого кадра до допуска или отказа: каждый шаг сверяется с [LanAdmission],
 * ответы уходят через [LanSessionPort].
 */
class LanSessionGate(
    private val admission: LanAdmission,
    private val port: LanSessionPort,
) {

    /** Обратные вызовы [LanAdmission] на время сопряжения и ожидания доказательства. */
    val peer: LanPeer = object : LanPeer {
        // The LanPairWait reply references the stored LAN_PAIR_START id and leaves the connection
        // open.
        override fun onPairWait() {
            val re = pairStartId
            port.sendWithoutClose { id -> PhoneMessage.LanPairWait(id, re) }
        }

        // The phone key is sent base64url-encoded, and TTL and attempts are widened to Long for
        // the message fields.
        override fun onPairCodeShown(phonePub: ByteArray, ttlSeconds: Int, attempts: Int) {
            val re = pairStartId
            port.send { id ->
                PhoneMessage.LanPairRequired(
                    id = id,
                    re = re,
                    phonePub = LanEncoding.base64Url(phonePub),
                    ttlS = ttlSeconds.toLong(),
                    attempts = attempts.toLong(),
                )
            }
        }

        // Only DENIED gets the denial text; any other reason shows the expiry text but is still
        // passed through as the reason.
        override fun onPairingEnded(reason: String) {
            refuse(
                re = pairStartId,
                code = "E_AUTH",
                message = if (reason == LanReason.DENIED) LanTexts.DENIED else LanTexts.EXPIRED,
                reason = reason,
            )
        }

        override fun onChallengeTimeout() {
            // Без ответа: соединение просто закрывается.
            phase = Phase.DONE
            // Setting DONE before closing makes onFrame ignore any frame that arrives while the
            // connection shuts.
            port.close()
        }
    }

    private enum class Phase { FIRST, CHALLENGED, PAIRING, DONE }

    @Volatile
    private var phase: Phase = Phase.FIRST
    /**
     * This is set only when admission answers Hello with a challenge, and admit needs it to hand
     * the session on.
     */
    private var hello: IdeMessage.Hello? = null

    // id кадра LAN_PAIR_START, на который ссылаются ответы сопряжения.
    @Volatile
    private var pairStartId: Long = 0L

    fun onFrame(msg: IdeMessage) {
        when (phase) {
            // Before anything else, only a Hello is accepted.
            Phase.FIRST -> onFirstFrame(msg)
            // После вызова допустимы только доказательство или начало сопряжения.
            Phase.CHALLENGED -> when (msg) {
                is IdeMessage.LanAuth -> onAuth(msg)
                is IdeMessage.LanPairStart -> onPairStart(msg)
                else -> refuse(msg.id, "E_AUTH", LanTexts.ORDER)
            }
            // In this phase, only LanPair frames are accepted.
            Phase.PAIRING -> onPairingFrame(msg)
            // Once refused, closed or admitted, frames are ignored.
            Phase.DONE -> Unit
        }
    }

    /** Отправляет ошибку в ответ на кадр [re] и закрывает соединение. */
    private fun refuse(re: Long, code: String, message: String, reason: String? = null) {
        // DONE is set first, so frames that race the send and close are dropped.
        phase = Phase.DONE
        port.sendThenClose { id -> PhoneMessage.Error(id, re, code, message, reason) }
    }

    private fun onFirstFrame(msg: IdeMessage) {
        // A first frame other than Hello is refused with an error that references its own id.
        if (msg !is IdeMessage.Hello) return refuse(msg.id, "E_AUTH", LanTexts.ORDER)
        if (msg.isPult) {
            return refuse(msg.id, "E_AUTH", PultAuth.MSG_LAN_ONLY)
        }
        val lan = msg.lan
        if (lan == null) {
            // Hello без LAN-части присылает старая версия IDE.
            return refuse(msg.id, "E_AUTH", LanTexts.UPDATE_IDE, reason = LanReason.UPDATE)
        }
        // remoteIp may be null and is passed on unchanged.
        when (val out = admission.hello(peer, lan, port.remoteIp)) {
            is LanHelloOutcome.Refused -> refuse(msg.id, "E_AUTH", out.message, out.reason)
            LanHelloOutcome.Busy ->
                refuse(msg.id, "E_BUSY", BUSY_TEXT)
            is LanHelloOutcome.Challenge -> {
                // Hello is stored and the laptop bound before the phase switch, so a later proof
                // or pairing can admit without a missing Hello.
                hello = msg
                port.bindLaptop(lan.laptopId)
                phase = Phase.CHALLENGED
                port.send { id ->
                    PhoneMessage.LanChallenge(
                        id = id,
                        re = msg.id,
                        robotId = out.robotId,
                        known = out.known,
                        nonceR = LanEncoding.base64Url(out.nonceR),
                    )
                }
            }
        }
    }

    private fun onAuth(msg: IdeMessage.LanAuth) {
        // The proof arrives base64url-encoded and is decoded before admission checks it.
        when (val out = admission.proof(peer, LanEncoding.decodeBase64Url(msg.proof))) {
            is LanProofOutcome.Accepted -> {
                port.send { id ->
                    PhoneMessage.LanOk(
                        id = id,
                        re = msg.id,
                        proof = LanEncoding.base64Url(out.proofRobot),
                    )
                }
                // LanOk is queued before the hand-off, so the robot's proof goes out ahead of the
                // working session.
                admit(out.laptopId)
            }
            is LanProofOutcome.Rejected -> refuse(msg.id, "E_AUTH", out.message, out.reason)
            // Both outcomes end the connection without sending an error frame.
            LanProofOutcome.Silent, LanProofOutcome.Gone -> closeQuietly()
        }
    }

    private fun onPairStart(msg: IdeMessage.LanPairStart) {
        // The id and phase are set before pairStart, so peer callbacks fired during that call
        // already reference this frame and refusals move PAIRING to DONE.
        pairStartId = msg.id
        phase = Phase.PAIRING
        when (val start = admission.pairStart(peer, robotHeldByOther = port.robotHeldByOther())) {
            // Nothing is sent here; later replies come through the peer callbacks.
            LanPairStartOutcome.Waiting -> Unit
            is LanPairStartOutcome.Cooldown ->
                refuse(msg.id, "E_AUTH", LanTexts.cooldown(start.seconds), reason = LanReason.COOLDOWN)
            LanPairStartOutcome.RobotBusy -> refuse(msg.id, "E_BUSY", BUSY_TEXT)
            LanPairStartOutcome.CardBusy ->
                refuse(msg.id, "E_BUSY", LanTexts.CARD_BUSY)
            LanPairStartOutcome.NotChallenged -> closeQuietly()
        }
    }

    private fun onPairingFrame(msg: IdeMessage) {
        // Any non-LanPair frame during pairing ends the session.
        if (msg !is IdeMessage.LanPair) return refuse(msg.id, "E_AUTH", LanTexts.ORDER)
        when (
            val out =
                admission.pair(
                    peer,
                    LanEncoding.decodeBase64Url(msg.laptopPub),
                    LanEncoding.decodeBase64Url(msg.confirm),
                )
        ) {
            is LanPairOutcome.Paired -> {
                // LanPaired carries the robot's confirmation and goes out before the session is
                // admitted.
                port.send { id ->
                    PhoneMessage.LanPaired(
                        id = id,
                        re = msg.id,
                        confirm = LanEncoding.base64Url(out.confirmRobot),
                    )
                }
                admit(out.laptopId)
            }
            // Неверный код не закрывает соединение: остаются попытки.
            is LanPairOutcome.WrongCode ->
                port.send { id ->
                    PhoneMessage.Error(id, msg.id, "E_AUTH", LanTexts.wrongCode(out.attemptsLeft), LanReason.BAD_CODE, out.attemptsLeft.toLong())
                }
            // Expiry and a missing secure store both end the session with their own reason.
            LanPairOutcome.Expired -> refuse(msg.id, "E_AUTH", LanTexts.EXPIRED, reason = LanReason.EXPIRED)
            LanPairOutcome.NoSecureStore -> refuse(msg.id, "E_AUTH", LanTexts.NO_SECURE_STORE, reason = LanReason.NO_SECURE_STORE)
        }
    }

    private fun closeQuietly() {
        phase = Phase.DONE
        port.close()
    }

    /** Передаёт сеанс дальше с сохранённым Hello; без него соединение закрывается. */
    private fun admit(laptopId: String) {
        // Hello is read once into a local and the phase is set to DONE whatever follows.
        val h = hello
        phase = Phase.DONE
        if (h == null) return port.close()
        port.admit(laptopId, h)
    }

    private companion object {
        /**
         * This one text serves both E_BUSY refusals: a busy Hello and a robot held by another
         * connection.
         */
        const val BUSY_TEXT = "another IDE connection is already active"
    }
}

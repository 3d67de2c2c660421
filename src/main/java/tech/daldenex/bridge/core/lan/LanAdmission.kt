package tech.daldenex.bridge.core.lan

import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.LanHello
import tech.daldenex.bridge.core.NoOpBridgeLog

/**
 * Серверная часть Wi-Fi-допуска ноутбука — КОНЕЧНЫЙ АВТОМАТ ПОД ОДНИМ ЛОКОМ:
 * три фазы (challenge → proof → паринг), дедлайны (challenge 5с / tap 60с /
 * код 120с+3 попытки), кулдаун между карточками, одна активная карточка.
 *
 * Колбэки пиров и порта карточки копятся как эффекты и выполняются ПОСЛЕ
 * выхода из лока (`locked {…}`).
 */
class LanAdmission(
    private val store: TrustedLaptopStore,
    val robotId: String,
    private val card: LanCardPort,
    private val env: LanEnvironment = LanEnvironment(),
    private val log: BridgeLog = NoOpBridgeLog,
) {
    companion object {
        /** Дедлайн challenge → proof (5с). */
        const val CHALLENGE_TIMEOUT_MS: Long = 5_000

        /** Дедлайн экрана «Возьмите меня» (60с). */
        const val TAP_TIMEOUT_MS: Long = 60_000

        /** Дедлайн кода (120с). */
        const val CODE_TTL_MS: Long = 120_000

        /** Попыток кода. */
        const val CODE_ATTEMPTS = 3

        /** Шаги кулдауна после карточки с показанным кодом. */
        val COOLDOWN_AFTER_CODE_MS = listOf(10_000L, 60_000L, 300_000L, 1_800_000L)

        /** Кулдаун, если карточку закрыли БЕЗ показа кода. */
        const val COOLDOWN_NO_CODE_MS: Long = 30_000

        /** Шаги кулдауна без показа кода. */
        val COOLDOWN_NO_CODE_STEPS_MS = listOf(COOLDOWN_NO_CODE_MS, 60_000L, 300_000L, 1_800_000L)

        /** Лимит неверных proof за окно. */
        const val WRONG_PROOFS_PER_WINDOW = 10

        /** Окно подсчёта неверных proof. */
        const val WRONG_PROOF_WINDOW_MS: Long = 60_000

        private const val MS_PER_SECOND: Long = 1_000

        /** Миллисекунды → секунды с округлением вверх. */
        private fun secondsCeil(ms: Long): Long = (ms + MS_PER_SECOND - 1) / MS_PER_SECOND
    }

    // -------- пер-пирный слот --------

    private var challenged: Challenge? = null

    private class Challenge(
        val peer: LanPeer,
        val claim: Claim,
        val nonceLaptop: ByteArray,
        val nonceRobot: ByteArray,
        val deadlineMs: Long,
    )

    private class Claim(
        val ids: LanProtocol.Ids,
        val name: String,
        val remoteIp: String,
    )

    /**
     * Уведомление «ноутбук удалили из доверенных»; вызывается вне лока.
     */
    @Volatile
    var onLaptopRemoved: ((String) -> Unit)? = null

    // -------- фаза 2: одна активная карточка --------

    private var openCard: Card? = null

    /** Один лок на всё состояние допуска. */
    private val lock = Any()

    private var nextCardId = 1L

    /**
     * Кулдаун карточки и ограничение неверных proof — ТОЛЬКО под локом.
     */
    private val cooldown = PairCooldown()

    private val throttle = WrongProofThrottle()

    /**
     * Выполнить [block] под локом (после ленивой истечки дедлайнов) и затем
     * ПОСЛЕ выхода из лока ВЫПОЛНИТЬ накопленные эффекты.
     */
    private inline fun <T> locked(
        self: LanPeer? = null,
        block: (MutableList<() -> Unit>) -> T,
    ): T {
        val effects = mutableListOf<() -> Unit>()
        val result =
            synchronized(lock) {
                // The sweep runs before the block, so every decision sees expired challenges and
                // cards already cleared. The calling peer is passed as self because it learns the
                // outcome from the return value instead of a callback.
                sweep(effects, self)
                block(effects)
            }
        // Effects run only after the lock is released. Peer and card-port callbacks may then call
        // back into this class without deadlocking, and slow callbacks never hold up other
        // callers.
        runEffects(effects)
        return result
    }

    private fun runEffects(effects: List<() -> Unit>) {
        for (effect in effects) {
            // A failing callback is logged and skipped, and the remaining effects still run.
            try {
                effect()
            } catch (e: RuntimeException) {
                log.warn("LanAdmission: callback failed: $e")
            }
        }
    }

    /** Ленивая истечка дедлайнов; [self] НЕ нотится. */
    private fun sweep(
        effects: MutableList<() -> Unit>,
        self: LanPeer?,
    ) {
        val now = env.clock.nowMs()
        challenged?.let { ch ->
            if (now >= ch.deadlineMs) {
                challenged = null
                // A challenge whose 5s deadline has passed is dropped. Its peer is told unless it
                // is the caller.
                if (ch.peer !== self) effects += { ch.peer.onChallengeTimeout() }
            }
        }
        openCard?.let { card ->
            val reason =
                when {
                    // An untaken "take me" screen ends as "denied". The cooldown then uses the
                    // claim's remoteIp.
                    card.stage == LanCardStage.AWAITING_TAP && now >= card.tapDeadlineMs -> {
                        // Не взяли = отказ. ip для учёта =
                        // card.claim.remoteIp (см. endCard).
                        LanReason.DENIED
                    }

                    card.stage == LanCardStage.CODE_SHOWN && now >= card.codeDeadlineMs -> {
                        LanReason.EXPIRED
                    }

                    else -> {
                        null
                    }
                }
            if (reason != null) {
                endCard(card, effects)
                if (card.peer !== self) {
                    effects += { card.peer.onPairingEnded(reason) }
                }
            }
        }
    }

    /** Закрыть карточку + кулдаун; [self] НЕ нотится. */
    private fun endCard(
        target: Card,
        effects: MutableList<() -> Unit>,
        afterCode: Boolean = target.stage == LanCardStage.CODE_SHOWN,
        ip: String? = target.claim.remoteIp,
    ) {
        openCard = null
        // afterCode and ip default to the card's stage and claim ip at the moment of closing.
        // Callers must end the card before changing its stage.
        cooldown.afterCard(env.clock.nowMs(), afterCode, ip)
        effects += { card.close(target.id) }
    }

    /** Тик мягких дедлайнов. */
    fun expireDue() {
        val effects = mutableListOf<() -> Unit>()
        // self is null, so every timed-out peer is notified.
        synchronized(lock) { sweep(effects, null) }
        runEffects(effects)
    }

    // -------- фаза 1: интейк --------

    fun hello(
        peer: LanPeer,
        hello: LanHello,
        remoteIp: String?,
    ): LanHelloOutcome =
        locked(self = peer) { eff ->
            val laptopNonce = LanEncoding.decodeBase64Url(hello.nonceL)
            // Ранние `return@locked` остаются под локом.
            if (!LanProtocol.isLowercaseUuid(hello.laptopId) || laptopNonce == null ||
                laptopNonce.size != LanCrypto.NONCE_BYTES
            ) {
                return@locked LanHelloOutcome.Refused(
                    LanReason.UNKNOWN,
                    LanTexts.BAD_PROOF,
                )
            }
            // Пока жив один challenge, второй не стартует — ему `Busy`.
            if (challenged != null) return@locked LanHelloOutcome.Busy

            // Both nonces are 16 bytes, matching the length check on the laptop nonce.
            val nonceRobot = env.random.bytes(LanCrypto.NONCE_BYTES)
            val claim =
                Claim(
                    ids = LanProtocol.Ids(robotId, hello.laptopId),
                    name = LanProtocol.sanitizeName(hello.laptopName),
                    remoteIp = remoteIp ?: "?",
                )
            challenged =
                Challenge(
                    peer = peer,
                    claim = claim,
                    nonceLaptop = laptopNonce,
                    nonceRobot = nonceRobot,
                    deadlineMs = env.clock.nowMs() + CHALLENGE_TIMEOUT_MS,
                )
            // The flag tells the laptop whether this laptopId is already in the trusted store.
            LanHelloOutcome.Challenge(
                robotId,
                store.get(hello.laptopId) != null,
                nonceRobot,
            )
        }

    // -------- фаза 1: proof --------

    fun proof(
        peer: LanPeer,
        proof: ByteArray?,
    ): LanProofOutcome =
        locked(self = peer) { eff ->
            val ch = challenged
            if (ch == null || ch.peer !== peer) return@locked LanProofOutcome.Gone
            // The challenge is cleared before checking, so a proof is judged only once. Whatever
            // the result, a second proof for the same challenge gets Gone, and the laptop must
            // send a new hello.
            challenged = null // одноразово — proof проверяется ровно раз

            val pair =
                store.get(ch.claim.ids.laptopId)
                    ?: return@locked wrongProof(ch, LanReason.UNKNOWN)
            val pairKey =
                LanEncoding.decodeBase64Url(pair.pairKeyB64)
                    ?: return@locked wrongProof(ch, LanReason.UNKNOWN)
            val expected =
                LanProtocol.authProof(
                    pairKey,
                    LanProtocol.ROLE_LAPTOP,
                    ch.claim.ids,
                    ch.nonceLaptop,
                    ch.nonceRobot,
                )
            // The comparison is constant-time, so response timing does not show how many proof
            // bytes matched.
            if (proof == null || !LanCrypto.constantTimeEquals(expected, proof)) {
                return@locked wrongProof(ch, LanReason.BAD_PROOF)
            }
            // Доказано: отмечаем ноутбук и отвечаем своей подписью.
            store.touch(ch.claim.ids.laptopId, ch.claim.name, env.clock.nowMs())
            // The reply uses the same nonces with the "robot" role, so the laptop can check that
            // the robot holds the same pair key.
            val back =
                LanProtocol.authProof(pairKey, LanProtocol.ROLE_ROBOT, ch.claim.ids, ch.nonceLaptop, ch.nonceRobot)
            LanProofOutcome.Accepted(ch.claim.ids.laptopId, back)
        }

    /** Неверный proof: сверх лимита — молчание, иначе единый текст «не подходит». */
    private fun wrongProof(
        current: Challenge,
        reason: String,
    ): LanProofOutcome =
        if (throttle.recordIsOverLimit(current.claim.remoteIp, env.clock.nowMs())) {
            LanProofOutcome.Silent
        } else {
            LanProofOutcome.Rejected(
                reason,
                LanTexts.BAD_PROOF,
            )
        }

    // -------- фаза 2: стадия «Возьмите меня» --------

    fun pairStart(
        peer: LanPeer,
        robotHeldByOther: Boolean,
    ): LanPairStartOutcome =
        locked(self = peer) { eff ->
            val ch = challenged
            // pairStart is valid only for the peer that holds the current challenge.
            if (ch == null || ch.peer !== peer) return@locked LanPairStartOutcome.NotChallenged
            val now = env.clock.nowMs()
            // Проверки — ДО снятия challenged.
            if (robotHeldByOther) return@locked LanPairStartOutcome.RobotBusy
            if (openCard != null) return@locked LanPairStartOutcome.CardBusy
            val remaining = cooldown.remainingMs(now, ch.claim.remoteIp)
            if (remaining > 0) {
                // Seconds are rounded up, so a 1 ms remainder reports 1, not 0.
                return@locked LanPairStartOutcome.Cooldown(secondsCeil(remaining))
            }

            // С этой точки заявка живёт ТОЛЬКО в карточке.
            challenged = null
            val card =
                Card(
                    id = nextCardId++,
                    peer = peer,
                    claim = ch.claim,
                    tapDeadlineMs = now + TAP_TIMEOUT_MS,
                )
            openCard = card
            // Like every peer callback, run after the lock is released; a failing one is logged.
            eff += { peer.onPairWait() }
            val view = card.view(now)
            // The view is captured under the lock. The effect shows that snapshot, not the live
            // card.
            eff += { this@LanAdmission.card.showTapRequest(view) }
            LanPairStartOutcome.Waiting
        }

    // -------- фаза 2: «Взял» на роботе --------

    /** Владелец ответил на карточку: при разрешении генерим ключи и код, code shown. */
    fun tap(
        cardId: Long,
        allow: Boolean,
    ) = locked { eff ->
        val card =
            openCard
                ?: return@locked
        // Taps for a stale id, or repeated taps after the code is shown, are ignored.
        if (card.id != cardId || card.stage != LanCardStage.AWAITING_TAP) return@locked
        if (!allow) {
            endCard(card, eff)
            eff += { card.peer.onPairingEnded(LanReason.DENIED) }
            return@locked
        }
        // Ключи и код создаются только после разрешения владельца.
        val kp = env.keys.generate()
        val now = env.clock.nowMs()
        card.keyPair = kp
        card.code = LanProtocol.formatCode(env.random.code())
        card.stage = LanCardStage.CODE_SHOWN
        card.codeDeadlineMs = now + CODE_TTL_MS
        val view = card.view(now)
        eff += { this@LanAdmission.card.showCode(view) }
        // 120_000 / 1_000 = 120 seconds are reported to the laptop.
        eff += { card.peer.onPairCodeShown(kp.publicSec1, (CODE_TTL_MS / MS_PER_SECOND).toInt(), CODE_ATTEMPTS) }
    }

    // -------- фаза 3 --------

    fun pair(
        peer: LanPeer,
        laptopPub: ByteArray?,
        confirm: ByteArray?,
    ): LanPairOutcome =
        locked(self = peer) { eff ->
            val card = openCard
            // Pairing is accepted only from the card's own peer, and only after the code is shown.
            if (card == null || card.peer !== peer || card.stage != LanCardStage.CODE_SHOWN) {
                return@locked LanPairOutcome.Expired
            }
            // ИНВАРИАНТ CODE_SHOWN: ключ-пара есть всегда (tap её поставил).
            val kp =
                requireNotNull(card.keyPair) { "a card in the code stage has a key pair" }
            val keys =
                deriveIfConfirmed(card, kp, laptopPub, confirm)
                    ?: run {
                        // With 3 attempts, two wrong codes return WrongCode(2) and WrongCode(1).
                        // The third ends the card while still in CODE_SHOWN, so the cooldown
                        // counts it as a card with a shown code.
                        card.attemptsLeft -= 1
                        return@locked if (card.attemptsLeft > 0) {
                            LanPairOutcome.WrongCode(card.attemptsLeft)
                        } else {
                            // Попытки кончились — заход сгорает.
                            endCard(card, eff)
                            LanPairOutcome.Expired
                        }
                    }
            // Код верен — сохраняем ключ.
            val stored =
                TrustedLaptop(
                    card.claim.ids.laptopId,
                    card.claim.name,
                    LanEncoding.base64Url(keys.pair),
                    env.clock.nowMs(),
                )
            if (!store.put(stored)) {
                // Ключ не сохранился — сопряжение не засчитываем.
                endCard(card, eff, afterCode = false, ip = null)
                return@locked LanPairOutcome.NoSecureStore
            }
            // A successful pairing skips endCard, so it adds no cooldown step. It also clears any
            // cooldown already built up.
            openCard = null
            cooldown.reset()
            eff += { this@LanAdmission.card.close(card.id) }
            return@locked LanPairOutcome.Paired(
                card.claim.ids.laptopId,
                LanProtocol.confirm(
                    keys.confirmRobot,
                    LanProtocol.ROLE_ROBOT,
                    card.claim.ids,
                ),
            )
        }

    /**
     * Подтверждение сошлось → парные ключи; иначе null (нет данных / кривая
     * точка / не тот код — неотличимы друг от друга).
     */
    private fun deriveIfConfirmed(
        card: Card,
        kp: LanKeyPair,
        laptopPub: ByteArray?,
        confirm: ByteArray?,
    ): LanProtocol.PairKeys? {
        // Missing data, an invalid point and a wrong code all return null. The caller treats them
        // alike, and each one costs an attempt.
        if (laptopPub == null || confirm == null) return null
        val shared = LanCrypto.ecdh(kp.privateKey, laptopPub) ?: return null
        val keys =
            LanProtocol.derivePairKeys(
                shared,
                card.code,
                card.claim.ids,
                kp.publicSec1,
                laptopPub,
            )
        val mine =
            LanProtocol.confirm(
                keys.confirmLaptop,
                LanProtocol.ROLE_LAPTOP,
                card.claim.ids,
            )
        if (!LanCrypto.constantTimeEquals(mine, confirm)) return null
        return keys
    }

    /**
     * Пир закрылся: снять его заявку и карточку, иначе висящее окно
     * блокировало бы НОВЫЕ пэйринги ДО дедлайна. Кулдаун учитывает, был ли
     * показан код.
     */
    fun peerClosed(peer: LanPeer) =
        locked(self = peer) { eff ->
            if (challenged?.peer === peer) challenged = null
            val card = openCard
            if (card != null && card.peer === peer) {
                // The card is ended by stage: CODE_SHOWN counts as after-code. The closing peer
                // itself is not notified.
                endCard(card, eff)
            }
        }

    /** Сбросить заявку и карточку. */
    fun cancelAll() =
        locked { eff ->
            challenged = null
            val card = openCard
            if (card != null) {
                // ended пиру НЕ шлём.
                openCard = null
                eff += { this@LanAdmission.card.close(card.id) }
                // Кулдаун НЕ трогаем.
            }
        }

    // -------- read-API --------

    /**
     * Есть ли открытый дедлайн (пирный слот или карточка)?
     */
    fun hasDeadlines(): Boolean =
        synchronized(lock) {
            // These are the only two states that a sweep or expireDue can change.
            challenged != null || openCard != null
        }

    fun isTrusted(laptopId: String): Boolean = synchronized(lock) { store.get(laptopId) != null }

    fun trustedList(): List<TrustedLaptop> = synchronized(lock) { store.list() }

    fun removeLaptop(laptopId: String): Boolean {
        var removed = false
        locked { eff ->
            if (store.remove(laptopId)) {
                removed = true
                // A pending challenge for the removed laptop is dropped, and it gets no callback.
                if (challenged?.claim?.ids?.laptopId == laptopId) challenged = null
                openCard?.let { card ->
                    if (card.claim.ids.laptopId == laptopId) {
                        // Ключ удалён — карточку закрываем как отказ, без
                        // показа кода и без учёта ip.
                        endCard(card, eff, afterCode = false, ip = null)
                        eff += { card.peer.onPairingEnded(LanReason.DENIED) }
                    }
                }
            }
        }
        // Нотим ПОСЛЕ выхода из лока (не вызывая чужой код под своим).
        if (removed) onLaptopRemoved?.invoke(laptopId)
        // removed is set under the lock and read after it. onLaptopRemoved fires only when the
        // store actually removed the entry.
        return removed
    }

    /**
     * Владелец открыл список ноутбуков: кулдаун сбрасывается.
     */
    fun ownerOpenedList() =
        synchronized(lock) {
            cooldown.reset()
        }

    /** Снимок карточки для UI. */
    fun cardSnapshot(): LanCardView? =
        synchronized(lock) {
            // No sweep runs here, so a snapshot can show a negative remaining time for a passed
            // deadline.
            openCard?.view(env.clock.nowMs())
        }

    /** Остаток кулдауна для [ip] (снимок). */
    fun cooldownRemainingMs(ip: String? = null): Long =
        synchronized(lock) {
            cooldown.remainingMs(env.clock.nowMs(), ip)
        }

    // -------- внутреннее состояние карточки --------

    private class Card(
        val id: Long,
        val peer: LanPeer,
        val claim: Claim,
        val tapDeadlineMs: Long,
    ) {
        /**
         * This stays 0 until tap. view reads it only in CODE_SHOWN.
         */
        var codeDeadlineMs: Long = 0
        var keyPair: LanKeyPair? = null
        var stage: LanCardStage = LanCardStage.AWAITING_TAP
        var attemptsLeft: Int = CODE_ATTEMPTS
        /**
         * This stays empty until tap. view exposes it only in CODE_SHOWN.
         */
        var code: String = ""

        /** Снимок для UI; остаток — всегда до ДЕЙСТВУЮЩЕГО дедлайна. */
        fun view(now: Long): LanCardView {
            // For example, CODE_SHOWN with codeDeadlineMs 130_000 at now 100_000 reports 30_000
            // ms.
            val deadline = if (stage == LanCardStage.CODE_SHOWN) codeDeadlineMs else tapDeadlineMs
            return LanCardView(
                id,
                LanProtocol.displayLabel(claim.name, claim.ids.laptopId),
                stage,
                if (stage == LanCardStage.CODE_SHOWN) code else null,
                deadline - now,
            )
        }
    }
}

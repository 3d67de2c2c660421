/*
 * Decides whether a pult may connect, and manages the short-lived pairing token behind that
 * decision. Ids already in the store are admitted without a token, and their name and last-seen
 * time are refreshed. A new id is admitted only with the token minted by openScreen, and only
 * while the screen is open and the token is at most five minutes old. Each new admission mints a
 * replacement token and calls onTokenRotated. The token and screen state are shared under the
 * instance lock.
 */
package tech.daldenex.bridge.core

import java.security.SecureRandom
import java.util.Random

class PultAuth(
    private val store: TrustedPultStore,
    private val clock: PultAuthClock = SystemPultAuthClock,
    private val random: Random = SecureRandom(),
) {
    companion object {
        const val MAX_TRUSTED = 5

        /**
         * This is 300000 ms, and the age check uses <=, so a token exactly 300000 ms old still
         * passes.
         */
        const val TOKEN_TTL_MS = 5L * 60L * 1000L

        /**
         * 26 letters plus the digits 2 to 9, 34 symbols in all.
         */
        const val TOKEN_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ23456789"

        /**
         * Ten symbols drawn from 34 give 34^10 possible tokens.
         */
        const val TOKEN_LENGTH = 10

        const val MSG_REFUSED = "Этот пульт не подключён к роботу — отсканируй QR на экране робота"
        const val MSG_LAN_ONLY = "Пульт подключается только по Bluetooth"
        const val MSG_FULL = "Список пультов полон — удалите один в настройках робота"

        const val PULT_NAME_MAX_LENGTH = 40

        /**
         * Only the hyphenated 8-4-4-4-12 hex form is accepted, in either letter case.
         */
        private val PULT_ID_PATTERN = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    }

    private var currentToken: String? = null

    private var screenOpen = false

    private var tokenGeneratedAtMs = 0L

    var onTokenRotated: (() -> Unit)? = null

    var onTrustRemoved: ((String) -> Unit)? = null

    @Synchronized
    fun openScreen(): String {
        screenOpen = true
        return mintToken()
    }

    @Synchronized
    private fun mintToken(): String {
        // Each symbol is drawn independently from the injected Random, so tests can supply a
        // seeded one.
        val tail = (1..TOKEN_LENGTH).map { TOKEN_ALPHABET[random.nextInt(TOKEN_ALPHABET.length)] }.joinToString("")
        currentToken = tail
        tokenGeneratedAtMs = clock.nowMs()
        return tail
    }

    @Synchronized
    fun closeScreen() {
        screenOpen = false
        currentToken = null
    }

    /**
     * After closeScreen the token is already null, so this returns null until openScreen runs
     * again.
     */
    @Synchronized
    fun currentTokenOrNull(): String? = if (screenOpen) currentToken else null

    @Synchronized
    private fun isCurrentTokenValid(candidate: String): Boolean {
        if (!screenOpen) return false
        val token = currentToken ?: return false
        if (candidate != token) return false
        return clock.nowMs() - tokenGeneratedAtMs <= TOKEN_TTL_MS
    }

    @Synchronized
    fun decide(pultId: String, pultName: String, token: String?, overLan: Boolean = false): PultDecision {
        // This check comes first, so even a stored id is refused over LAN.
        if (overLan) return PultDecision.Refuse(MSG_LAN_ONLY)
        val wellFormed = pultId.isNotBlank() && PULT_ID_PATTERN.matches(pultId)
        if (!wellFormed) return PultDecision.Refuse(MSG_REFUSED)
        val safeName = pultName.take(PULT_NAME_MAX_LENGTH)
        // A stored id needs no token and is admitted even while the screen is closed.
        if (store.list().any { it.pultId == pultId }) {
            store.touch(pultId, safeName, clock.nowMs())
            return PultDecision.Admit(addedTrust = false)
        }
        if (token != null && isCurrentTokenValid(token)) {
            // A full store refuses without rotating the token, so it stays valid for a retry after
            // a removal.
            if (store.list().size >= MAX_TRUSTED) return PultDecision.Refuse(MSG_FULL)
            store.add(TrustedPult(pultId = pultId, name = safeName, lastSeenMs = clock.nowMs()))
            // Rotating here lets one displayed token add at most one new pult.
            mintToken()
            onTokenRotated?.invoke()
            return PultDecision.Admit(addedTrust = true)
        }
        return PultDecision.Refuse(MSG_REFUSED)
    }

    fun trustedList(): List<TrustedPult> = store.list()

    fun removeTrusted(pultId: String) {
        store.remove(pultId)
        onTrustRemoved?.invoke(pultId)
    }
}

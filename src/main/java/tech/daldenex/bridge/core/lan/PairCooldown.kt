package tech.daldenex.bridge.core.lan

// Кулдаун после показанных карточек: общий для машины и отдельно по IP для карточек без кода.
internal class PairCooldown {
  /**
   * Insertion order matters: chargeIp re-inserts, so the first key is the IP charged longest ago.
   */
  private var untilMs: Long = 0
  private var failedCodeCards: Int = 0
  private class IpState(var noCodeCards: Int, var untilMs: Long)

  private val byIp = mutableMapOf<String, IpState>()

  // Сколько мс ещё ждать. С ip учитывается и бан этого адреса.
  fun remainingMs(now: Long, ip: String? = null): Long =
    maxOf(0L, untilMs - now, ip?.let { byIp[it]?.untilMs }?.minus(now) ?: 0L)

  // После показа карточки. ip — адрес запроса (может отсутствовать).
  fun afterCard(now: Long, showedCode: Boolean, ip: String?) {
    if (showedCode) {
      // индекс ступени упирается в последнюю ступень
      val i = failedCodeCards.coerceAtMost(LanAdmission.COOLDOWN_AFTER_CODE_MS.lastIndex)
      failedCodeCards++
      untilMs = now + LanAdmission.COOLDOWN_AFTER_CODE_MS[i]
    } else {
      // maxOf stops a no-code card from cutting a longer running cooldown down to 30 s.
      untilMs = maxOf(untilMs, now + LanAdmission.COOLDOWN_NO_CODE_MS)
      // карточка ушла БЕЗ кода — банить по IP, с которого стучались.
      if (ip != null) chargeIp(ip, now)
    }
  }

  private fun chargeIp(ip: String, now: Long) {
    val state = byIp.remove(ip) ?: IpState(0, 0)  // re-insert → запись становится самой свежей
    val i = state.noCodeCards.coerceAtMost(LanAdmission.COOLDOWN_NO_CODE_STEPS_MS.lastIndex)
    state.noCodeCards += 1
    // Example: a third no-code card from one IP uses step 2, or the last step if the list is
    // shorter.
    state.untilMs = now + LanAdmission.COOLDOWN_NO_CODE_STEPS_MS[i]
    byIp[ip] = state
    while (byIp.size > MAX_IPS) byIp.remove(byIp.keys.first())  // LinkedHashMap → старший
  }

  // Полный сброс всех кулдаунов.
  fun reset() { untilMs = 0; failedCodeCards = 0; byIp.clear() }

  private companion object {
    const val MAX_IPS = 256  // предел числа запоминаемых IP
  }
}

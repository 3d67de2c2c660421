package tech.daldenex.bridge.core.lan

// Счётчик неверных proof по IP: больше 10 за последние 60 с — лимит пробит.
internal class WrongProofThrottle {
    private val stamps = mutableMapOf<String, List<Long>>()
    // true = лимит пробит. Попытка записывается всегда.
    fun recordIsOverLimit(ip: String, now: Long): Boolean {
        // Stamps 60 s old or older drop out; the 11th attempt within 60 s returns true.
        val kept = (stamps[ip] ?: emptyList()).plus(now).filter { now - it < LanAdmission.WRONG_PROOF_WINDOW_MS }
        stamps[ip] = kept
        forgetOldIps(now)
        return kept.size > LanAdmission.WRONG_PROOFS_PER_WINDOW
    }

    // Убирает IP без отметок за последние 60 с и держит таблицу не больше MAX_IPS.
    private fun forgetOldIps(now: Long) {
        val it = stamps.iterator()
        while (it.hasNext()) if (it.next().value.all { s -> now - s >= LanAdmission.WRONG_PROOF_WINDOW_MS }) it.remove()
        // Reassigning stamps[ip] keeps its position, so the first key is the earliest added IP.
        while (stamps.size > MAX_IPS) stamps.remove(stamps.keys.first())  // LinkedHashMap -> старший
    }
    private companion object {
        const val MAX_IPS = 256  // предел как в PairCooldown.MAX_IPS
    }
}

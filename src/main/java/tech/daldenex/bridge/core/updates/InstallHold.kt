package tech.daldenex.bridge.core.updates

/**
 * Как долго фаза установки считается живой, а не застрявшей.
 *
 * Отсчёт идёт от последней смены фазы: [DOWNLOADING][InstallPhase.DOWNLOADING] держится
 * [downloadHoldMs], ожидание разрешения и подтверждения — [installHoldMs], [InstallPhase.NONE]
 * не держится вовсе.
 *
 * [stamp] — момент последней смены фазы.
 */
class InstallHold(
    private val downloadHoldMs: Long = DOWNLOAD_HOLD_MS,
    private val installHoldMs: Long = INSTALL_HOLD_MS,
) {
    private var phase = InstallPhase.NONE
    private var stamp = 0L

    /** Запоминает фазу; отсчёт начинается заново только при её смене. */
    @Synchronized
    fun observe(phase: InstallPhase, now: Long) {
        // Reporting the same phase again keeps the original stamp, so a phase reported every tick
        // still expires.
        if (phase == this.phase) return
        this.phase = phase
        stamp = now
    }

    @Synchronized
    fun holds(now: Long): Boolean {
        // For example, DOWNLOADING observed at 1_000 no longer holds at 1_000 + 7_200_000, because
        // idle equals the quota and the bound is exclusive.
        val idle = now - stamp
        val quota = when (phase) {
            InstallPhase.NONE -> return false
            InstallPhase.DOWNLOADING -> downloadHoldMs
            InstallPhase.NEEDS_PERMISSION, InstallPhase.AWAITING_CONFIRMATION -> installHoldMs
        }
        // Отрицательный интервал (часы ушли назад) фазу не держит.
        return 0 <= idle && idle < quota
    }

    companion object {
        /** Сколько держится фаза скачивания. */
        const val DOWNLOAD_HOLD_MS = 2 * 60 * 60 * 1000L

        /** Сколько держатся ожидание разрешения на установку и подтверждения. */
        const val INSTALL_HOLD_MS = 30 * 60 * 1000L
    }
}

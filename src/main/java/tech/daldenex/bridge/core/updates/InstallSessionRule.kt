package tech.daldenex.bridge.core.updates

import tech.daldenex.bridge.core.Sleeper

/**
 * Решения для сессии установщика — чистые функции, без Android. Перечисление и отмену
 * сессий подаёт вызывающий.
 */
object InstallSessionRule {

    /** Сколько раз перечитывать список сессий после отмены. */
    const val REREAD_ATTEMPTS = 3

    /** Пауза между перечитываниями. */
    const val REREAD_GAP_MS = 50L

    const val TEXT_ROBOT_MOVING = "Обновление подождёт: робот движется"

    const val TEXT_VOIDED = "Установка отменена, пока робот был занят. Нажмите «Установить» ещё раз"

    fun onBusy(sessionPresent: Boolean, phase: InstallPhase, event: BusyEvent): SessionAction = when {
        // Без сессии отменять нечего, если только установка не ждёт подтверждения.
        !sessionPresent &&
            phase != InstallPhase.AWAITING_CONFIRMATION -> SessionAction.NONE

        else -> when (event) {
            // Every BusyEvent currently abandons. Because the when is exhaustive, a new event must
            // be given a decision here.
            BusyEvent.RUN_ADMITTED,
            BusyEvent.SESSION_OPENED,
            BusyEvent.MOTION_STARTED,
            -> SessionAction.ABANDON
        }
    }

    /** После коммита сессию отменяют, если прогон заблокирован или она уже отменена. */
    fun afterCommit(run: RunContext, alreadyAbandoned: Boolean = false): SessionAction =
        if (!run.blocked && !alreadyAbandoned) SessionAction.NONE else SessionAction.ABANDON

    /**
     * Отменена ли уже сессия [createdId]: она в [abandoned] или пропала из списка [listed].
     * `-1` — сессии нет.
     */
    fun alreadyAbandoned(createdId: Int, abandoned: Set<Int>, listed: List<Int>?): Boolean =
        createdId != -1 && (createdId in abandoned || (listed != null && createdId !in listed))

    /**
     * When the run gives no refusal, the text assumes the session was voided while the robot was
     * busy.
     */
    fun afterCommitText(run: RunContext): String = run.refusal() ?: TEXT_VOIDED

    fun refusalText(run: RunContext, event: BusyEvent): String = run.refusal() ?: when (event) {
        BusyEvent.RUN_ADMITTED,
        BusyEvent.SESSION_OPENED,
        -> "Обновление подождёт: идёт программа"

        BusyEvent.MOTION_STARTED -> TEXT_ROBOT_MOVING
    }

    /** Осталась ли в [after] хоть одна из отменённых сессий. null — список неизвестен. */
    fun stillOpen(abandoned: List<Int>, after: List<Int>?): Boolean =
        after != null && after.any { it in abandoned }

    /**
     * Перечитывает список до [REREAD_ATTEMPTS] раз с паузой [REREAD_GAP_MS]; открыты ли
     * отменённые сессии по последнему прочтению. При прерывании возвращает последний ответ.
     */
    fun stillOpenAfter(abandoned: List<Int>, reread: () -> List<Int>?, sleeper: Sleeper): Boolean {
        var open = false
        // At worst this makes 3 reads and 2 pauses of 50 ms, about 100 ms of sleep. There is no
        // pause after the last read.
        for (attempt in 1..REREAD_ATTEMPTS) {
            open = stillOpen(abandoned, reread())
            if (!open) return false
            if (attempt < REREAD_ATTEMPTS) {
                try {
                    sleeper.sleep(REREAD_GAP_MS)
                } catch (e: InterruptedException) {
                    // The interrupt flag is restored so callers further up still see the
                    // interruption.
                    Thread.currentThread().interrupt()
                    return open
                }
            }
        }
        return open
    }
}

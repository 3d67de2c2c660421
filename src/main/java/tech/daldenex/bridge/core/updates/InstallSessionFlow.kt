package tech.daldenex.bridge.core.updates

import java.util.concurrent.ConcurrentHashMap
import tech.daldenex.bridge.core.Sleeper
import tech.daldenex.bridge.core.ThreadSleeper

/**
 * Применяет [InstallSessionRule] к живым сессиям. Реальные вызовы `PackageInstaller`
 * (перечисление и отмена сессий) подаются снаружи; здесь — только последовательность и решение.
 */
internal class InstallSessionFlow(
    private val listSessions: () -> List<Int>?,
    private val abandonSession: (Int) -> Unit,
    private val sleeper: Sleeper = ThreadSleeper,
) {
    /**
     * Ids are only ever added, never removed, so an id stays abandoned for the life of this flow.
     */
    private val abandoned: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    /** Снимок отменённых сессий. */
    fun abandonedIds(): Set<Int> = abandoned.toSet()

    /** Список сессий. null — `PackageInstaller` не ответил. */
    fun sessionIdsOrNull(): List<Int>? = listSessions()

    /**
     * Запомнить [ids] отменёнными и отменить каждую. Запоминается каждая до вызова её отмены.
     */
    fun abandon(ids: List<Int>) {
        for (id in ids) {
            // The id is recorded before the abandon call, so a concurrent afterCommit already
            // treats it as abandoned even if abandonSession throws.
            abandoned += id
            abandonSession(id)
        }
    }

    /**
     * Робот занят событием [event]: если правило велит, отменить все открытые сессии и
     * перепроверить, не остались ли они открытыми.
     */
    fun onBusy(phase: InstallPhase, event: BusyEvent): BusyResult {
        // An unknown list counts as no sessions. The rule may still abandon in
        // AWAITING_CONFIRMATION, and then abandon gets an empty list and stillOpen is false at
        // once.
        val ids = listSessions() ?: emptyList()
        if (InstallSessionRule.onBusy(ids.isNotEmpty(), phase, event) != SessionAction.ABANDON) {
            return BusyResult(abandoned = false, stillOpen = false)
        }
        abandon(ids)
        return BusyResult(abandoned = true, stillOpen = InstallSessionRule.stillOpenAfter(ids, ::sessionIdsOrNull, sleeper))
    }

    /**
     * Решение после коммита сессии [createdId]: отменять ли её (если прогон заблокирован или
     * сессия уже отменена), какие сессии (список из `PackageInstaller`, а если его нет — только
     * созданная) и с каким текстом.
     */
    fun afterCommit(createdId: Int, run: RunContext): CommitDecision {
        val listed = listSessions()
        val alreadyAbandoned = InstallSessionRule.alreadyAbandoned(createdId, abandoned.toSet(), listed)
        val abandon = InstallSessionRule.afterCommit(run, alreadyAbandoned) == SessionAction.ABANDON
        // When PackageInstaller gives no list, only the created session is targeted.
        val ids = listed ?: listOf(createdId)
        return CommitDecision(abandon, ids, InstallSessionRule.afterCommitText(run))
    }

    data class BusyResult(val abandoned: Boolean, val stillOpen: Boolean)
}

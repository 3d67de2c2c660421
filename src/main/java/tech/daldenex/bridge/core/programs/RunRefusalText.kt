package tech.daldenex.bridge.core.programs

/** Why the robot's screen cannot start a program now, in the user's words; null when it can. */
object RunRefusalText {
    fun forPhoneStart(runningRunId: String?, abandonedRunId: String?, boardReplacePending: Boolean): String? = when {
        runningRunId != null -> "Уже идёт программа — сначала остановите её"
        abandonedRunId != null -> "Прошлая программа ещё не остановилась — подождите пару секунд"
        boardReplacePending -> "Робот переключается на новый модуль — подождите"
        else -> null
    }
}

/*
 * Turns one recognised voice outcome into a VoiceAction, checking in a fixed order: a running
 * program gets every outcome except a demo-mode stop, then a non-demo effective mode ignores
 * everything, and only then does the outcome type decide.
 */
package tech.daldenex.bridge.core.voice

object VoiceRouter {
    fun route(
        outcome: VoiceOutcome,
        mode: VoiceMode,
        teacherAllows: Boolean,
        programRunning: Boolean,
        reactionRunning: Boolean,
        moduleConnected: Boolean,
    ): VoiceAction {
        val demo = effectiveVoiceMode(mode, teacherAllows) == VoiceMode.DEMO

        if (programRunning) {
            return if (demo && outcome is VoiceOutcome.Stop) VoiceAction.StopAll
            else VoiceAction.ToProgram
        }
        // If the chosen mode is DEMO but the effective one is not, the reason blames the teacher
        // setting.
        if (!demo) {
            return VoiceAction.Ignore(
                if (mode == VoiceMode.DEMO) "учитель выключил голосовые команды" else "режим Выкл"
            )
        }

        return when (outcome) {
            is VoiceOutcome.Stop ->
                if (reactionRunning) VoiceAction.StopAll
                else VoiceAction.Ignore("стоп — робот и так стоит")
            is VoiceOutcome.NameOnly -> VoiceAction.Listening
            is VoiceOutcome.Rejected -> VoiceAction.Ignore(outcome.reason.text)
            is VoiceOutcome.Command -> when {
                // Busy is checked first, so it wins over a missing module.
                reactionRunning -> VoiceAction.Ignore("занят: ещё выполняю прошлую команду")
                outcome.command.motion && !moduleConnected ->
                    VoiceAction.Ignore("нет модуля — двигаться нечем")
                else -> VoiceAction.React(outcome.command)
            }
        }
    }
}

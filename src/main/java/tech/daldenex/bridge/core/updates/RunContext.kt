package tech.daldenex.bridge.core.updates

/**
 * What is running at the moment an update install is about to start — the inputs to the
 * install gate, free of any UI or platform type so the decision stays synchronously testable.
 */
data class RunContext(
    /** A program is running. */
    val programRunning: Boolean,
    /** A session is open. */
    val sessionOpen: Boolean,
    /** The running session is driven from the pult. Kept as a separate flag, not implied by
     *  [sessionOpen], so it can carry its own wording. */
    val sessionIsPult: Boolean = false,
) {
    /**
     * sessionIsPult blocks on its own, even when sessionOpen is false.
     */
    val blocked: Boolean get() = programRunning || sessionOpen || sessionIsPult

    /**
     * Why an install has to wait, worded per cause so the refusal says what is actually running.
     * Null when nothing blocks.
     */
    fun refusal(): String? = when {
        // Program first, then pult before the generic session, so the most specific wording wins
        // when several flags are set.
        programRunning -> TEXT_PROGRAM_RUNNING
        sessionIsPult -> TEXT_PULT_DRIVING
        sessionOpen -> TEXT_SESSION_OPEN
        else -> null
    }

    companion object {
        /**
         * Not blocked; refusal() is null.
         */
        val IDLE = RunContext(programRunning = false, sessionOpen = false)

        // User-facing wordings, one per blocking cause.
        const val TEXT_PROGRAM_RUNNING = "Обновление подождёт: идёт программа"
        const val TEXT_PULT_DRIVING = "Обновление подождёт: идёт управление с пульта"
        const val TEXT_SESSION_OPEN = "Обновление подождёт: отключите ноутбук от робота"
    }
}

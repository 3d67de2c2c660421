package tech.daldenex.bridge.core.programs

/** Чем кончился прошлый run. */
data class RunEnd(
    val by: RunEnder,
    /** runId прогона, сменившего этот; `null`, если замены не было. */
    val replacingRunId: String?,
)

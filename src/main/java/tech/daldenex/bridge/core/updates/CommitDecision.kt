package tech.daldenex.bridge.core.updates

/** Решение о коммите обновления. */
data class CommitDecision(
    val abandon: Boolean,
    val ids: List<Int>,
    val text: String,
)

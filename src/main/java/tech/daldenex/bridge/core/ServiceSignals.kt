package tech.daldenex.bridge.core

/**
 * Queues lifecycle actions for delivery to the service.
 *
 * Actions in the same exclusive group supersede each other, so at most one action per group is
 * queued. Delivery is in queue order and stops at the first refusal; a refused action stays
 * queued and is retried on the next [request] or [retryPending].
 *
 * Threading: not thread-safe; all calls must come from one thread.
 */
class ServiceSignals(
    /** Each set's actions are mutually exclusive signals; see the class doc for the rules. */
    private val exclusiveGroups: List<Set<String>>,
    private val log: BridgeLog,
    /** Sends one action to the service; returns what the OS said. */
    private val send: (String) -> ServiceStartResult,
) {
    private var pending: List<String> = emptyList()
    /** Pending actions whose current delivery attempt has already been refused (dedups warnings). */
    private var refused: Set<String> = emptySet()

    /** The queued actions awaiting delivery, in delivery order. */
    val pendingActions: List<String> get() = pending

    /** Queue [action] (superseding any queued action of its group, itself included) and try to deliver. */
    fun request(action: String) {
        // An action in no group forms its own group, so requesting it again replaces the queued
        // copy and moves it to the end.
        val group = exclusiveGroups.firstOrNull { action in it } ?: setOf(action)
        // For example, with group {start, stop}, pending [stop, x] followed by request(start)
        // gives [x, start].
        pending = pending.filterNot { it in group } + action
        // Refusal marks are dropped only for superseded actions. A re-requested action keeps its
        // mark, so its warning is not logged again.
        refused = refused - (group - pending.toSet())
        flush()
    }

    /** Retry delivery of the queued actions, if any. */
    fun retryPending() {
        if (pending.isNotEmpty()) flush()
    }

    /** Deliver in queue order: park at the first refusal so later actions never overtake it. */
    private fun flush() {
        while (pending.isNotEmpty()) {
            val action = pending.first()
            when (val result = send(action)) {
                ServiceStartResult.Delivered -> {
                    pending = pending.drop(1)
                    if (action in refused) log.info("ServiceSignals: $action delivered on retry")
                    refused = refused - action
                }
                is ServiceStartResult.Refused -> {
                    // Parked, not dropped: the next request or retryPending delivers it.
                    if (action !in refused) log.warn("ServiceSignals: $action refused, will retry: ${result.reason}")
                    refused = refused + action
                    // Later actions wait here, so none is ever delivered ahead of a refused one.
                    break
                }
            }
        }
    }
}

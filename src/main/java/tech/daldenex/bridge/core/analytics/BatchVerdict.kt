package tech.daldenex.bridge.core.analytics

/** What one POST means for the batch it carried. */
enum class BatchVerdict {
   /** 2xx and `{"":true}` — the batch leaves the queue. */
   DELETE,

   /** A refusal that is not the network's doing (400 / 413 / 422): the batch leaves, its lines are counted into `loss: rejected`. */
   DROP_AND_COUNT,

   /** Anything else (other statuses, timeout, I/O error, no flag) — stay for a retry. */
   KEEP,
}

package tech.daldenex.bridge.android

/** Callbacks invoked during a program run; `cancel_requested` and
 *  `cancel_reason` are polled by the caller. */
interface RunCallbacks {
    fun on_started()
    fun on_out(s: String)
    fun on_err(s: String)
    fun on_internal_error(type: String, fileLine: String, frames: String)
    fun on_said(text: String, status: String, filtered: Boolean)
    /** Notifies that a cancel was requested, with its reason. */
    fun on_cancel_requested(reason: String)

    /**
     * Polled by the caller. on_cancel_requested is the push notice for the same event.
     */
    fun cancel_requested(): Boolean

    fun cancel_reason(): String?
}

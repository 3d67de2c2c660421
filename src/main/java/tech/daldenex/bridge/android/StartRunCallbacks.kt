package tech.daldenex.bridge.android

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import tech.daldenex.bridge.core.IdeMessage
import tech.daldenex.bridge.core.PhoneMessage
import tech.daldenex.bridge.core.crash.PythonErrorReport

/** Callbacks of one run, forwarding its events to the IDE over the SPP server. */

internal class StartRunCallbacks(
    private val sppServer: BtSppServer,
    private val msg: IdeMessage.Run,
    private val service: BridgeService,
    private val localOutDropCount: AtomicLong,
    private val control: AtomicReference<RunControl>,
    private val runReceivedAtNanos: Long,
    private val runGeneration: Long
) : RunCallbacks {
    /** The run's control; it is set lazily, so reading it before then fails like a lateinit. */
    private fun runControl(): RunControl = control.get()
        ?: throw UninitializedPropertyAccessException("lateinit property control has not been initialized")

    override fun on_started() { sppServer.send { seq -> PhoneMessage.RunStarted(seq, msg.runId) } }
    override fun on_said(text: String, status: String, filtered: Boolean) {
        sppServer.send { seq -> PhoneMessage.Said(seq, msg.runId, text, status, filtered) }
    }
    override fun on_internal_error(type: String, fileLine: String, frames: String) {
        // Blank lines are dropped, so a trailing newline adds no empty frame.
        val report = PythonErrorReport(type, fileLine, frames.lines().filter { it.isNotBlank() })
        CrashReporting.reportPython(report)
    }
    override fun on_out(s: String) {
        // Each Out message carries one chunkUtf8 piece of at most OUT_CHUNK_BYTES, never the whole string.
        for (chunk in service.chunkUtf8(s, BridgeService.OUT_CHUNK_BYTES)) {
            // False means the chunk was not sent; only stdout drops are counted, stderr send
            // results are ignored.
            if (!sppServer.send { seq -> PhoneMessage.Out(seq, msg.runId, chunk) }) {
                localOutDropCount.incrementAndGet()
            }
        }
    }
    override fun on_err(s: String) {
        for (chunk in service.chunkUtf8(s, BridgeService.OUT_CHUNK_BYTES)) {
            sppServer.send { seq -> PhoneMessage.Err(seq, msg.runId, chunk) }
        }
    }
    override fun cancel_requested(): Boolean {
        // Cancelled once the control latched a cancel, or when a stop request
        // arrived at or after the time this run was received.
        val c = runControl()
        // The difference is compared with zero rather than comparing times directly, so wrapped
        // nanosecond values still order correctly; a stop 5 ns after receipt gives 5 >= 0.
        return c.cancelRequested.get() || (service.lastStopRequestedAtNanos - runReceivedAtNanos) >= 0
    }
    override fun cancel_reason(): String = runControl().cancelReason.get() ?: "stopped"
    override fun on_cancel_requested(reason: String) {
        // Tell the phone host, then start the grace-window watchdog for this run.
        service.phoneHost.onRunCancelRequested(runGeneration)
        // A board fault halts the run right away.
        if (reason == "board_fault") service.haltOnBoardFault(runControl())
        service.startGraceWindowWatchdog(runControl(), reason)
    }
}

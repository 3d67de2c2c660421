/*
 * Tracks, under one lock, whether the screen is in front, one pending permission request by device
 * name, and one system-prompt wait by board name. The request and the wait each expire after 30 s
 * on the injected clock. onConnect feeds this state into UsbAttachPolicy and turns the step into a
 * UsbConnectAction, starting a wait when needed. Later, recheckSystemPrompt and onScreenResumed
 * end that wait and choose between open, ask or nothing. Expiry is lazy: reading a stale request
 * clears it, while a stale wait is only reported inactive.
 */
package tech.daldenex.bridge.core

/**
 * Every timestamp and expiry check reads this clock.
 */
class UsbBoardPickup(private val nowMs: () -> Long = { System.currentTimeMillis() }) {

    companion object {
        const val PERMISSION_WAIT_MS = 30_000L
        const val SYSTEM_PROMPT_WAIT_MS = 30_000L
    }

    private val lock = Any()
    // Starts false, so screenCovered is true until setScreenCovered(false) or onScreenResumed
    // runs.
    private var screenInFront: Boolean = false
    private var permissionPendingFor: String? = null
    private var permissionAskedAtMs: Long = 0L
    private var systemPromptFor: String? = null
    private var systemPromptSinceMs: Long = 0L

    val screenCovered: Boolean
        get() = synchronized(lock) { !screenInFront }

    fun setScreenCovered(covered: Boolean) {
        synchronized(lock) { screenInFront = !covered }
    }

    // permissionPending takes the lock and may clear an expired request as a side effect.
    fun shouldPickUp(boardPresent: Boolean, linkConnected: Boolean, openInFlight: Boolean): Boolean =
        boardPresent && !linkConnected && !openInFlight && !permissionPending()

    fun beginPermissionRequest(deviceName: String): Boolean = synchronized(lock) {
        // The same device with an unexpired request gets false; a different name replaces the
        // pending one and restarts its 30 s timer.
        if (pendingLocked() == deviceName) false
        else {
            permissionPendingFor = deviceName
            permissionAskedAtMs = nowMs()
            true
        }
    }

    fun endPermissionRequest(deviceName: String?) = synchronized(lock) {
        // Null clears any pending request; a non-matching name leaves it in place.
        if (deviceName == null || permissionPendingFor == deviceName) permissionPendingFor = null
    }

    fun permissionPending(): Boolean = synchronized(lock) { pendingLocked() != null }

    fun onConnect(input: UsbConnectInput, boardName: String): UsbConnectAction = synchronized(lock) {
        // A still-running system prompt for this board means we only wait, without scheduling another recheck.
        val suppressed = systemPromptActiveLocked && systemPromptFor == boardName
        // Passes this object's own view for this board in place of the caller's
        // systemPromptPending.
        val step = UsbAttachPolicy.stepFor(
            input.copy(systemPromptPending = suppressed),
        )
        when (step) {
            UsbPermissionStep.Open -> {
                // Opening ends any system-prompt wait, whichever board it was for.
                systemPromptFor = null
                UsbConnectAction.Open
            }
            UsbPermissionStep.StopRunThenOpen -> {
                systemPromptFor = null
                UsbConnectAction.StopRunThenOpen
            }
            UsbPermissionStep.AskPermission -> UsbConnectAction.Ask
            UsbPermissionStep.AwaitSystemPrompt ->
                if (suppressed) UsbConnectAction.Await(scheduleRecheck = false)
                else {
                    // Starts a fresh 30 s wait for this board, replacing any wait for another
                    // board.
                    systemPromptFor = boardName
                    systemPromptSinceMs = nowMs()
                    UsbConnectAction.Await(scheduleRecheck = true)
                }
            UsbPermissionStep.Ignore -> UsbConnectAction.Ignore
        }
    }

    fun endSystemPromptWait(deviceName: String?) = synchronized(lock) {
        if (deviceName == null || systemPromptFor == deviceName) systemPromptFor = null
    }

    fun systemPromptPending(): Boolean = synchronized(lock) { systemPromptActiveLocked }

    fun recheckSystemPrompt(deviceName: String, boardPresent: Boolean, linkConnected: Boolean, hasPermission: Boolean): UsbRecheck =
        synchronized(lock) {
            // A recheck for another board, or one before 30 s elapse, returns NOTHING and keeps
            // the wait. For example, with a wait started at 1000 ms, a recheck at 20000 ms does
            // nothing, and one at 31000 ms clears the wait.
            if (systemPromptFor != deviceName) return@synchronized UsbRecheck.NOTHING
            if (systemPromptActiveLocked) return@synchronized UsbRecheck.NOTHING
            systemPromptFor = null
            when {
                !boardPresent || linkConnected -> UsbRecheck.NOTHING
                hasPermission -> UsbRecheck.OPEN
                // Without permission, it asks only while the screen is in front.
                screenInFront -> UsbRecheck.ASK
                else -> UsbRecheck.NOTHING
            }
        }

    fun onScreenResumed(boardPresent: Boolean, linkConnected: Boolean, hasPermission: Boolean): UsbRecheck =
        synchronized(lock) {
            screenInFront = true
            // Resuming drops any wait and never yields ASK, only OPEN or NOTHING.
            systemPromptFor = null
            when {
                !boardPresent || linkConnected -> UsbRecheck.NOTHING
                hasPermission -> UsbRecheck.OPEN
                else -> UsbRecheck.NOTHING
            }
        }

    private val systemPromptActiveLocked: Boolean
        get() = systemPromptFor != null && nowMs() - systemPromptSinceMs < SYSTEM_PROMPT_WAIT_MS

    private fun pendingLocked(): String? {
        // For example, a request asked at 1000 ms is cleared by a read at 31000 ms, since 30000 >=
        // 30000, so a new request for the same device is accepted.
        if (permissionPendingFor != null && nowMs() - permissionAskedAtMs >= PERMISSION_WAIT_MS) {
            permissionPendingFor = null
        }
        return permissionPendingFor
    }
}

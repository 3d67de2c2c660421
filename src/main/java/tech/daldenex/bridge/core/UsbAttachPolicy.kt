/*
 * Maps a UsbConnectInput to a UsbPermissionStep as a stateless decision. stepFor checks cases in
 * order. A system handoff is judged on its own. Any other trigger with permission goes to opening.
 * Only without permission does the trigger pick between ignoring, asking and waiting for the
 * system prompt. UsbBoardPickup calls it after replacing systemPromptPending with its own state.
 */
package tech.daldenex.bridge.core

object UsbAttachPolicy {
    fun stepFor(input: UsbConnectInput): UsbPermissionStep = when {
        input.trigger == UsbConnectTrigger.SYSTEM_HANDOFF -> handoffStep(input)

        input.hasPermission -> openStep(input.otherLinkConnected, input.runLive)

        input.trigger == UsbConnectTrigger.SERVICE_START -> UsbPermissionStep.Ignore

        input.trigger == UsbConnectTrigger.USER_CONNECT -> UsbPermissionStep.AskPermission

        input.trigger == UsbConnectTrigger.ATTACH_BROADCAST -> when {
            input.systemPromptPending -> UsbPermissionStep.AwaitSystemPrompt
            // An attach broadcast for a board whose vendor id is in the attach filter waits for
            // the system prompt instead of asking.
            input.eventIsBoard && UsbBoardIds.inAttachFilter(input.vendorId) ->
                UsbPermissionStep.AwaitSystemPrompt
            else -> UsbPermissionStep.AskPermission
        }

        input.trigger == UsbConnectTrigger.SCREEN_OPENED -> when {
            input.systemPromptPending -> UsbPermissionStep.AwaitSystemPrompt
            else -> UsbPermissionStep.AskPermission
        }

        else -> handoffStep(input)
    }

    /**
     * Stops the run first only when both flags hold; otherLinkConnected=true with runLive=false
     * gives Open.
     */
    fun openStep(otherLinkConnected: Boolean, runLive: Boolean): UsbPermissionStep =
        if (otherLinkConnected && runLive) UsbPermissionStep.StopRunThenOpen else UsbPermissionStep.Open

    /**
     * A handoff opens only with permission, a board event and no other link; otherwise it is
     * ignored, even with permission.
     */
    private fun handoffStep(input: UsbConnectInput): UsbPermissionStep =
        if (input.hasPermission && input.eventIsBoard && !input.otherLinkConnected) UsbPermissionStep.Open
        else UsbPermissionStep.Ignore
}

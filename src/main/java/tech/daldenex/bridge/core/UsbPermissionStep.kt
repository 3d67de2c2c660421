package tech.daldenex.bridge.core

/** What `requestPermission` should do about the grant. */
sealed interface UsbPermissionStep {

    /** Do nothing. */
    data object Ignore : UsbPermissionStep

    /** Wait for the system prompt that is already up. */
    data object AwaitSystemPrompt : UsbPermissionStep

    /** Open now. */
    data object Open : UsbPermissionStep

    /** Ask for permission now. */
    data object AskPermission : UsbPermissionStep

    /** Stop the run, then open. */
    data object StopRunThenOpen : UsbPermissionStep
}

package tech.daldenex.bridge.core

/**
 * The Android-facing effects [UsbReplaceSequence] drives, abstracted so the ordering can be tested
 * on the JVM.
 */
interface UsbReplacePlatform {
    /** Interrupt the running program. */
    fun stopRun()

    /** Raise the connecting phase before any link is opened. */
    fun markConnecting()

    /** Drop the old link. */
    fun disconnect()

    /** Open the newly attached device; [done] is called when the open has finished. */
    fun open(done: () -> Unit)

    /** Whether the run's slot is free. */
    fun slotFree(): Boolean

    /** Run [task] off the main thread; rejected if the executor is already shut down. */
    fun runOffMain(task: () -> Unit)

    /** Post [task] to the main thread; false if that failed. */
    fun postMain(task: () -> Unit): Boolean

    /** Clear the in-flight replace state. */
    fun clearInFlight()
}

package tech.daldenex.bridge.core

/**
 * Leaf logger the core writes to, e.g. [CollectingBridgeLog] or [FileBridgeLog]. The error
 * overload's throwable is optional.
 */
interface BridgeLog {
    fun debug(message: String)

    fun info(message: String)

    fun warn(message: String)

    /**
     * Overrides inherit this null default; Kotlin forbids restating it there.
     */
    fun error(
        message: String,
        throwable: Throwable? = null,
    )
}

package tech.daldenex.bridge.android

import android.util.Log
import tech.daldenex.bridge.core.BridgeLog

/**
 * A [BridgeLog] that writes to logcat under [tag] and, once one is registered, to the file log
 * that [file] returns (see [FileLogSink]).
 */
class AndroidLog(
    private val tag: String,
    private val file: () -> BridgeLog?,
) : BridgeLog {
    override fun debug(message: String) {
        Log.d(tag, message)
        file()?.debug("$tag: $message")
    }

    override fun info(message: String) {
        Log.i(tag, message)
        file()?.info("$tag: $message")
    }

    override fun warn(message: String) {
        Log.w(tag, message)
        file()?.warn("$tag: $message")
    }

    override fun error(message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
        file()?.error("$tag: $message", throwable)
    }
}

package tech.daldenex.bridge.android

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import tech.daldenex.bridge.core.BridgeServiceStart
import tech.daldenex.bridge.core.ServiceSignals
import tech.daldenex.bridge.core.ServiceStartMode
import tech.daldenex.bridge.core.ServiceStartResult

/**
 * Starts [BridgeService] with an intent, turning the `IllegalStateException` of a
 * refused start into a [ServiceStartResult.Refused] instead of a crash.
 *
 * [send] reports the outcome, [sendOrLog] logs a refusal. The screen lifecycle
 * is wired through [screenSignals].
 */
object BridgeServiceStarter {
    private val log = AndroidLog("BridgeServiceStarter", FileLogSink::get)

    fun intentFor(context: Context, action: String): Intent =
        Intent(context, BridgeService::class.java).setAction(action)

    /** One plain startService attempt; a refusal is returned as a value. */
    fun send(context: Context, intent: Intent): ServiceStartResult = try {
        context.startService(intent)
        ServiceStartResult.Delivered
    } catch (e: IllegalStateException) {
        // Only IllegalStateException becomes Refused; any other exception reaches the caller.
        ServiceStartResult.Refused("${e.javaClass.simpleName}: ${e.message}")
    }

    fun sendOrLog(context: Context, intent: Intent) {
        val result = send(context, intent)
        // Delivered only means startService returned; the service may not have handled the intent
        // yet.
        if (result is ServiceStartResult.Refused) {
            log.warn("${intent.action} refused: ${result.reason}")
        }
    }

    /**
     * Screen-lifecycle signals: one group of the SCREEN_RESUMED/SCREEN_PAUSED
     * actions, each delivered as a plain [send].
     */
    fun screenSignals(context: Context): ServiceSignals =
        ServiceSignals(
            listOf(setOf("tech.daldenex.bridge.action.SCREEN_RESUMED", "tech.daldenex.bridge.action.SCREEN_PAUSED")),
            log,
        ) { action ->
            send(context, intentFor(context, action))
        }

    /**
     * Start for an intent that must reach the service from the background. The
     * branch is the [BridgeServiceStart.modeFor] decision from the SDK level and
     * whether BLUETOOTH_CONNECT is usable (always so below SDK 31): a foreground
     * start or a plain [send]. A refusal is logged and returned.
     */
    fun startFromBackground(context: Context, intent: Intent): ServiceStartResult {
        // BLUETOOTH_CONNECT is a runtime permission only from SDK 31 (S), so earlier devices count
        // as capable.
        val capable = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
        val mode = BridgeServiceStart.modeFor(Build.VERSION.SDK_INT, capable)
        val result = when (mode) {
            // After startForegroundService, Android requires the service to call startForeground
            // within a short time; a refusal is caught as in send.
            ServiceStartMode.FOREGROUND -> try {
                context.startForegroundService(intent)
                ServiceStartResult.Delivered
            } catch (e: IllegalStateException) {
                ServiceStartResult.Refused("${e.javaClass.simpleName}: ${e.message}")
            }
            ServiceStartMode.PLAIN -> send(context, intent)
        }
        // Both branches log here, so callers should not also use sendOrLog or the refusal logs
        // twice.
        if (result is ServiceStartResult.Refused) {
            log.warn("${intent.action} refused: ${result.reason}")
        }
        return result
    }
}

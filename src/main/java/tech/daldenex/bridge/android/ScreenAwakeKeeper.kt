/*
 * Keeps or drops the keep-screen-on window flag on the foreground activity, using a snapshot of
 * service state that `AwakePolicy` turns into a yes or no. The lifecycle callbacks track the
 * resumed activity in `current`, and `apply()` acts on it. Once `start()` posts `tick` on the main
 * looper, `apply()` runs every 500 ms. `stop()` cancels the loop and forgets the activity.
 */
package tech.daldenex.bridge.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import tech.daldenex.bridge.android.ui.AppSettingsActivity
import tech.daldenex.bridge.android.ui.RobotActivity
import tech.daldenex.bridge.android.updates.AndroidUpdates
import tech.daldenex.bridge.core.power.AwakePolicy
import tech.daldenex.bridge.core.power.AwakeState

/**
 * Adds/clears `FLAG_KEEP_SCREEN_ON` on the currently resumed activity
 * based on bridge state, re-evaluated on a fixed tick. The one rule it
 * enforces itself: never the RobotActivity.
 */
class ScreenAwakeKeeper(private val service: BridgeService) : Application.ActivityLifecycleCallbacks {
    /**
     * Set on resume and cleared on pause. It is null while no tracked activity is resumed, and
     * then `apply()` does nothing.
     */
    private var current: Activity? = null
    private val main = Handler(Looper.getMainLooper())

    private val tick = object : Runnable {
        override fun run() {
            apply()
            // Re-arm for the next tick.
            main.postDelayed(this, TICK_MS)
        }
    }

    fun start() {
        main.post(tick)
    }

    fun stop() {
        main.removeCallbacks(tick)
        // Any flag already set on the last activity is left as it was; only future updates stop.
        current = null
    }

    private fun apply() {
        val activity = current ?: return
        // RobotActivity's flag is neither added nor cleared here, so whatever it set itself stays.
        if (activity is RobotActivity) return
        // Only the settings screen counts as calibrating. For every other activity, `calibrating`
        // is false.
        val calibrating = activity is AppSettingsActivity
        val state = awakeStateNow(service, calibrating)
        if (AwakePolicy.keepScreenOn(state)) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        current = activity
        // Applying at once means a newly resumed screen gets the right flag without waiting up to
        // 500 ms for the next tick.
        apply()
    }
    override fun onActivityPaused(activity: Activity) {
        // The identity check stops a late pause of an older activity from clearing a newer one
        // that has already resumed.
        if (current === activity) current = null
    }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    private companion object { const val TICK_MS = 500L }
}

/**
 * Snapshot of the service's flags that feed `AwakePolicy`; a null
 * service counts as everything idle.
 */
fun awakeStateNow(svc: BridgeService?, calibrating: Boolean): AwakeState = AwakeState(
    linkUp = svc?.status?.btConnected == true,
    runActive = svc?.status?.runningRunId != null,
    demoOn = svc?.demoVoice?.isOn() == true,
    flashing = svc?.isFlashing == true,
    updating = svc?.updates?.state is AndroidUpdates.State.Downloading,
    calibrating = calibrating,
)

package tech.daldenex.bridge

import android.app.Service
import android.os.Looper
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Android's part while a test waits, up to [turns] turns, for [check]: the main looper runs, its
 * clock moving [clockStepMs] a turn as the wall's would (0 keeps it still), and [service], when
 * given, gets the starts that were sent to it. [what] says what failed to happen.
 */
fun eventually(what: () -> String, service: Service? = null, turns: Int = 500, clockStepMs: Long = 0, check: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    repeat(turns) {
        looper.idleFor(Duration.ofMillis(clockStepMs))
        if (service != null) {
            while (true) service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: break, 0, 1)
            looper.idle()
        }
        if (check()) return
        Thread.sleep(20)
    }
    throw AssertionError(what())
}

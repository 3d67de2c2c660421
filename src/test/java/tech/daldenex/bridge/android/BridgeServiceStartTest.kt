/*
 * Checks how the bridge service is started and kept in the foreground. Opening RobotActivity must
 * send a start to BridgeService, and once that start is delivered the service runs in the
 * foreground with a notification while the screen shows its status lines. Screen resume and pause
 * intents switch the foreground state on and off. BridgeServiceStarter must turn a refused
 * startService into a Refused result. ServiceSignals must park refused actions and send them again
 * on retry.
 */
package tech.daldenex.bridge.android

import android.content.ContextWrapper
import android.content.Intent
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.daldenex.bridge.android.ui.RobotActivity
import tech.daldenex.bridge.core.ServiceSignals
import tech.daldenex.bridge.core.ServiceStartResult

@RunWith(RobolectricTestRunner::class)
class BridgeServiceStartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stopService() {
        // instance can be null when a test never created a service, so the call is skipped then.
        BridgeService.instance?.onDestroy()
    }

    /**
     * Collects the text of every TextView under a view, depth first; views of any other kind add
     * nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun launchingRobotActivityStartsTheServiceAndShowsItsStatus() {
        val screen = Robolectric.buildActivity(RobotActivity::class.java).setup()
        // Robolectric only records the activity's start, so the test checks where it points and
        // then builds the service from that same intent.
        val start = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, BridgeService::class.java), start.component)
        Robolectric.buildService(BridgeService::class.java, start).create().startCommand(0, 1)
        // One second of main-looper time lets the posted status updates reach the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val service = BridgeService.instance!!
        assertTrue(service.status.isForegrounded)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // The three lines for the laptop, the module and the program must each show their
        // not-connected or not-running state.
        assertTrue(texts(screen.get().window.decorView).containsAll(listOf("Ноутбук: не подключён", "Модуль: не подключён", "Программа: не запущена")))
    }

    @Test
    fun screenSignalsReachTheServiceAndARefusedStartIsParked() {
        val service = Robolectric.buildService(BridgeService::class.java).create().get()
        service.onStartCommand(Intent(BridgeService.ACTION_SCREEN_RESUMED), 0, 1)
        assertTrue(service.status.isForegrounded)
        service.onStartCommand(Intent(BridgeService.ACTION_SCREEN_PAUSED), 0, 2)
        assertFalse(service.status.isForegrounded)

        var refuse = true
        // While `refuse` is true, startService throws as a background start would, so the
        // starter's refusal path runs without a real background state.
        val context = object : ContextWrapper(app) {
            override fun startService(service: Intent?): ComponentName? {
                if (refuse) throw IllegalStateException("app is in background")
                return super.startService(service)
            }
        }
        val result = BridgeServiceStarter.send(context, BridgeServiceStarter.intentFor(context, BridgeService.ACTION_SCREEN_RESUMED))
        // The refusal text joins the exception's simple class name and its message with ": ".
        assertEquals(ServiceStartResult.Refused("IllegalStateException: app is in background"), result)

        val signals: ServiceSignals = BridgeServiceStarter.screenSignals(context)
        signals.request(BridgeService.ACTION_SCREEN_RESUMED)
        signals.request(BridgeService.ACTION_SCREEN_PAUSED)
        // After two refused requests only the later action is parked, so a pause replaces the
        // resume that came before it.
        assertEquals(listOf(BridgeService.ACTION_SCREEN_PAUSED), signals.pendingActions)
        refuse = false
        signals.retryPending()
        assertEquals(emptyList<String>(), signals.pendingActions)
        // The retried start really reaches the platform with the parked action.
        assertEquals(BridgeService.ACTION_SCREEN_PAUSED, shadowOf(app).nextStartedService.action)
    }
}

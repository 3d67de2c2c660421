package tech.daldenex.bridge.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import tech.daldenex.bridge.R
import tech.daldenex.bridge.android.ui.RobotActivity
import tech.daldenex.bridge.core.LinkPhase

/**
 * The robot's long-lived service: it owns the links (IDE and pult, the board), the runs and the
 * phone's own parts, and keeps them alive in the foreground. Screens and receivers reach it
 * through [instance] and the actions below.
 */
class BridgeService : Service() {

    companion object {
        /** The running service, or null; set in [onCreate], cleared in [onDestroy]. */
        @Volatile
        var instance: BridgeService? = null
            private set

        const val ACTION_SCREEN_RESUMED = "tech.daldenex.bridge.action.SCREEN_RESUMED"
        const val ACTION_SCREEN_PAUSED = "tech.daldenex.bridge.action.SCREEN_PAUSED"
        const val ACTION_USB_ATTACHED = "tech.daldenex.bridge.action.USB_ATTACHED"
        const val ACTION_USB_DETACHED = "tech.daldenex.bridge.action.USB_DETACHED"
        const val ACTION_USB_HANDOFF = "tech.daldenex.bridge.action.USB_HANDOFF"

        private const val CHANNEL_ID = "bridge"
        private const val NOTIFICATION_ID = 1
    }

    /** The service's log: logcat and the file log, with the recent lines kept for «Журнал». */
    val log = RingBufferLog(AndroidLog("Bridge", FileLogSink::get))

    /** Whether the robot's screen is in front (SCREEN_RESUMED / SCREEN_PAUSED). */
    @Volatile private var foregrounded = false

    /** A snapshot of the live parts, for the screens. */
    val status: BridgeStatus
        get() = BridgeStatus(
            btConnected = false,
            btRemoteAddress = null,
            usbDeviceDescription = null,
            usbPermissionGranted = null,
            activeLinkName = null,
            linkPhase = LinkPhase.Disconnected,
            boardInfo = null,
            measuredTelemetryHz = 0.0,
            bytesIn = 0,
            bytesOut = 0,
            keepaliveOverrunCount = 0,
            worstKeepaliveGapMs = 0,
            droppedCount = 0,
            debugRawMode = false,
            lastRateReport = null,
            isForegrounded = foregrounded,
            runningRunId = null,
            abandonedRunId = null,
        )

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Связь с роботом", NotificationManager.IMPORTANCE_LOW),
        )
        log.info("BridgeService: started")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A foreground start (the USB actions) must reach startForeground; the others keep the
        // service in front the same way, so the links survive a dark screen.
        goForeground()
        when (val action = intent?.action) {
            ACTION_SCREEN_RESUMED -> foregrounded = true
            ACTION_SCREEN_PAUSED -> foregrounded = false
            null -> Unit
            else -> log.debug("BridgeService: action $action")
        }
        return START_STICKY
    }

    override fun onDestroy() {
        log.info("BridgeService: stopped")
        instance = null
        super.onDestroy()
    }

    private fun goForeground() {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, RobotActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Робот на связи")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        try {
            startForeground(NOTIFICATION_ID, notification)
        } catch (e: RuntimeException) {
            // Android refuses a foreground start from the background; the service runs on plain.
            log.warn("BridgeService: foreground refused: ${e.message}")
        }
    }
}

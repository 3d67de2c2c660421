/*
 * Turns the broadcast PackageInstaller sends for an update session into one of two results: a
 * notification the person taps to confirm the install, or an outcome reported back to the updates
 * component. onReceive ignores the broadcast when the service is not running or the session is not
 * the current one. Otherwise it maps the status to a verdict and then either posts the
 * notification, or cancels it and reports. pendingIntent builds the broadcast the installer fires.
 * Every notification call goes through manager, so the channel exists before anything is posted.
 */
package tech.daldenex.bridge.android.updates

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import tech.daldenex.bridge.R
import tech.daldenex.bridge.android.BridgeService
import tech.daldenex.bridge.core.updates.InstallVerdict

/**
 * Receives the verdict of the PackageInstaller session that [AndroidUpdates] committed: a
 * confirmation the person must give becomes a notification that opens the system's dialog; the
 * outcome goes to [AndroidUpdates.reportInstallOutcome].
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // -1 marks a broadcast that carries no session id.
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // Without a running service there is no one to report to, so the broadcast is dropped.
        val updates = BridgeService.instance?.updates ?: return
        // Late broadcasts from earlier sessions stop here, so they cannot report against the
        // session in progress.
        if (!updates.isCurrentSession(sessionId)) return
        @Suppress("DEPRECATION")
        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        // A missing status counts as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // The ConfirmNeeded branch dereferences confirm with !!, so it relies on the map giving
        // ConfirmNeeded only when this flag is true.
        when (val verdict = InstallVerdict.map(status, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), confirm != null)) {
            InstallVerdict.ConfirmNeeded -> manager(context).notify(
                NOTIFICATION_ID,
                Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setContentTitle("Обновление робота")
                    .setContentText("Нажмите, чтобы установить")
                    .setContentIntent(PendingIntent.getActivity(context, sessionId, confirm!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true)
                    .build(),
            )
            is InstallVerdict.Installed -> {
                cancelInstallNotification(context)
                updates.reportInstallOutcome(true, verdict.text, sessionId)
            }
            is InstallVerdict.Failed -> {
                // Only some failures clear the confirmation notification; the others leave it
                // showing.
                if (verdict.cancelNotification) cancelInstallNotification(context)
                updates.reportInstallOutcome(false, verdict.text, sessionId)
            }
        }
    }

    companion object {
        private const val CHANNEL_ID = "updates"
        /**
         * A fixed id makes each new confirmation replace the old one and lets
         * cancelInstallNotification find it.
         */
        private const val NOTIFICATION_ID = 3

        private fun manager(c: Context) = (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).apply {
            createNotificationChannel(NotificationChannel(CHANNEL_ID, "Обновления", NotificationManager.IMPORTANCE_HIGH))
        }

        /** Where PackageInstaller sends the verdict of session [sessionId]. */
        fun pendingIntent(c: Context, sessionId: Int): PendingIntent = PendingIntent.getBroadcast(
            c, sessionId,
            Intent(c, InstallResultReceiver::class.java).putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        fun cancelInstallNotification(c: Context) = manager(c).cancel(NOTIFICATION_ID)
    }
}

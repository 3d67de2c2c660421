package tech.daldenex.bridge

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * An install session as the system keeps it: after commit it waits for the system's verdict, which
 * [verdict] gives (Robolectric's own session reports success at once, with no status).
 */
@Implements(PackageInstaller.Session::class)
class ShadowInstallSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    public override fun commit(statusReceiver: IntentSender) {
        committed += statusReceiver
    }

    companion object {
        val committed = ArrayList<IntentSender>()

        /** The system's verdict on the last committed session. */
        fun verdict(context: Context, ok: Boolean) = committed.last().sendIntent(
            context, 0,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, if (ok) PackageInstaller.STATUS_SUCCESS else PackageInstaller.STATUS_FAILURE_ABORTED),
            null, null,
        )
    }
}

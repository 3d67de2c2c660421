/*
 * The launcher screen pairs a full-screen face view with a bottom status panel and refreshes both
 * from BridgeService every REFRESH_MS while in the foreground. onResume sends the screen-resumed
 * signal, starts the refresh loop, and may retry a stalled install or start an update check.
 * onPause stops the loop before sending the screen-paused signal. Each tick retries pending screen
 * signals, redraws the status rows from BridgeStatus, picks the face and caption, and rewrites the
 * update line and its buttons. Other buttons open the other screens, start a manual update check,
 * or flash the board's firmware after a confirmation dialog.
 */
package tech.daldenex.bridge.android.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import tech.daldenex.bridge.android.updates.AndroidUpdates
import tech.daldenex.bridge.core.updates.FlashOutcome
import tech.daldenex.bridge.core.updates.ManualCheckStart
import tech.daldenex.bridge.core.updates.describeLastCheck
import android.content.pm.PackageManager
import android.os.Build
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import tech.daldenex.bridge.R
import tech.daldenex.bridge.android.BridgeService
import tech.daldenex.bridge.android.BridgeServiceStarter
import tech.daldenex.bridge.android.BridgeStatus
import tech.daldenex.bridge.core.LinkPhase
import tech.daldenex.bridge.core.ServiceSignals
import tech.daldenex.bridge.core.face.CaptionFit
import tech.daldenex.bridge.core.updates.NotificationPermissionPlan

/**
 * The robot's face: the launcher screen. It starts [BridgeService] through the screen signals,
 * shows the face and, under it, what the service's status holds.
 */
class RobotActivity : Activity() {
    /**
     * A main-thread handler, so refresh ticks run on the UI thread and may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var signals: ServiceSignals
    private lateinit var face: DaldenexFaceView
    /**
     * Each status row is kept as the pair Brand.statusRow returns: the row holding the dot, and
     * its label.
     */
    private lateinit var linkRow: Pair<View, TextView>
    private lateinit var boardRow: Pair<View, TextView>
    private lateinit var runRow: Pair<View, TextView>
    private lateinit var allowUsb: View
    private lateinit var caption: TextView
    private lateinit var panel: View
    private lateinit var updateLine: TextView
    private lateinit var installButton: View
    private lateinit var allowInstall: View

    /**
     * A self-rescheduling tick: each run posts itself again after REFRESH_MS, so the loop
     * continues until onPause removes it.
     */
    private val refresh = object : Runnable {
        override fun run() {
            signals.retryPending()
            // A null instance renders the "service starting" state.
            render(BridgeService.instance?.status)
            renderFace()
            renderUpdate()
            handler.postDelayed(this, REFRESH_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The face stays lit; ScreenAwakeKeeper leaves this window alone.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // This must be set before onResume, which sends the first signal through it.
        signals = BridgeServiceStarter.screenSignals(this)
        setContentView(build())
        // The links, the voice and the camera need the person's yes; the self-check names what is missing.
        val missing = RUNTIME_PERMISSIONS.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Only permissions not yet granted are requested, so no dialog appears when all are
        // granted.
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), PERMISSIONS_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A microphone granted now lets the demo voice that is on start listening.
        val mic = permissions.indexOf(Manifest.permission.RECORD_AUDIO)
        // The mic's result is found by its index in permissions. getOrNull keeps a grant array
        // shorter than permissions from throwing.
        if (requestCode == PERMISSIONS_REQUEST && mic >= 0 && grantResults.getOrNull(mic) == PackageManager.PERMISSION_GRANTED) {
            // Settings are reapplied only when the demo voice is on.
            BridgeService.instance?.demoVoice?.takeIf { it.isOn() }?.applySettings()
        }
    }

    override fun onResume() {
        super.onResume()
        signals.request(BridgeService.ACTION_SCREEN_RESUMED)
        // Starts the refresh loop at once rather than after a delay.
        handler.post(refresh)
        BridgeService.instance?.let { svc ->
            val now = System.currentTimeMillis()
            // A stalled install is retried on the update worker when the current update state
            // calls for it.
            if (svc.updates.retryInstallOnResume(svc.updates.state)) svc.onUpdateWorker { svc.updates.retryStalledInstall() }
            // An update check on opening starts only if updateChecks agrees, given the time and
            // whether an install holds it back.
            if (svc.updateChecks.tryStartOnOpen(now, svc.updates.installHolds(now))) svc.runUpdateCheck()
        }
    }

    override fun onPause() {
        // The loop is stopped before the paused signal, so no tick runs after the screen is
        // reported paused.
        handler.removeCallbacks(refresh)
        signals.request(BridgeService.ACTION_SCREEN_PAUSED)
        super.onPause()
    }

    private fun build(): View {
        val ctx = this
        // The face fills the frame; the caption and panel are layered over it at the top and
        // bottom.
        val root = FrameLayout(ctx).apply { setBackgroundColor(Brand.BLACK) }
        face = DaldenexFaceView(ctx)
        root.addView(face, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        caption = Brand.heading(ctx, "", 22f).apply { gravity = Gravity.CENTER }
        root.addView(caption, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP).apply { topMargin = Brand.dp(ctx, 24f) })
        panel = Brand.panel(ctx).apply {
            // These FrameLayout params replace the ones Brand.panel set, pinning the panel to the
            // bottom with 12dp margins.
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM,
            ).apply { val m = Brand.dp(ctx, 12f); setMargins(m, m, m, m) }
            // Rows stay grey until the first render colours them.
            linkRow = Brand.statusRow(ctx, "Ноутбук", Brand.MUTED).also { addView(it.first) }
            boardRow = Brand.statusRow(ctx, "Модуль", Brand.MUTED).also { addView(it.first) }
            // Hidden until render finds a USB device that still needs permission.
            allowUsb = Brand.primaryButton(ctx, "Разрешить USB") { BridgeService.instance?.connectBoardFromUser() }
                .apply { visibility = View.GONE }
                .also { addView(it) }
            runRow = Brand.statusRow(ctx, "Программа", Brand.MUTED).also { addView(it.first) }
            updateLine = Brand.text(ctx, "", 13f, Brand.MUTED).also { addView(it) }
            // Download and install run on the update worker. renderUpdate controls this button's
            // visibility.
            installButton = Brand.primaryButton(ctx, "Установить обновление") {
                BridgeService.instance?.let { svc -> svc.onUpdateWorker { svc.updates.downloadAndInstall() } }
            }.apply { visibility = View.GONE }.also { addView(it) }
            allowInstall = Brand.primaryButton(ctx, "Разрешить установку") {
                // Opens the system page for this package's unknown-source install setting.
                startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            }.apply { visibility = View.GONE }.also { addView(it) }
            addView(LinearLayout(ctx).apply {
                // Three equal-width buttons; zero side padding lets the 13sp labels fit in a third
                // of the width.
                addView(Brand.secondaryButton(ctx, "Программы") { startActivity(Intent(ctx, ProgramsActivity::class.java)) }.apply { textSize = 13f; setPadding(0, paddingTop, 0, paddingBottom) }, weighted())
                addView(Brand.secondaryButton(ctx, "Проверка") { startActivity(Intent(ctx, SelfCheckActivity::class.java)) }.apply { textSize = 13f; setPadding(0, paddingTop, 0, paddingBottom) }, weighted())
                addView(Brand.secondaryButton(ctx, "Настройки") { startActivity(Intent(ctx, AppSettingsActivity::class.java)) }.apply { textSize = 13f; setPadding(0, paddingTop, 0, paddingBottom) }, weighted())
            })
            addView(LinearLayout(ctx).apply {
                addView(Brand.secondaryButton(ctx, "Обновления") { checkUpdatesNow() }.apply { textSize = 13f; setPadding(0, paddingTop, 0, paddingBottom) }, weighted())
                addView(Brand.secondaryButton(ctx, "Прошить модуль") { flashBoard() }.apply { textSize = 13f; setPadding(0, paddingTop, 0, paddingBottom) }, weighted())
            })
        }
        root.addView(panel)
        return root
    }

    private fun render(status: BridgeStatus?) {
        // Before the service exists, only the link row says it is starting; the other rows keep
        // their last text.
        if (status == null) {
            show(linkRow, "Ноутбук: служба запускается…", Brand.MUTED)
            return
        }
        show(
            linkRow,
            if (status.btConnected) "Ноутбук: подключён${status.btRemoteAddress?.let { " ($it)" } ?: ""}" else "Ноутбук: не подключён",
            if (status.btConnected) Brand.GREEN else Brand.MUTED,
        )
        // A null grant counts as not granted.
        val needsPermission = status.usbDeviceDescription != null && status.usbPermissionGranted != true
        // While the system USB prompt is up the button is hidden, so the user is not offered a
        // second request.
        allowUsb.visibility = if (needsPermission && !status.usbAwaitingSystemPrompt) View.VISIBLE else View.GONE
        // The first match wins: an answering board shows green even if the USB fields also report
        // an unrecognised device or missing permission.
        when {
            status.boardAnswering || status.boardInfo != null ->
                show(boardRow, "Модуль: на связи${status.boardInfo?.let { ", прошивка ${it.fw}" } ?: ""}", Brand.GREEN)
            status.usbAwaitingSystemPrompt -> show(boardRow, "Модуль: ждёт разрешения USB", Brand.YELLOW)
            status.usbUnrecognised != null -> show(boardRow, "Модуль: на USB не модуль (${status.usbUnrecognised})", Brand.RED)
            status.usbDeviceDescription != null && status.usbPermissionGranted != true ->
                show(boardRow, "Модуль: нет разрешения USB", Brand.YELLOW)
            // A named link in the Connected phase with no board answer means the port is open but
            // the board is silent.
            status.activeLinkName != null && status.linkPhase == LinkPhase.Connected ->
                show(boardRow, "Модуль: порт открыт, ответа нет", Brand.YELLOW)
            else -> show(boardRow, "Модуль: не подключён", Brand.MUTED)
        }
        show(
            runRow,
            status.runningRunId?.let { "Программа: идёт ($it)" } ?: "Программа: не запущена",
            if (status.runningRunId != null) Brand.CYAN else Brand.MUTED,
        )
    }

    /**
     * Zero width with weight 1 splits the row evenly. Margins are 3dp at the sides and 6dp on top.
     */
    private fun weighted() = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
        val m = Brand.dp(this@RobotActivity, 3f)
        setMargins(m, 2 * m, m, 0)
    }

    /** The program's face while it runs and is held after; else the demo voice's. */
    private fun renderFace() {
        val svc = BridgeService.instance ?: return
        val shown = svc.phoneHost.programFace.shown()
        // The emotion falls back from the program's face to the demo voice, then to neutral.
        face.emotion = shown.emotion ?: svc.demoVoice.emotion ?: "neutral"
        // Either the program text or the demo caption comes first, then the capture banner, joined
        // by newlines.
        showCaption((listOfNotNull(shown.text ?: svc.demoVoice.captionNow()) + svc.phoneHost.capture.banner()).joinToString("\n"))
    }

    /** The caption at the size [CaptionFit] picks, so that it shows whole above the panel. */
    private fun showCaption(text: String) {
        // The usable width excludes padding.
        val width = (caption.width - caption.paddingLeft - caption.paddingRight).toFloat()
        // Before the first layout the width is 0, so the text is set unfitted and a later tick
        // fits it.
        if (width <= 0f) {
            caption.text = text
            return
        }
        // The available height is the gap from the caption's top down to the panel's top.
        val fit = CaptionFit.fit(text, width, (panel.top - caption.top).toFloat(), captionMetrics)
        // fit.sizeSp is in sp, matching the unit passed here.
        caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, fit.sizeSp)
        caption.text = fit.lines.joinToString("\n")
    }

    /**
     * Measures text for CaptionFit with one reused TextPaint.
     */
    private val captionMetrics = object : CaptionFit.Metrics {
        private val paint = TextPaint()

        // Each call copies the caption's paint, bold typeface included, then sets the size
        // converted from sp to pixels, so no size carries over from an earlier call.
        private fun at(sizeSp: Float) = paint.apply {
            set(caption.paint)
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, resources.displayMetrics)
        }

        override fun widthPx(text: String, sizeSp: Float) = at(sizeSp).measureText(text)
        // fontSpacing is the recommended distance between lines at that size.
        override fun lineHeightPx(sizeSp: Float) = at(sizeSp).fontSpacing
    }

    private fun renderUpdate() {
        val updates = BridgeService.instance?.updates ?: return
        val state = updates.state
        // The lines are the state text (none when idle), a withdrawal line, an install-blocked
        // line and the last-check description; any that are null are dropped.
        updateLine.text = listOfNotNull(
            when (state) {
                AndroidUpdates.State.Idle -> null
                AndroidUpdates.State.Checking -> "Обновления: проверяю…"
                AndroidUpdates.State.UpToDate -> "Обновления: версия ${updates.installedVersion} свежая"
                is AndroidUpdates.State.Available -> "Обновления: есть версия ${state.version} (${state.from})"
                is AndroidUpdates.State.Downloading -> "Обновления: скачиваю ${state.version}, ${state.percent}%"
                is AndroidUpdates.State.AwaitingConfirmation -> "Обновления: подтвердите установку ${state.version}\n${AndroidUpdates.PLAY_PROTECT_HINT}"
                AndroidUpdates.State.NeedsInstallPermission -> "Обновления: нужно разрешение на установку"
                is AndroidUpdates.State.Failed -> "Обновления: ${state.reason}"
                is AndroidUpdates.State.Unavailable -> "Обновления: ${state.reason}"
            },
            updates.withdrawn?.line,
            updates.installBlockedLine(state),
            describeLastCheck(BridgeService.instance?.updateChecks?.lastCheck()),
        ).joinToString("\n")
        // The updater decides both buttons' visibility from the same state.
        installButton.visibility = if (updates.installButtonVisible(state)) View.VISIBLE else View.GONE
        allowInstall.visibility = if (updates.allowInstallVisible(state)) View.VISIBLE else View.GONE
    }

    private fun checkUpdatesNow() {
        val svc = BridgeService.instance ?: return
        val now = System.currentTimeMillis()
        // Only STARTED runs a check; the other outcomes explain with a toast why nothing started.
        when (svc.updateChecks.startManual(now, svc.updates.installHolds(now))) {
            ManualCheckStart.STARTED -> svc.runUpdateCheck()
            ManualCheckStart.CHECK_RUNNING -> Toast.makeText(this, "Проверка уже идёт", Toast.LENGTH_SHORT).show()
            ManualCheckStart.INSTALL_RUNNING -> Toast.makeText(this, "Идёт установка обновления", Toast.LENGTH_SHORT).show()
        }
    }

    /** The firmware that ships with the app, written to the board after the person agrees. */
    private fun flashBoard() {
        val svc = BridgeService.instance ?: return
        val status = svc.status
        // Preflight judges from whether the board answers and which link is open, and its summary
        // becomes the dialog text.
        val check = svc.updates.flashPreflight(status.boardAnswering, status.activeLinkName)
        val dialog = AlertDialog.Builder(this).setTitle("Прошивка модуля").setMessage(check.summary)
        // The flash button is offered only when preflight allows it; Cancel is added in every
        // case.
        if (check.canFlash) dialog.setPositiveButton("Прошить") { _, _ ->
            updateLine.text = "Прошивка: начинаю…"
            // Progress arrives as bytes sent out of total and is shown on the UI thread. The
            // outcome dialog shows seconds by integer division: 15500 ms waited reads as 15 s.
            svc.flashBoardFirmware({ sent, total -> runOnUiThread { updateLine.text = "Прошивка: $sent из $total Б" } }) { outcome ->
                AlertDialog.Builder(this).setTitle("Прошивка модуля").setMessage(when (outcome) {
                    is FlashOutcome.Accepted -> "Готово: модуль принял прошивку"
                    is FlashOutcome.Rejected -> "Модуль отклонил образ — старая прошивка на месте"
                    is FlashOutcome.NoAnswer -> "Модуль не ответил за ${outcome.waitedMs / 1000} с"
                    is FlashOutcome.Failed -> "Не получилось (${outcome.stage}): ${outcome.message}"
                }).setPositiveButton("OK", null).show()
            }
        }
        dialog.setNegativeButton("Отмена", null).show()
    }

    private fun show(row: Pair<View, TextView>, text: String, color: Int) {
        // The dot is found by its id; if the row has none, only the label text changes.
        row.second.text = text
        (row.first.findViewById<View>(R.id.rb_status_color)?.background as? GradientDrawable)?.setColor(color)
    }

    private companion object {
        /**
         * Refreshes twice a second.
         */
        const val REFRESH_MS = 500L
        const val PERMISSIONS_REQUEST = 1
        /**
         * Bluetooth connect and advertise are requested only on S and later, where they are
         * runtime permissions. Notifications are requested only where NotificationPermissionPlan
         * says so.
         */
        val RUNTIME_PERMISSIONS = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT else null,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_ADVERTISE else null,
            if (NotificationPermissionPlan.shouldAsk(Build.VERSION.SDK_INT)) Manifest.permission.POST_NOTIFICATIONS else null,
        )
    }
}

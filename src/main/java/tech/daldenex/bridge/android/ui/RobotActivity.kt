package tech.daldenex.bridge.android.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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

/**
 * The robot's face: the launcher screen. It starts [BridgeService] through the screen signals,
 * shows the face and, under it, what the service's status holds.
 */
class RobotActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var signals: ServiceSignals
    private lateinit var face: DaldenexFaceView
    private lateinit var linkRow: Pair<View, TextView>
    private lateinit var boardRow: Pair<View, TextView>
    private lateinit var runRow: Pair<View, TextView>
    private lateinit var allowUsb: View

    private val refresh = object : Runnable {
        override fun run() {
            signals.retryPending()
            render(BridgeService.instance?.status)
            handler.postDelayed(this, REFRESH_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The face stays lit; ScreenAwakeKeeper leaves this window alone.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        signals = BridgeServiceStarter.screenSignals(this)
        setContentView(build())
        // The links, the voice and the camera need the person's yes; the self-check names what is missing.
        val missing = RUNTIME_PERMISSIONS.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), PERMISSIONS_REQUEST)
    }

    override fun onResume() {
        super.onResume()
        signals.request(BridgeService.ACTION_SCREEN_RESUMED)
        handler.post(refresh)
    }

    override fun onPause() {
        handler.removeCallbacks(refresh)
        signals.request(BridgeService.ACTION_SCREEN_PAUSED)
        super.onPause()
    }

    private fun build(): View {
        val ctx = this
        val root = FrameLayout(ctx).apply { setBackgroundColor(Brand.BLACK) }
        face = DaldenexFaceView(ctx)
        root.addView(face, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val panel = Brand.panel(ctx).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM,
            ).apply { val m = Brand.dp(ctx, 12f); setMargins(m, m, m, m) }
            linkRow = Brand.statusRow(ctx, "Ноутбук", Brand.MUTED).also { addView(it.first) }
            boardRow = Brand.statusRow(ctx, "Модуль", Brand.MUTED).also { addView(it.first) }
            allowUsb = Brand.primaryButton(ctx, "Разрешить USB") { BridgeService.instance?.connectBoardFromUser() }
                .apply { visibility = View.GONE }
                .also { addView(it) }
            runRow = Brand.statusRow(ctx, "Программа", Brand.MUTED).also { addView(it.first) }
        }
        root.addView(panel)
        return root
    }

    private fun render(status: BridgeStatus?) {
        if (status == null) {
            show(linkRow, "Ноутбук: служба запускается…", Brand.MUTED)
            return
        }
        show(
            linkRow,
            if (status.btConnected) "Ноутбук: подключён${status.btRemoteAddress?.let { " ($it)" } ?: ""}" else "Ноутбук: не подключён",
            if (status.btConnected) Brand.GREEN else Brand.MUTED,
        )
        val needsPermission = status.usbDeviceDescription != null && status.usbPermissionGranted != true
        allowUsb.visibility = if (needsPermission && !status.usbAwaitingSystemPrompt) View.VISIBLE else View.GONE
        when {
            status.boardAnswering || status.boardInfo != null ->
                show(boardRow, "Модуль: на связи${status.boardInfo?.let { ", прошивка ${it.fw}" } ?: ""}", Brand.GREEN)
            status.usbAwaitingSystemPrompt -> show(boardRow, "Модуль: ждёт разрешения USB", Brand.YELLOW)
            status.usbUnrecognised != null -> show(boardRow, "Модуль: на USB не модуль (${status.usbUnrecognised})", Brand.RED)
            status.usbDeviceDescription != null && status.usbPermissionGranted != true ->
                show(boardRow, "Модуль: нет разрешения USB", Brand.YELLOW)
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

    private fun show(row: Pair<View, TextView>, text: String, color: Int) {
        row.second.text = text
        (row.first.findViewById<View>(R.id.rb_status_color)?.background as? GradientDrawable)?.setColor(color)
    }

    private companion object {
        const val REFRESH_MS = 500L
        const val PERMISSIONS_REQUEST = 1
        val RUNTIME_PERMISSIONS = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT else null,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_ADVERTISE else null,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null,
        )
    }
}

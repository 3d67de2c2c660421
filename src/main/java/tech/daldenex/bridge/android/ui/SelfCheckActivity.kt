/*
 * Builds a diagnostics screen that gathers a list of checks when it opens and each time the button
 * is pressed, then shows them under a colour-coded summary banner. collect reads the running
 * BridgeService instance (null while it is still starting), several system services and app
 * storage, and turns each check into a Row with a verdict and a hint for the user. runChecks runs
 * collect on a background thread and draws the results on the UI thread. It disables the button
 * until drawing finishes, so a second run cannot start from the button while one is in progress.
 * The worst verdict among the rows picks the banner, whose text is also stored in lastSummary.
 */
package tech.daldenex.bridge.android.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import tech.daldenex.bridge.android.BridgeService
import tech.daldenex.bridge.android.updates.AndroidUpdates
import tech.daldenex.bridge.core.LanCheckVerdict
import tech.daldenex.bridge.core.LanSelfCheck
import tech.daldenex.bridge.core.LinkPhase
import tech.daldenex.bridge.core.updates.FirmwareState

/**
 * The self-check screen: answers "why doesn't it work", each row names the
 * manual action when there is one.
 */
class SelfCheckActivity : Activity() {

    /**
     * One check result: name labels the row, verdict picks the dot colour and counts toward the
     * summary, and detail is shown indented beneath it.
     */
    private data class Row(val name: String, val verdict: Verdict, val detail: String)
    /**
     * Listed from best to worst; the summary lets any FAIL outrank any number of WARNs.
     */
    private enum class Verdict { OK, WARN, FAIL }

    /**
     * These three views are assigned in build and used by runChecks and addRow, so build has to
     * run before either of them.
     */
    private lateinit var list: LinearLayout
    private lateinit var summary: TextView
    private lateinit var runButton: View

    /**
     * The last summary banner as the user saw it — "everything works", "issues",
     * "works with remarks".
     */
    companion object {
        @Volatile var lastSummary: String? = null
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The order matters: runChecks dereferences runButton, summary and list, which build
        // assigns.
        setContentView(build())
        runChecks()
    }

    private fun build(): View {
        val context = this
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Brand.SURFACE) }

        root.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Brand.BLACK); setPadding(pad(), Brand.dp(context, 14f), pad(), Brand.dp(context, 14f))
            addView(Brand.wordmark(context, true))
            // Weight 1 with zero width lets the label take whatever width the wordmark leaves.
            addView(Brand.text(context, "  самодиагностика", 14f, Brand.MUTED).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) })
        })

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad(), pad(), pad(), pad())
        }

        content.addView(Brand.panel(context).apply {
            summary = Brand.heading(context, "Проверяю…", 18f, Brand.MUTED)
            addView(summary)
        })

        // The inner list is kept as a field so that each run can clear and refill it without
        // rebuilding the panel.
        content.addView(Brand.panel(context).apply { list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }; addView(list) })

        // The button calls runChecks, which disables it until results arrive, so repeated taps
        // cannot start parallel threads.
        runButton = Brand.primaryButton(context, "Проверить ещё раз") { runChecks() }
        content.addView(runButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = pad() / 2 })

        // Zero height with weight 1 makes the scroll area fill the space left below the header
        // bar.
        root.addView(ScrollView(context).apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f); addView(content) })
        return root
    }

    private fun runChecks() {
        // Reset the screen to its "checking" state before the slow work starts.
        runButton.isEnabled = false
        summary.text = "Проверяю…"; summary.setTextColor(Brand.MUTED)
        list.removeAllViews()
        // collect makes system and service calls off the main thread; views are touched only
        // inside runOnUiThread.
        Thread {
            val rows = collect()
            runOnUiThread {
                rows.forEach { addRow(it) }
                val fails = rows.count { it.verdict == Verdict.FAIL }
                val warns = rows.count { it.verdict == Verdict.WARN }
                when {
                    fails > 0 -> { summary.text = "ЕСТЬ ПРОБЛЕМЫ — нужно вмешаться"; summary.setTextColor(Brand.RED) }
                    warns > 0 -> { summary.text = "РАБОТАЕТ, ЕСТЬ ЗАМЕЧАНИЯ"; summary.setTextColor(Brand.YELLOW) }
                    else -> { summary.text = "ВСЁ РАБОТАЕТ"; summary.setTextColor(Brand.GREEN) }
                }
                // This stores the banner text that the when block above has just set.
                lastSummary = summary.text.toString()
                runButton.isEnabled = true
            }
        }.start()
    }

    private fun addRow(row: Row) {
        val color = when (row.verdict) { Verdict.OK -> Brand.GREEN; Verdict.WARN -> Brand.YELLOW; Verdict.FAIL -> Brand.RED }
        // statusRow returns a pair, and only its first element, the view, is added.
        list.addView(Brand.statusRow(this, row.name, color).first)
        // The detail is indented 22dp to line up under the row name, and a 10dp bottom gap
        // separates it from the next check.
        list.addView(Brand.text(this, row.detail, 13f, Brand.MUTED)
            .apply { setPadding(Brand.dp(this@SelfCheckActivity, 22f), 0, 0, Brand.dp(this@SelfCheckActivity, 10f)) })
    }

    /**
     * Rows come out in the order they are appended. service and status are read once at the start,
     * so every check below works from the same snapshot of them.
     */
    private fun collect(): List<Row> {
        val service = BridgeService.instance
        val status = service?.status
        val rows = mutableListOf<Row>()

        // S is Android 12 (API 31); older versions still pass, but only with a WARN.
        rows += if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Row("Android", Verdict.OK, "Версия ${Build.VERSION.RELEASE} — рекомендованная")
        else Row("Android", Verdict.WARN, "Версия ${Build.VERSION.RELEASE}. Поддерживается с Android 9, но рекомендуется 12 и новее")

        // Before API 31 the Bluetooth connect and advertise permissions are not granted at
        // runtime, so there is nothing to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            rows += Row("Разрешения Bluetooth", Verdict.OK, "На этой версии Android выдаются при установке")
        } else {
            // Each missing runtime permission is named in the row.
            val missing = listOf(
                Manifest.permission.BLUETOOTH_CONNECT to "подключение",
                Manifest.permission.BLUETOOTH_ADVERTISE to "видимость",
            ).filter { checkSelfPermission(it.first) != PackageManager.PERMISSION_GRANTED }
            // joinToString uses ", " by default, so with both permissions missing the text lists
            // "подключение, видимость".
            rows += if (missing.isEmpty()) Row("Разрешения Bluetooth", Verdict.OK, "Выданы")
            else Row("Разрешения Bluetooth", Verdict.FAIL,
                "Не выдано: ${missing.joinToString { it.second }} — ноутбук не сможет подключиться. " +
                    "Откройте приложение заново и разрешите, или Настройки → Приложения → РУБРИК")
        }

        // A null adapter means the phone has no Bluetooth hardware.
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // The first matching branch wins, so the order sets priority. Bluetooth switched off
        // reports FAIL even when the service has not started yet.
        rows += when {
            adapter == null -> Row("Bluetooth-сервер", Verdict.WARN, "На этом телефоне нет Bluetooth — остаётся сеть класса")
            !adapter.isEnabled -> Row("Bluetooth-сервер", Verdict.FAIL, "Bluetooth выключен — включите его в настройках телефона")
            service == null -> Row("Bluetooth-сервер", Verdict.FAIL, "Служба ещё запускается — проверьте снова через пару секунд")
            status?.btConnected == true -> Row("Bluetooth-сервер", Verdict.OK, "Ноутбук подключён (${status.btRemoteAddress ?: ""})")
            service.isBtServerListening() -> Row("Bluetooth-сервер", Verdict.OK, "Ждёт подключения ноутбука")
            else -> Row("Bluetooth-сервер", Verdict.FAIL, "Не запущен — обычно не выданы разрешения Bluetooth")
        }

        // Class network: the verdict and detail come from the shared LAN check.
        val localIp = localIpv4()
        // The IP is null when no address was found. Each service flag is false when the service is
        // missing.
        val lan = LanSelfCheck.row(localIp, service != null,
            service?.isLanServerListening() == true, service?.isLanAdvertising() == true)
        // The when has no else, so it must cover every LanCheckVerdict value; as a result this row
        // can only be OK or WARN.
        rows += Row("Сеть класса", when (lan.verdict) { LanCheckVerdict.OK -> Verdict.OK; LanCheckVerdict.WARN -> Verdict.WARN },
            lan.detail)

        // The first match wins: a board that answers is OK, and an unknown USB device, a missing
        // USB permission or an open port with no reply are FAILs. Anything else is a WARN. A null
        // usbPermissionGranted counts as not granted.
        rows += when {
            status == null -> Row("Модуль", Verdict.WARN, "Служба ещё запускается")
            status.boardAnswering -> Row("Модуль", Verdict.OK,
                status.boardInfo?.let { "Подключён, прошивка ${it.fw}" } ?: "Подключён — отвечает на #GP;")
            status.usbUnrecognised != null -> Row("Модуль", Verdict.FAIL,
                "На USB есть устройство ${status.usbUnrecognised}, но это не модуль DALDENEX — проверьте, что кабель идёт к модулю, а не к зарядке или хабу. Эти цифры (VID:PID) стоит передать разработке")
            status.usbDeviceDescription != null && status.usbPermissionGranted != true ->
                Row("Модуль", Verdict.FAIL,
                    "Виден по USB, но нет разрешения. На главном экране под строкой «Модуль» — кнопка «Разрешить USB»; " +
                        "в окне системы отметьте «Всегда открывать», иначе разрешение будет спрашиваться после каждого отключения кабеля")
            status.activeLinkName != null && status.linkPhase == LinkPhase.Connected ->
                Row("Модуль", Verdict.FAIL,
                    "Порт открыт, но на #GP; модуль не ответил. Кабель дошёл, разговора нет: либо на модуле прошивка не по протоколу 05, " +
                        "либо кабель идёт в отладчик, а не в разъём самого модуля. Подробности — в Журнале")
            status.usbDeviceDescription != null -> Row("Модуль", Verdict.WARN,
                "Устройство на USB есть (${status.usbDeviceDescription}), соединение не установлено")
            else -> Row("Модуль", Verdict.WARN, "Не подключён — уроки без моторов работают и так")
        }

        // A voice engine that is not ready only gives a WARN, since the fallback prints the text
        // instead.
        rows += when {
            service == null -> Row("Голос", Verdict.WARN, "Служба ещё запускается")
            service.phoneHost.isVoiceReady() -> Row("Голос", Verdict.OK, "Движок речи готов")
            else -> Row("Голос", Verdict.WARN,
                "Движок речи не запустился — «сказать голосом» будет печатать текст вместо речи")
        }

        // This is null if either the service or its updates object is missing.
        rows += when (val firmware = service?.updates?.firmware) {
            null -> Row("Прошивка модуля в приложении", Verdict.WARN, "Служба ещё запускается")
            is FirmwareState.Verified -> Row("Прошивка модуля в приложении", Verdict.OK,
                "Версия ${firmware.firmware.version}, целая")
            is FirmwareState.Corrupt -> Row("Прошивка модуля в приложении", Verdict.FAIL,
                "Повреждена — переустановите приложение")
            is FirmwareState.Absent -> Row("Прошивка модуля в приложении", Verdict.WARN, "В этой сборке её нет")
        }
        // Any state that is not listed falls into the final else branch and is reported as OK.
        rows += when (val state = service?.updates?.state) {
            null -> Row("Обновления", Verdict.WARN, "Служба ещё запускается")
            is AndroidUpdates.State.UpToDate -> Row("Обновления", Verdict.OK,
                "Версия свежая (${service.updates.installedVersion})")
            is AndroidUpdates.State.Available -> Row("Обновления", Verdict.WARN,
                "Есть версия ${state.version} — установите с главного экрана")
            is AndroidUpdates.State.NeedsInstallPermission -> Row("Обновления", Verdict.WARN,
                "Не хватает разрешения на установку — кнопка на главном экране")
            is AndroidUpdates.State.Failed -> Row("Обновления", Verdict.WARN, state.reason)
            else -> Row("Обновления", Verdict.OK,
                "Установлена ${service.updates.installedVersion}, новых пока не видно")
        }
        // Without this permission, an update stops at the install step.
        rows += if (packageManager.canRequestPackageInstalls())
            Row("Разрешение на установку", Verdict.OK, "Выдано")
        else
            Row("Разрешение на установку", Verdict.WARN,
                "Обновления будут останавливаться на этом шаге — кнопка «Разрешить установку» появится при установке")

        // Notifications: without them Android may kill the link service the
        // moment the screen sleeps.
        val notifications = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // This reads the app-wide notification switch only.
        rows += if (notifications.areNotificationsEnabled())
            Row("Уведомления", Verdict.OK, "Разрешены — служба переживает сворачивание")
        else
            Row("Уведомления", Verdict.WARN,
                "Запрещены — Android может убить связь, когда экран погаснет")

        // Phone memory: the update download needs room in the app's own storage;
        // -1 means the free space could not be read.
        val freeMb = runCatching { StatFs(filesDir.path).availableBytes / (1024 * 1024) }.getOrDefault(-1L)
        // The thresholds are in whole megabytes after integer division. For example, 199.9 MB
        // floors to 199 and FAILs, 350 MB is a WARN, and 800 MB is OK.
        rows += when {
            freeMb < 0 -> Row("Память телефона", Verdict.WARN, "Не удалось прочитать")
            freeMb < 200 -> Row("Память телефона", Verdict.FAIL,
                "Свободно $freeMb МБ — обновление не скачается, освободите место")
            freeMb < 500 -> Row("Память телефона", Verdict.WARN, "Свободно $freeMb МБ — впритык для обновлений")
            else -> Row("Память телефона", Verdict.OK, "Свободно $freeMb МБ")
        }

        // This row appears only when a run was abandoned; otherwise there is no program row at
        // all.
        if (status?.abandonedRunId != null) rows += Row("Программа", Verdict.FAIL,
            "Программа зависла — подождите или перезапустите приложение")
        return rows
    }

    /**
     * Returns the first non-loopback IPv4 address on an interface that is up and not loopback, in
     * the order the system lists them. Any exception, including a null interface list, gives null.
     */
    private fun localIpv4(): String? = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }
            ?.hostAddress
    }.getOrNull()

    /**
     * The 18dp padding is converted to pixels for the current screen density.
     */
    private fun pad() = Brand.dp(this, 18f)
}

/*
 * Builds the settings screen in code and rebuilds it from scratch on every change. render empties
 * the scrolling column and adds one panel per section, reading current values from RobotName,
 * MotorCalibration, DemoVoiceSettings and the running BridgeService. Most buttons write through
 * those stores or the service and then call render again, so the screen shows what was stored.
 * Sections that act on the service are left out while BridgeService.instance is null. Opening the
 * pult pairing screen registers a token callback on the service; onDestroy clears that callback
 * and closes the pairing screen.
 */
package tech.daldenex.bridge.android.ui

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import tech.daldenex.bridge.android.BridgeService
import tech.daldenex.bridge.android.MotorCalibration
import tech.daldenex.bridge.android.RobotName
import tech.daldenex.bridge.android.voice.DemoVoiceSettings
import tech.daldenex.bridge.core.voice.VoiceCommand
import tech.daldenex.bridge.core.voice.VoiceMode

/**
 * The robot's settings: its name, the drive motors' calibration, the demo voice, and who may
 * connect (trusted laptops, pults and the pult's one-time code). While it is in front the
 * screen stays on, as for marker calibration.
 */
class AppSettingsActivity : Activity() {

    /**
     * Root column inside the ScrollView; every render clears and refills it.
     */
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad(), pad(), pad(), pad()) }
        setContentView(ScrollView(this).apply { setBackgroundColor(Brand.SURFACE); addView(content) })
        render()
    }

    override fun onResume() {
        super.onResume()
        // Each time the screen comes to the front, LAN admission is told that the owner has the
        // list open. Nothing happens while the service is not running.
        BridgeService.instance?.lanHost?.admission?.ownerOpenedList()
    }

    override fun onDestroy() {
        // Undoes what the pult button set up. It drops the token callback, which calls render on
        // this activity, and closes the pairing screen.
        BridgeService.instance?.pultAuth?.let { it.onTokenRotated = null; it.closeScreen() }
        super.onDestroy()
    }

    private fun pad() = Brand.dp(this, 16f)

    /** A labelled field in this section; the label doubles as the hint. */
    private fun LinearLayout.field(hint: String, value: String, numeric: Boolean = false): EditText {
        // Adds a muted label above the input and returns the EditText, so a button can read its
        // text when pressed.
        addView(Brand.text(this@AppSettingsActivity, hint, 13f, Brand.MUTED))
        return EditText(this@AppSettingsActivity).apply {
            this.hint = hint
            setText(value)
            setTextColor(Brand.WHITE)
            setHintTextColor(Brand.MUTED)
            // The signed flag lets the forward sign be entered as -1.
            if (numeric) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        }.also { addView(it) }
    }

    private fun say(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /**
     * Runs fill with the new panel as receiver, so field and addView calls inside it land in that
     * panel. Then it appends the panel to the content column.
     */
    private fun section(title: String, fill: LinearLayout.() -> Unit) {
        content.addView(Brand.panel(this).apply {
            addView(Brand.heading(this@AppSettingsActivity, title, 18f))
            fill()
        })
    }

    private fun render() {
        // Rebuilding drops any text typed but not saved in the other fields.
        content.removeAllViews()
        val svc = BridgeService.instance

        section("Имя робота") {
            val name = field("Имя", RobotName.get(this@AppSettingsActivity))
            addView(Brand.primaryButton(this@AppSettingsActivity, "Сохранить имя") {
                // RobotName.set reports whether the name was accepted, and the toast says which.
                say(if (RobotName.set(this@AppSettingsActivity, name.text.toString())) "Имя сохранено — ноутбуки увидят его после перезапуска"
                else "Имя: 1–20 латинских букв, цифр или дефисов")
            })
        }

        val calib = MotorCalibration.get(this)
        section("Моторы колёс") {
            val left = field("Левый порт", calib.leftPort.toString(), numeric = true)
            val right = field("Правый порт", calib.rightPort.toString(), numeric = true)
            val sign = field("Вперёд (1 или -1)", calib.forwardSign.toString(), numeric = true)
            val drive = field("Поправка пути, %", calib.drivePct.toString(), numeric = true)
            val turn = field("Поправка поворота, %", calib.turnPct.toString(), numeric = true)
            addView(Brand.primaryButton(this@AppSettingsActivity, "Сохранить калибровку") {
                val ctx = this@AppSettingsActivity
                // A refused save changes nothing; a kept one reaches the open board at once.
                if (!MotorCalibration.setPorts(ctx, left.text.toString().toIntOrNull() ?: 0, right.text.toString().toIntOrNull() ?: 0)) {
                    // Blank or non-numeric port text reaches setPorts as 0. The early return also
                    // skips saving the sign and factors.
                    return@primaryButton say("Порты: два разных числа от 1 до 4")
                }
                // Unparsable text falls back to 1 for the sign and 100 for the factors; for
                // example, an empty turn field saves 100.
                MotorCalibration.setForwardSign(ctx, sign.text.toString().toIntOrNull() ?: 1)
                MotorCalibration.setFactors(ctx, drive.text.toString().toIntOrNull() ?: 100, turn.text.toString().toIntOrNull() ?: 100)
                // Pushes the stored calibration to the board when the service and a board are
                // present.
                BridgeService.instance?.board?.applyCalibration()
                say("Калибровка сохранена")
                // Re-rendering shows the values as they were stored.
                render()
            })
        }

        val voice = DemoVoiceSettings.get(this)
        section("Голосовое демо") {
            val ctx = this@AppSettingsActivity
            addView(Brand.secondaryButton(ctx, if (voice.mode == VoiceMode.DEMO) "Демо включено" else "Демо выключено") {
                // DEMO becomes OFF, and any other mode becomes DEMO.
                DemoVoiceSettings.update(ctx) { copy(mode = if (mode == VoiceMode.DEMO) VoiceMode.OFF else VoiceMode.DEMO) }
                render()
            })
            addView(Brand.secondaryButton(ctx, "Чувствительность: ${voice.sensitivity.label}") {
                // Steps to the next sensitivity by ordinal, wrapping after the third: ordinal 2
                // goes back to 0.
                DemoVoiceSettings.update(ctx) { copy(sensitivity = DemoVoiceSettings.Sensitivity.values()[(sensitivity.ordinal + 1) % 3]) }
                render()
            })
            val megaphone = field("Текст для рупора", voice.megaphoneText)
            // Saves without re-rendering, so the field keeps the typed text.
            addView(Brand.secondaryButton(ctx, "Сохранить текст") { DemoVoiceSettings.update(ctx) { copy(megaphoneText = megaphone.text.toString()) } })
            // Without the service the section ends here, after the settings that need only
            // storage.
            val demo = svc?.demoVoice ?: return@section
            // voiceCheck and test return a message only when there is something to show, and only
            // then is a toast raised.
            addView(Brand.secondaryButton(ctx, "Проверить голос") { demo.voiceCheck()?.let(::say) })
            addView(Brand.secondaryButton(ctx, "Рука сейчас внизу") { demo.zeroArm(); say("Рука обнулена") })
            VoiceCommand.values().forEach { c -> addView(Brand.secondaryButton(ctx, "▶ ${c.label}") { demo.test(c)?.let(::say) }) }
            addView(Brand.text(ctx, "Журнал", 13f, Brand.MUTED))
            // Each journal entry shows the heard text and its result.
            demo.journal().forEach { addView(Brand.text(ctx, "${it.text} → ${it.result}", 13f)) }
        }

        // The laptop and pult sections act on the running service, so they are skipped without it.
        svc ?: return
        section("Ноутбуки") {
            val ctx = this@AppSettingsActivity
            val laptops = svc.lanHost.store.list()
            if (laptops.isEmpty()) addView(Brand.text(ctx, "Нет доверенных ноутбуков", color = Brand.MUTED))
            laptops.forEach { laptop ->
                addView(Brand.text(ctx, laptop.name))
                addView(Brand.secondaryButton(ctx, "Удалить ${laptop.name}") {
                    // Removal reports back through a callback, which re-renders on the UI thread.
                    svc.lanHost.removeLaptop(laptop.laptopId) { runOnUiThread { render() } }
                })
            }
        }

        section("Пульты") {
            val ctx = this@AppSettingsActivity
            val tokenLine = Brand.heading(ctx, svc.pultAuth.currentTokenOrNull()?.let { "Код для пульта: $it" } ?: "", 20f, Brand.CYAN)
            // Hidden when no token is current, so no empty heading takes space.
            tokenLine.visibility = if (tokenLine.text.isEmpty()) View.GONE else View.VISIBLE
            addView(tokenLine)
            addView(Brand.primaryButton(ctx, "Подключить пульт") {
                // The callback is set before openScreen, so a rotation that happens right away
                // still re-renders. It is cleared in onDestroy.
                svc.pultAuth.onTokenRotated = { runOnUiThread { render() } }
                svc.pultAuth.openScreen()
                // Re-rendering shows any token currentTokenOrNull now returns.
                render()
            })
            svc.pultAuth.trustedList().forEach { pult ->
                addView(Brand.text(ctx, pult.name))
                // render runs as soon as removeTrusted returns.
                addView(Brand.secondaryButton(ctx, "Удалить ${pult.name}") { svc.pultAuth.removeTrusted(pult.pultId); render() })
            }
        }
    }
}

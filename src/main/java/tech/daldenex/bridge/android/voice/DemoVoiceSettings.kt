/*
 * Stores the voice demo's settings in the "demo_voice" SharedPreferences file and keeps one
 * in-memory copy for the whole process. get loads that copy on its first call and returns it after
 * that. save writes every field, replaces the copy and notifies registered listeners, and update
 * and reset are both a get followed by a save. get and save use the same key for each field,
 * including danceSec, which is stored under "danceCycleSec".
 */
package tech.daldenex.bridge.android.voice

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.CopyOnWriteArrayList
import tech.daldenex.bridge.core.voice.VoiceMode

/**
 * Настройки голосового демо: параметры руки, колёс, распознавания, мегафона и озвучки.
 * Хранятся локально.
 */
data class DemoVoiceSettings(
    val mode: VoiceMode = VoiceMode.OFF,
    // Рука
    val armPort: Int = 2,            // мотор руки (1..4)
    val armUpSign: Int = 1,          // знак «вверх»
    val armStepDeg: Int = 30,        // шаг ↑/↓
    val armMaxDeg: Int = 90,         // потолок подъёма
    val armSpeedPct: Int = 40,
    // Колёса
    val forwardCm: Int = 5,          // «вперёд» — шаг по дистанции
    val driveSpeedPct: Int = 30,
    val turnDeg: Int = 90,           // «влево/вправо»
    val spinDeg: Int = 360,          // «кругом»
    val danceSec: Int = 3,           // танец — цикл, сек
    // Распознавание
    val sensitivity: Sensitivity = Sensitivity.MEDIUM,
    val windowSec: Int = 2,          // окно распознавания
    // Мегафон
    val megaphoneText: String = "",
    val volumePct: Int = 70,
    // Озвучка
    val ttsPitchPct: Int = DEFAULT_TTS_PITCH_PCT, // высота голоса, %
    val cameraFront: Boolean = true, // фронтальная камера
    val ttsRatePct: Int = DEFAULT_TTS_RATE_PCT, // скорость озвучки, %
) {
    /**
     * Each level pairs a label with a minConf value, rising from LOW 0.50 to HIGH 0.85; get falls
     * back to MEDIUM when the stored name matches none.
     */
    enum class Sensitivity(val label: String, val minConf: Double) {
        LOW("низкая", 0.50), MEDIUM("средняя", 0.70), HIGH("высокая", 0.85)
    }

    companion object {
        /**
         * The defaults of ttsPitchPct and ttsRatePct.
         */
        const val DEFAULT_TTS_PITCH_PCT = 140
        const val DEFAULT_TTS_RATE_PCT = 95

        private const val PREFS = "demo_voice"
        private fun prefs(ctx: Context): SharedPreferences =
            ctx.applicationContext.getSharedPreferences(PREFS, 0)

        @Volatile private var cached: DemoVoiceSettings? = null
        /**
         * Copy-on-write lets save iterate over a snapshot, so a listener may add or remove
         * listeners while it is being notified.
         */
        private val listeners = CopyOnWriteArrayList<(DemoVoiceSettings) -> Unit>()

        fun get(ctx: Context): DemoVoiceSettings {
            cached?.let { return it }
            val p = prefs(ctx)
            val d = DemoVoiceSettings()
            // Only armPort and armUpSign are normalised: armPort 7 becomes 4, armUpSign 0 or 5
            // becomes 1, and -3 becomes -1. A missing or unknown mode or sensitivity name fails
            // inside runCatching and falls back to the default; other numbers are taken as stored.
            val s = DemoVoiceSettings(
                mode = runCatching { VoiceMode.valueOf(p.getString("mode", d.mode.name)!!) }.getOrDefault(d.mode),
                armPort = p.getInt("armPort", d.armPort).coerceIn(1, 4),
                armUpSign = if (p.getInt("armUpSign", d.armUpSign) < 0) -1 else 1,
                armStepDeg = p.getInt("armStepDeg", d.armStepDeg),
                armMaxDeg = p.getInt("armMaxDeg", d.armMaxDeg),
                armSpeedPct = p.getInt("armSpeedPct", d.armSpeedPct),
                forwardCm = p.getInt("forwardCm", d.forwardCm),
                driveSpeedPct = p.getInt("driveSpeedPct", d.driveSpeedPct),
                turnDeg = p.getInt("turnDeg", d.turnDeg),
                spinDeg = p.getInt("spinDeg", d.spinDeg),
                danceSec = p.getInt("danceCycleSec", d.danceSec),
                sensitivity = runCatching { Sensitivity.valueOf(p.getString("sensitivity", d.sensitivity.name)!!) }.getOrDefault(d.sensitivity),
                windowSec = p.getInt("windowSec", d.windowSec),
                megaphoneText = p.getString("megaphoneText", d.megaphoneText) ?: "",
                volumePct = p.getInt("volumePct", d.volumePct),
                ttsPitchPct = p.getInt("ttsPitchPct", d.ttsPitchPct),
                cameraFront = p.getBoolean("cameraFront", d.cameraFront),
                ttsRatePct = p.getInt("ttsRatePct", d.ttsRatePct),
            )
            cached = s
            return s
        }

        /**
         * apply writes to disk in the background, while the cache and the listeners get s at once,
         * on the calling thread, exactly as given, without the clamping that get applies.
         */
        fun save(ctx: Context, s: DemoVoiceSettings) {
            prefs(ctx).edit()
                .putString("mode", s.mode.name)
                .putInt("armPort", s.armPort)
                .putInt("armUpSign", s.armUpSign)
                .putInt("armStepDeg", s.armStepDeg)
                .putInt("armMaxDeg", s.armMaxDeg)
                .putInt("armSpeedPct", s.armSpeedPct)
                .putInt("forwardCm", s.forwardCm)
                .putInt("driveSpeedPct", s.driveSpeedPct)
                .putInt("turnDeg", s.turnDeg)
                .putInt("spinDeg", s.spinDeg)
                .putInt("danceCycleSec", s.danceSec)
                .putString("sensitivity", s.sensitivity.name)
                .putInt("windowSec", s.windowSec)
                .putString("megaphoneText", s.megaphoneText)
                .putInt("volumePct", s.volumePct)
                .putInt("ttsPitchPct", s.ttsPitchPct)
                .putBoolean("cameraFront", s.cameraFront)
                .putInt("ttsRatePct", s.ttsRatePct)
                .apply()
            cached = s
            listeners.forEach { it(s) }
        }

        /**
         * Applies change to the current settings and saves the result, e.g. update(ctx) {
         * copy(turnDeg = 45) }.
         */
        fun update(ctx: Context, change: DemoVoiceSettings.() -> DemoVoiceSettings) =
            save(ctx, change(get(ctx)))

        /** Вернуть настройки к дефолтам, сохранив выбранный режим. */
        fun reset(ctx: Context) = save(ctx, DemoVoiceSettings(mode = get(ctx).mode))

        /**
         * save calls listeners with the new settings; removeListener finds a lambda only when
         * given the same instance.
         */
        fun addListener(l: (DemoVoiceSettings) -> Unit) { listeners.add(l) }
        fun removeListener(l: (DemoVoiceSettings) -> Unit) { listeners.remove(l) }
    }
}

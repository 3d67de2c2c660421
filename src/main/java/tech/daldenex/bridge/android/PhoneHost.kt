package tech.daldenex.bridge.android

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import tech.daldenex.bridge.android.vision.VisionEngine
import tech.daldenex.bridge.android.voice.ClipPlayer
import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.face.ProgramFace
import tech.daldenex.bridge.core.face.ProgramSound
import tech.daldenex.bridge.core.programs.CancellableWait
import tech.daldenex.bridge.core.programs.ProgramStop
import tech.daldenex.bridge.core.programs.RunScope
import tech.daldenex.bridge.core.programs.SoundCuts
import tech.daldenex.bridge.core.programs.SpeechWaits
import tech.daldenex.bridge.core.sense.CaptureCleanup
import tech.daldenex.bridge.core.sense.CaptureIndicator
import tech.daldenex.bridge.core.sense.RunEndCapture

/**
 * The phone's side of the program builtins: speech, hearing, vision, sound,
 * torch and the face screen. Each public snake_case function implements one
 * builtin and is looked up by name, so names, arguments and return types
 * must stay as they are.
 *
 * Most calls do nothing once the current run has ended ([runScope]).
 */
class PhoneHost(
    private val context: Context,
    private val log: BridgeLog,
    private val motorsBusy: () -> Boolean = { false },
) {

    /** Shows which capture devices (mic, camera, recording) are currently in use. */
    val capture = CaptureIndicator()

    /** Speech recognition. */
    private val voice = VoiceEngine(context, log, capture)

    val voiceEngine: VoiceEngine
        get() = voice

    /** Microphone level and clap detection. */
    private val mic = MicSensor(context, log, capture, motorsBusy)

    /** Camera-based detection and video recording. */
    val vision = VisionEngine(context, log, capture)

    // --- voice
    @Volatile private var ttsOk = false

    /** Counted down once the TTS engine reports its init status; [ttsOk] is set before that. */
    private val ttsReady = CountDownLatch(1)

    // runScope is declared further down; the lambda reads it only when called.
    private val speechWaits = SpeechWaits({ runScope.stopRequested() })

    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ttsOk = (status == TextToSpeech.SUCCESS)
        // An unsupported locale must not break initialisation.
        if (ttsOk) runCatching { tts.language = Locale("ru") }
        else log.warn("PhoneHost: TTS engine did not start (status=$status) — say() will fall back")
        // ttsOk is written before the countdown, so anyone who sees a zero count also sees the
        // final ttsOk.
        ttsReady.countDown()
    }.also { engine ->
        // Every terminal utterance event releases the matching [say] wait.
        engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(uid: String?) = Unit
            override fun onDone(uid: String?) { if (uid != null) speechWaits.done(uid) }
            @Deprecated("the non-error-code overload is what pre-21 engines call")
            override fun onError(uid: String?) { if (uid != null) speechWaits.done(uid) }
            override fun onError(uid: String?, errorCode: Int) { if (uid != null) speechWaits.done(uid) }
            override fun onStop(uid: String?, interrupted: Boolean) { if (uid != null) speechWaits.done(uid) }
        })
    }

    // --- sound clips

    /** Player for the student's clips; mutes the recogniser while a clip plays. */
    private val programClips = ClipPlayer(context, log) { muted -> voice.setMuted(muted) }

    /** The thread of the clip started by [play_nowait], if any. */
    @Volatile private var backgroundClip: Thread? = null

    /** Records when [stopSound] cut the sound, so [say] and [play] can report "cut". */
    private val soundCuts = SoundCuts()

    /** What the phone's screen shows while a program runs. */
    internal val programFace = ProgramFace(SystemClock::elapsedRealtime)

    /** Tracks whether the current run is still live or has been asked to stop. */
    private val runScope = RunScope()

    // Cancelling a run also cuts its clips and speech through stopSound.
    private val programStop = ProgramStop(runScope) { stopSound() }

    // ---- voice: what the run heard

    fun heard(): String = runScope.ifLive { voice.takeHeard() } ?: ""

    /** Starts speech recognition ahead of time so that early phrases are not missed. */
    fun prepare_voice() {
        runScope.ifLive { voice.ensureStarted() }
    }

    /** Like [prepare_voice], but with the program demo grammar switched on. */
    fun prepare_voice_demo() {
        runScope.ifLive {
            voice.programDemoGrammar = true
            voice.ensureStarted()
        }
    }

    /**
     * Listens for one of the phrases given as a JSON array. Returns a JSON object
     * with "ok", "error" or "warning".
     */
    fun listen_for(phrasesJson: String): String {
        // Any parse failure, including a JSON object instead of an array, gives the error answer.
        // Elements become strings, so ["stop", 5] listens for "stop" and "5".
        val phrases = runCatching {
            val array = JSONArray(phrasesJson)
            List(array.length()) { index -> array.get(index).toString() }
        }.getOrElse {
            return JSONObject()
                .put("error", "robot.listen_for: нужен список фраз")
                .toString()
        }
        // A finished run must not open the microphone again.
        if (runScope.ifLive { voice.ensureStarted() } == null) {
            return JSONObject().put("error", PROGRAM_ENDED_TEXT).toString()
        }
        // The commit goes through ifRunning, so whether a recognised phrase is applied depends on
        // the run state at the moment it arrives.
        val result = voice.listenFor(phrases, { !runScope.isLive() }) { commit ->
            runScope.ifRunning(commit)
        }
        return when (result) {
            is VoiceEngine.ListenResult.Unavailable ->
                JSONObject().put("warning", result.message)
            is VoiceEngine.ListenResult.Rejected ->
                JSONObject().put("error", result.message)
            VoiceEngine.ListenResult.Ok -> JSONObject().put("ok", true)
        }.toString()
    }

    // ---- sound: level and clap

    fun hear_level(): Int {
        return runScope.ifLive { mic.level() } ?: 0
    }

    fun heard_clap(): Boolean {
        return runScope.ifLive { mic.takeClap() } ?: false
    }

    // ---- head

    fun log_step(text: String) {
        log.info("шаг: $text")
    }

    // ---- eyes

    fun see(label: String): Boolean = runScope.ifLive { vision.see(label) } ?: false

    fun see_where(label: String): String =
        runScope.ifLive { vision.seeWhere(label) } ?: ""

    // -1 is also the answer once the run has ended.
    fun see_distance(label: String): Int =
        runScope.ifLive { vision.seeDistance(label) } ?: -1

    // Unlike the other eye builtins, this one throws after the run has ended instead of returning
    // a default.
    fun record_start(): String =
        runScope.ifLive(vision::recordStart)
            ?: throw IllegalStateException(PROGRAM_ENDED_TEXT)

    // No liveness check, so a recording can still be stopped after the run has ended.
    fun record_stop() {
        vision.recordStop()
    }

    // onCodes and the demo grammar are cleared before closing, so nothing reacts to late results.
    fun shutdownVoice() {
        vision.onCodes = null
        voice.demoGrammar = false
        // Each device is closed on its own, so one failure does not keep the others open.
        CaptureCleanup.runIsolated(listOf(
            CaptureCleanup.Step("voice", voice::shutdown),
            CaptureCleanup.Step("mic", { mic.stop(true) }),
            CaptureCleanup.Step("vision", vision::shutdown),
            CaptureCleanup.Step("speech", tts::shutdown),
        )) { device, failure -> logCloseFailure(device, failure) }
        // Runs after every step, so the indicator is cleared even when a device failed to close.
        capture.releaseAll()
    }

    /** Releases the capture devices the ended run had switched on, each one isolated. */
    private fun releaseProgramCapture() {
        // Whether code scanning and the demo grammar are on is read before any device is stopped.
        val steps = RunEndCapture.plan(
            vision.onCodes != null,
            voice.demoGrammar,
            mapOf(
                CaptureIndicator.Source.VIDEO_RECORDING to vision::recordStop,
                CaptureIndicator.Source.MIC_LEVEL to { mic.stop() },
                CaptureIndicator.Source.CAMERA to vision::stop,
                CaptureIndicator.Source.MIC_VOICE to voice::releaseMicrophone
            )
        )
        CaptureCleanup.runIsolated(steps) { device, failure -> logCloseFailure(device, failure) }
    }

    internal fun logCloseFailure(device: String, failure: Throwable) {
        log.warn("PhoneHost: не закрылось «$device»: ${failure.message}")
    }

    // ---- voice: speak

    fun isVoiceReady(): Boolean = ttsReady.count == 0L && ttsOk

    /**
     * Speaks [text] and blocks until the engine has finished it. Returns "spoken",
     * or "cut" when the sound was stopped in the meantime.
     */
    @JvmOverloads
    fun say(text: String, muteRecogniser: Boolean = true, pitch: Float = 1f, rate: Float = 1f): String {
        // The mark is taken before waiting for the engine, so a stopSound during that wait or
        // during speech also makes this call report "cut".
        val soundMark = soundCuts.mark()
        // Wait for the TTS engine to initialise, unless the run is stopped first.
        val readiness = CancellableWait(System::currentTimeMillis, Thread::sleep)
            .await(
                READY_TIMEOUT_MS,
                READY_POLL_MS,
                { ttsReady.count == 0L }
            ) { runScope.stopRequested() }
        if (readiness == CancellableWait.Outcome.Cancelled) return "cut"
        if (readiness == CancellableWait.Outcome.TimedOut || !ttsOk) {
            throw IllegalStateException("голосовой движок телефона не запустился")
        }
        // A fresh id per call means the listener's completion events release only this call's
        // wait.
        val utteranceType = UUID.randomUUID().toString()
        // A null registration means no wait was set up; the call reports "cut" without speaking.
        val done = speechWaits.register(utteranceType) ?: return "cut"
        if (muteRecogniser) voice.setMuted(true)
        tts.setPitch(pitch)
        tts.setSpeechRate(rate)
        // On refusal the wait is released and the recogniser unmuted before throwing, so a failed
        // call never leaves the microphone muted.
        if (tts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceType) != TextToSpeech.SUCCESS) {
            speechWaits.done(utteranceType)
            if (muteRecogniser) voice.setMuted(false)
            throw IllegalStateException("телефон не принял текст для произношения")
        }
        // A stop that arrived while the utterance was being queued still silences it.
        speechWaits.cutIfStopped { runCatching { tts.stop() } }
        // Some engines never report completion; don't block the program forever.
        if (!done.await(SPEAK_TIMEOUT_S, TimeUnit.SECONDS)) {
            // Releases the wait itself, since no terminal event arrived; the recogniser is unmuted
            // below either way.
            speechWaits.done(utteranceType)
            log.warn("PhoneHost: say() timed out waiting for the engine; the program continues")
        }
        if (muteRecogniser) voice.setMuted(false)
        // "cut" if stopSound ran at any point since the mark, even when the engine still reported
        // done.
        return if (!soundCuts.cutSince(soundMark)) SAY_SPOKEN else "cut"
    }

    fun stopSpeaking() {
        // tts.stop is only called once init succeeded; releaseAll then wakes every say still
        // blocked on its wait.
        if (ttsOk) runCatching { tts.stop() }
        speechWaits.releaseAll()
    }

    /** Plays a clip to the end. Returns "ok", "error", "missing" or "cut". */
    fun play(name: String): String {
        val soundMark = soundCuts.mark()
        // A missing name returns before cutting, so a background clip keeps playing.
        val file = ClipPlayer.findByName(context, name) ?: return "missing"
        cutBackgroundClip()
        programClips.rearm()
        // Checked after rearm, so a stop that came before this point keeps the clip from starting.
        if (runScope.stopRequested()) return "cut"
        val played = programClips.play(file, CLIP_VOLUME_PCT)
        return if (!soundCuts.cutSince(soundMark)) (if (played) "ok" else "error") else "cut"
    }

    /** Starts a clip on a background thread and returns at once. */
    fun play_nowait(name: String): String {
        val file = ClipPlayer.findByName(context, name) ?: return "missing"
        cutBackgroundClip()
        programClips.rearm()
        // No clip is started here, yet the answer is still "ok".
        if (runScope.stopRequested()) return "ok"
        backgroundClip = Thread({
            programClips.play(file, CLIP_VOLUME_PCT)
        }, "program-clip").apply {
            // Daemon, so a clip that is still playing does not keep the process alive.
            isDaemon = true
            start()
        }
        return "ok"
    }

    /** Stops a clip still playing from [play_nowait] so two clips never overlap. */
    private fun cutBackgroundClip() {
        val previous = backgroundClip ?: return
        // Cleared before joining; if the thread outlives the 2 s join it finishes on its own and
        // is no longer tracked.
        backgroundClip = null
        if (!previous.isAlive) return
        programClips.stop()
        previous.join(BACKGROUND_CLIP_JOIN_MS)
    }

    /** Sorted JSON array of the available clip names (without ".mp3"). */
    fun clip_names(): String {
        val props = ClipPlayer.studentDir(context).listFiles { file ->
            file.isFile && file.name.endsWith(".mp3")
        }
        // The first element of each other entry is a file; its name joins the student's own files.
        val all = (props ?: emptyArray()).toList() + ClipPlayer.otherClipEntries(context).map { (it.first) }
        return JSONArray(all.map { it.name.removeSuffix(".mp3") }
            .filter { Regex("^[a-z0-9_]{1,40}\$").matches(it) }
            .toSortedSet()
            .toList())
            .toString()
    }

    /** Cuts every program sound: clips and speech. */
    fun stopSound() {
        // The cut is recorded first, so a say or play that returns while the sound is being
        // stopped already reports "cut".
        soundCuts.cut()
        programClips.stop()
        stopSpeaking()
    }

    fun sound(kind: String) {
        // A new generator per call, released in finally even if the sleep is interrupted.
        val generator = ToneGenerator(AudioManager.STREAM_MUSIC, TONE_VOLUME)
        try {
            for ((tone, dur) in tonesFor(ProgramSound.of(kind))) {
                generator.startTone(tone, dur)
                // startTone returns at once; the sleep lets each tone finish before the next
                // starts or the generator is released.
                Thread.sleep(dur.toLong())
            }
        } finally {
            generator.release()
        }
    }

    /** Tone ids and durations (ms) for each program sound. */
    private fun tonesFor(sound: ProgramSound): List<Pair<Int, Int>> = when (sound) {
        ProgramSound.BEEP -> listOf(ToneGenerator.TONE_PROP_BEEP2 to TONE_MS)
        ProgramSound.ERROR -> listOf(ToneGenerator.TONE_PROP_NACK to ERROR_TONE_MS)
        ProgramSound.JOY -> listOf(
            ToneGenerator.TONE_DTMF_1 to JOY_NOTE_MS,
            ToneGenerator.TONE_DTMF_5 to JOY_NOTE_MS,
            ToneGenerator.TONE_DTMF_9 to JOY_LAST_NOTE_MS,
        )
        ProgramSound.BOOM -> listOf(58 to TONE_MS)
        ProgramSound.ALARM -> listOf(93 to TONE_MS)
    }

    /** Switches the torch of the first camera that has a flash. */
    fun flash(on: Boolean) {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // A null FLASH_INFO_AVAILABLE counts as no flash.
        val cameraId = manager.cameraIdList.firstOrNull { id ->
            manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        } ?: throw IllegalStateException("у этого телефона нет фонарика")
        manager.setTorchMode(cameraId, on)
    }

    // ---- face screen
    fun face(emotion: String) {
        programFace.face(emotion)
    }

    fun face_blink() {
        programFace.wink()
    }

    fun screen_text(text: String) {
        programFace.screenText(text)
    }

    // ---- run lifecycle

    /** Marks a new run as started and returns its generation. */
    fun onRunStarted(runId: String): Long {
        programFace.runStarted(runId)
        // The generation is what onRunCancelRequested later receives, so a cancel meant for an
        // older run can be told apart.
        return runScope.start()
    }

    fun onRunCancelRequested(runGeneration: Long) {
        programStop.cancel(runGeneration)
    }

    fun onRunFinished() {
        programFace.runFinished()
        runScope.end {
            voice.programDemoGrammar = false
            voice.clearProgramPhrases()
            releaseProgramCapture()
        }
    }

    fun onRunFailed(headline: String) {
        programFace.runFailed(headline)
    }

    fun onRunStoppedFromLaptop(line: String, keepForRunId: String?) {
        programFace.stoppedFromLaptop(line, keepForRunId)
    }

    private companion object {
        const val SAY_SPOKEN = "spoken"
        /** Answer given when a call arrives after the run has ended. */
        const val PROGRAM_ENDED_TEXT = "программа уже закончилась"
        const val CLIP_VOLUME_PCT = 100
        const val TONE_VOLUME = 90
        const val TONE_MS = 350
        const val ERROR_TONE_MS = 450
        const val JOY_NOTE_MS = 120
        const val JOY_LAST_NOTE_MS = 220
        /** How long to wait for a cut background clip thread to finish. */
        const val BACKGROUND_CLIP_JOIN_MS = 2_000L
        /** Upper bound on waiting for one utterance to finish. */
        const val SPEAK_TIMEOUT_S = 30L
        /** How long [say] waits for the TTS engine to initialise, and how often it checks. */
        const val READY_TIMEOUT_MS = 5_000L
        const val READY_POLL_MS = 50L
    }
}

/*
 * Offline Russian speech recognition built on Vosk, feeding recognised phrases to the rest of the
 * bridge. The model is unpacked and loaded asynchronously on first start. A Recognizer is then
 * built from a grammar that joins the fixed word list, optional demo commands and the running
 * program's phrases, and a SpeechService feeds its results into accept. accept parses each JSON
 * hypothesis, drops repeats, offers the text to onFinal and otherwise stores a normalised phrase
 * for takeHeard to poll. Changing the grammar rebuilds the recognizer, and stop bumps generation
 * so that a model load still in flight is discarded when it completes.
 */
package tech.daldenex.bridge.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.io.IOException
import java.util.Locale
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService
import org.vosk.android.StorageService
import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.logs.StudentTextLog
import tech.daldenex.bridge.core.programs.CancellableWait
import tech.daldenex.bridge.core.sense.CaptureIndicator
import tech.daldenex.bridge.core.voice.HeardWord
import tech.daldenex.bridge.core.voice.ProgramPhrases
import tech.daldenex.bridge.core.voice.VoiceCommand

/**
 * Голосовые команды на телефоне через офлайн-распознавание русской речи (Vosk).
 */
class VoiceEngine(
    private val context: Context,
    private val log: BridgeLog,
    /** Индикатор активности микрофона. */
    private val indicator: CaptureIndicator,
) {
    /**
     * Combined demo flag; both setters read it before and after changing their field so that
     * regrammar can tell whether the effective grammar changed.
     */
    private val wantsDemoGrammar: Boolean get() = demoGrammar || programDemoGrammar

    /**
     * Демо-грамматика, запрошенная программой. Смена грамматики перезапускает распознавание,
     * и на короткое время микрофон не слушает.
     */
    @Volatile var programDemoGrammar: Boolean = false
        set(value) {
            if (field == value) return
            // The combined value is captured before the field changes; otherwise before and now
            // would always be equal. For example, with demoGrammar already true, setting this flag
            // to true gives before=true and now=true, so a running service is left alone.
            val before = wantsDemoGrammar
            field = value
            regrammar(before, value || demoGrammar)
        }

    /** Режим демо-команд: в грамматику добавляются команды [VoiceCommand]. */
    @Volatile var demoGrammar: Boolean = false
        set(value) {
            if (field == value) return
            val before = wantsDemoGrammar
            field = value
            // keepListening is only the new value here. So with programDemoGrammar still true,
            // turning this off returns early in regrammar without stopping, while turning both off
            // stops recognition.
            regrammar(before, value)
        }

    /** Фразы, которые слушает запущенная программа; добавляются в грамматику. */
    @Volatile private var programPhrases: List<String> = emptyList()

    /**
     * Built in the order model, recognizer, speech; a non-null speech is what counts as listening,
     * and teardown runs in the reverse order.
     */
    private var model: Model? = null
    private var recognizer: Recognizer? = null
    private var speech: SpeechService? = null

    /** Распознавание на паузе (см. [setMuted]). */
    @Volatile private var paused = false
    /** После [shutdown] распознавание больше не запускается. */
    @Volatile private var closed = false
    /**
     * True from the start of load until its callback runs; it blocks re-entry into ensureStarted
     * and is part of listenFor's wait condition.
     */
    @Volatile private var starting = false

    /**
     * Растёт при каждой остановке: загрузка модели, начатая до остановки, свой результат
     * отбрасывает.
     */
    @Volatile private var generation = 0

    /** До этого момента распознанное игнорируется. */
    @Volatile private var suppressUntilMs = 0L

    /**
     * Read and cleared by takeHeard; lastPhraseAtMs also dates the phrase for the repeat check in
     * accept.
     */
    @Volatile private var lastPhrase: String? = null
    @Volatile private var lastPhraseAtMs = 0L

    /** Получает каждую новую распознанную фразу; true — фраза обработана и дальше не идёт. */
    @Volatile var onFinal: ((String, List<HeardWord>) -> Boolean)? = null

    /**
     * Raw text of the previous hypothesis and when it arrived, compared within DEDUP_MS to spot
     * the same utterance reported twice.
     */
    @Volatile private var lastRawText: String? = null
    @Volatile private var lastRawAtMs = 0L

    /**
     * Both onResult and onFinalResult go through accept, so one utterance can arrive twice;
     * partial results and timeouts are ignored.
     */
    private val listener = object : RecognitionListener {
        override fun onResult(hypothesis: String?) { accept(hypothesis) }
        override fun onFinalResult(hypothesis: String?) { accept(hypothesis) }
        override fun onPartialResult(hypothesis: String?) {}
        override fun onError(e: Exception?) { log.warn("VoiceEngine: ошибка распознавания: ${e?.message}") }
        override fun onTimeout() {}
    }

    private fun regrammar(before: Boolean, keepListening: Boolean) {
        // Перезапускаем только если грамматика поменялась или нужно начать слушать.
        val now = wantsDemoGrammar
        // Nothing is done when the combined flag is unchanged and we either need not listen or
        // already are.
        if (before == now && (!keepListening || speech != null)) return
        // stop also closes the model, so the following ensureStarted goes through load again.
        stop()
        if (keepListening) ensureStarted()
    }

    /**
     * Demo command entries are included only while either demo flag is set; program phrases are
     * always added.
     */
    private fun grammar(): String = ProgramPhrases.grammar(
        GRAMMAR, if (wantsDemoGrammar) VoiceCommand.grammarEntries() else emptyList(), programPhrases)

    /**
     * Ставит фразы программы в грамматику распознавателя. Сначала ждёт загрузки модели
     * (прерывается через [cancelled]), затем установка идёт внутри [commit].
     */
    fun listenFor(
        phrases: List<String>,
        cancelled: () -> Boolean = { false },
        commit: (() -> ListenResult) -> ListenResult? = { it() },
    ): ListenResult {
        // A non-null precheck result is the rejection message.
        ProgramPhrases.precheck(phrases)?.let { return ListenResult.Rejected(it) }
        if (!micGranted()) return ListenResult.Unavailable("нет разрешения на микрофон")
        // Uses wall-clock time and Thread.sleep, so the calling thread blocks for the whole wait.
        val clock = CancellableWait(
            System::currentTimeMillis,
            { Thread.sleep(it) },
        )
        // Polls every 50 ms for up to 60 s. The condition is already true when no load is running,
        // so a missing model is reported by resolveAndInstall as Unavailable rather than waited
        // on.
        val outcome = clock.await(
            MODEL_WAIT_MS,
            MODEL_POLL_MS,
            { model != null || !starting },
            cancelled,
        )
        // Only cancellation is handled here; on timeout the flow continues into commit, where a
        // still-missing model gives Unavailable.
        if (outcome == CancellableWait.Outcome.Cancelled) {
            return ListenResult.Rejected(STOPPED_TEXT)
        }
        // commit lets the caller run the installation inside its own guard; a null from commit
        // means it declined, which is reported with STOPPED_TEXT.
        return commit { resolveAndInstall(phrases) }
            ?: ListenResult.Rejected(STOPPED_TEXT)
    }

    /** Проверяет фразы по словарю модели и перезапускает распознаватель с новой грамматикой. */
    private fun resolveAndInstall(phrases: List<String>): ListenResult = synchronized(this) {
        val current = model
            ?: return ListenResult.Unavailable("модель распознавания речи не загрузилась")
        // Each slot is checked against the loaded model's vocabulary, so the model must stay open
        // while the lock is held.
        val snapshot = ProgramPhrases.resolve(phrases) { slot -> inVocabulary(current, slot) }
        return when (snapshot) {
            is ProgramPhrases.Result.Rejected -> ListenResult.Rejected(snapshot.message)
            is ProgramPhrases.Result.Ok -> {
                // Assigned before the restart so that grammar() includes the new phrases; if
                // nothing is listening, they take effect at the next start.
                programPhrases = snapshot.entries
                restartRecognizerLocked()
                log.info(StudentTextLog.listening(snapshot.entries))
                ListenResult.Ok
            }
        }
    }

    /** Убирает фразы программы из грамматики. */
    fun clearProgramPhrases() {
        synchronized(this) {
            // Skips a needless rebuild, which would otherwise leave the microphone deaf for a
            // moment.
            if (programPhrases.isEmpty()) return
            programPhrases = emptyList()
            restartRecognizerLocked()
        }
    }

    private fun inVocabulary(m: Model, phrase: String): Boolean {
        val ref = m.pointer
        // JNA call into the native library; a non-negative result means the word is in the model's
        // dictionary.
        return vocabulary.vosk_model_find_word(ref, phrase) >= 0
    }

    private interface VoskVocabulary : Library {
        fun vosk_model_find_word(model: Pointer, word: String): Int
    }

    /**
     * The native library is loaded only on the first vocabulary lookup.
     */
    private val vocabulary: VoskVocabulary by lazy { Native.load("vosk", VoskVocabulary::class.java) }

    /** Пересоздаёт распознаватель с текущей грамматикой; вызывается под локом. */
    private fun restartRecognizerLocked() {
        // Without both a model and a running service there is nothing to rebuild; grammar() is
        // applied when recognition next starts.
        val m = model ?: return
        val s = speech ?: return
        // The service is stopped and shut down before its recognizer is closed, because the
        // service reads from it.
        s.stop()
        s.shutdown()
        speech = null
        recognizer?.close()
        recognizer = null
        try {
            val r = Recognizer(m, SAMPLE_RATE, grammar())
            r.setWords(true)
            recognizer = r
            val service = SpeechService(r, SAMPLE_RATE)
            service.startListening(listener)
            // Carries an active mute over to the new service.
            if (paused) service.setPause(true)
            speech = service
        } catch (e: Exception) {
            log.warn("VoiceEngine: не удалось пересобрать грамматику: ${e.javaClass.simpleName}")
        }
        reportMicrophone()
    }

    private fun reportMicrophone() {
        indicator.report(CaptureIndicator.Source.MIC_VOICE, speech != null)
    }

    /** Освобождает микрофон; загруженная модель остаётся. */
    @Synchronized
    fun releaseMicrophone() {
        // Invalidates any load in progress, as stop does, but keeps the model so that
        // ensureStarted can restart without unpacking again.
        generation++
        speech?.stop()
        speech?.shutdown()
        speech = null
        recognizer?.close()
        recognizer = null
        reportMicrophone()
    }

    private fun micGranted(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /** Запускает распознавание, при необходимости загружая модель; повторный вызов ничего не делает. */
    @Synchronized
    fun ensureStarted() {
        // closed makes this a no-op after shutdown; speech and starting make repeated calls
        // harmless.
        if (closed || speech != null || starting) return
        if (!micGranted()) {
            log.warn("VoiceEngine: нет разрешения на микрофон — голосовые команды не слышны")
            return
        }
        // With no model this starts the asynchronous load and returns; otherwise listening starts
        // synchronously.
        startListeningOn(model ?: return load())
    }

    private fun load() {
        starting = true
        // Snapshot compared in the callback; any stop or releaseMicrophone in between changes
        // generation.
        val gen = generation
        StorageService.unpack(context, MODEL_DIR, MODEL_DIR,
            { loaded: Model ->
                synchronized(this) {
                    // A stale load closes its model. If demo grammar is still wanted it starts
                    // again, which loads a fresh model when none is held.
                    if (gen != generation) {
                        // Пока модель грузилась, распознавание остановили.
                        starting = false
                        runCatching { loaded.close() }
                        if (wantsDemoGrammar) ensureStarted()
                    } else {
                        try {
                            // Kept even if building the recognizer below fails, so a later
                            // ensureStarted reuses it.
                            model = loaded
                            val r = Recognizer(loaded, SAMPLE_RATE, grammar())
                            r.setWords(true)
                            recognizer = r
                            val service = SpeechService(r, SAMPLE_RATE)
                            service.startListening(listener)
                            speech = service
                            reportMicrophone()
                            log.info("VoiceEngine: слушаю голосовые команды")
                        } catch (e: Exception) {
                            log.warn("VoiceEngine: не удалось запустить распознавание: ${e.message}")
                        } finally {
                            // Cleared on both success and failure so that ensureStarted and
                            // listenFor do not wait forever.
                            starting = false
                        }
                    }
                }
            },
            { e: IOException ->
                starting = false
                log.warn("VoiceEngine: модель распознавания недоступна: ${e.message}")
            },
        )
    }

    /** Останавливает распознавание навсегда. */
    fun shutdown() {
        // Set first so that ensureStarted, reachable through the setters below, refuses to start
        // again.
        closed = true
        demoGrammar = false
        programDemoGrammar = false
        stop()
    }

    private fun startListeningOn(loaded: Model) {
        try {
            val r = Recognizer(loaded, SAMPLE_RATE, grammar())
            r.setWords(true)
            recognizer = r
            val service = SpeechService(r, SAMPLE_RATE)
            service.startListening(listener)
            if (paused) service.setPause(true)
            speech = service
            log.info("VoiceEngine: слушаю голосовые команды")
        } catch (e: Exception) {
            log.warn("VoiceEngine: не удалось запустить распознавание: ${e.message}")
        }
        reportMicrophone()
    }

    /** Ставит распознавание на паузу или снимает её. */
    fun setMuted(muted: Boolean) {
        // Recorded even when not listening, so the next service that starts is paused.
        paused = muted
        val s = speech ?: return
        if (muted) {
            // While muted, results are ignored for up to 60 s even if the service still delivers
            // them; unmuting cuts this to a 1.5 s tail.
            suppressUntilMs = System.currentTimeMillis() + SPEAK_CAP_MS
            s.setPause(true)
        } else {
            suppressUntilMs = System.currentTimeMillis() + UNMUTE_TAIL_MS
            // Drops audio accumulated before the pause so that it is not recognised after
            // resuming.
            s.reset()
            s.setPause(false)
        }
    }

    fun isListening(): Boolean = speech != null

    /** Сбрасывает текущую гипотезу распознавателя. */
    fun discardHypothesis() { speech?.reset() }

    /** Последняя нормализованная фраза или пусто, если свежей нет. */
    fun takeHeard(): String {
        // Polling also starts recognition lazily, so a caller only needs to call this repeatedly.
        ensureStarted()
        val p = lastPhrase ?: return ""
        // A phrase heard at t and read at t+6000 ms is older than 5000 ms, so it is dropped and an
        // empty string is returned.
        if (System.currentTimeMillis() - lastPhraseAtMs > PHRASE_TTL_MS) {
            lastPhrase = null
            return ""
        }
        lastPhrase = null
        return p
    }

    @Synchronized
    fun stop() {
        generation++
        speech?.stop()
        speech?.shutdown()
        speech = null
        recognizer?.close()
        recognizer = null
        reportMicrophone()
        model?.close()
        model = null
    }

    private fun accept(hypothesis: String?) {
        if (hypothesis == null) return
        val now = System.currentTimeMillis()
        if (now < suppressUntilMs) return
        val json = try {
            JSONObject(hypothesis)
        } catch (e: Exception) {
            log.warn("VoiceEngine: неразобранный ответ распознавателя: ${e.javaClass.simpleName}")
            return
        }
        val rawText = json.optString("text", "")
        // Слова с оценками, если распознаватель их дал; иначе — слова из текста.
        val heard = json.optJSONArray("result")?.let { arr ->
            (0 until arr.length()).map { i ->
                val w = arr.getJSONObject(i)
                HeardWord(
                    w.optString("word"),
                    w.optDouble("conf", 1.0),
                    w.optDouble("start", Double.NaN),
                    w.optDouble("end", Double.NaN),
                )
            }
        } ?: rawText
            .split(" ").filter { it.isNotBlank() && it != "[unk]" }
            .map { HeardWord(it, 1.0) }
        // Example: onResult and onFinalResult both give "вперёд" 200 ms apart, so the second
        // counts as a duplicate.
        val dup = rawText == lastRawText && now - lastRawAtMs < DEDUP_MS
        lastRawText = rawText
        lastRawAtMs = now
        // In demo mode duplicates are dropped entirely. Otherwise they skip onFinal but still
        // reach the phrase check below.
        if (dup && wantsDemoGrammar) return
        if (!dup) {
            // An exception from the handler is logged and treated as not handled.
            val warning = runCatching { onFinal?.invoke(rawText, heard) ?: false }
                .onFailure { cause ->
                    log.warn("VoiceEngine: обработчик демо-режима упал: ${cause.message}")
                }
                .getOrDefault(false)
            if (warning) return
        }
        val phrase = normalise(rawText)
        if (phrase.isEmpty()) return
        // lastDeliveredPhrase is not cleared by takeHeard, so the same phrase within 1 s is not
        // stored again even after it was taken.
        if (phrase == lastDeliveredPhrase && now - lastPhraseAtMs < DEDUP_MS) return
        lastPhrase = phrase
        lastDeliveredPhrase = phrase
        lastPhraseAtMs = now
    }

    /**
     * Last phrase handed to takeHeard's slot; used only for the repeat check in accept.
     */
    @Volatile private var lastDeliveredPhrase: String? = null

    /** Приводит распознанный текст к единому виду для сравнения с командами. */
    private fun normalise(raw: String): String {
        // Example: "Рубрик Вперёд" becomes "рубрик вперед", then the prefix is stripped to give
        // "вперед".
        var s = raw.lowercase(Locale("ru")).replace('ё', 'е').trim()
        // Убираем обращение к роботу в начале фразы.
        for (prefix in listOf("рубрик ", "рубрика ", "рубик ")) {
            if (s.startsWith(prefix)) s = s.removePrefix(prefix).trim()
        }
        // A lone unknown-word marker yields an empty phrase, which accept discards.
        return if (s == "[unk]") "" else s
    }

    /** Итог [listenFor]. */
    sealed class ListenResult {
        /**
         * Phrases are installed.
         */
        object Ok : ListenResult()
        /**
         * Phrases failed a check, or the wait was cancelled.
         */
        data class Rejected(val message: String) : ListenResult()
        /**
         * No microphone permission or no loaded model.
         */
        data class Unavailable(val message: String) : ListenResult()
    }

    private companion object {
        /**
         * Used by unpack as both the asset source and the storage target name.
         */
        const val MODEL_DIR = "model-ru"
        /**
         * JSON array of allowed phrases; with "[unk]" present, speech outside the list can come
         * back as that marker instead of being forced onto a listed phrase.
         */
        const val GRAMMAR =
            "[\"рубрик\", \"рубрика\", \"рубик\", \"рубрик привет\", \"привет\", \"здравствуй\", " +
                "\"рубрик что ты видишь\", \"что ты видишь\", \"что ты видешь\", " +
                "\"рубрик пока\", \"пока\", \"до свидания\", " +
                "\"рубрик вперёд\", \"вперёд\", \"поехали\", \"ехать\", \"назад\", " +
                "\"влево\", \"вправо\", \"налево\", \"направо\", \"стоп\", \"стой\", \"да\", \"нет\", \"[unk]\"]"
        /**
         * The same rate is given to both Recognizer and SpeechService, which must agree.
         */
        const val SAMPLE_RATE = 48000.0f
        /** Сколько после постановки на паузу распознанное игнорируется. */
        const val SPEAK_CAP_MS = 60_000L
        /** Сколько после снятия паузы распознанное ещё игнорируется. */
        const val UNMUTE_TAIL_MS = 1_500L
        /** Сколько [listenFor] ждёт загрузки модели. */
        const val MODEL_WAIT_MS = 60_000L
        /**
         * Poll interval for the model wait in listenFor.
         */
        const val MODEL_POLL_MS = 50L
        /** Повтор того же текста в пределах этого окна считается дублем. */
        const val DEDUP_MS = 1_000L
        /** Сколько услышанная фраза ждёт [takeHeard]. */
        const val PHRASE_TTL_MS = 5_000L
        /**
         * Message returned when listenFor is cancelled or commit declines.
         */
        const val STOPPED_TEXT = "программа уже остановлена"
    }
}

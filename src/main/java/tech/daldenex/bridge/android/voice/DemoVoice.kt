package tech.daldenex.bridge.android.voice

import android.content.Context
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import tech.daldenex.bridge.android.MotorCalibration
import tech.daldenex.bridge.android.PhoneHost
import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.motion.MotionBridge
import tech.daldenex.bridge.core.motion.MotionDirection
import tech.daldenex.bridge.core.motion.MotionSource
import tech.daldenex.bridge.core.motion.MotorPorts
import tech.daldenex.bridge.core.voice.ArmHoming
import tech.daldenex.bridge.core.voice.ArmTracker
import tech.daldenex.bridge.core.voice.CardDebouncer
import tech.daldenex.bridge.core.voice.DanceRoutine
import tech.daldenex.bridge.core.voice.HeardWord
import tech.daldenex.bridge.core.voice.VoiceAction
import tech.daldenex.bridge.core.voice.VoiceCommand
import tech.daldenex.bridge.core.voice.VoiceMatcher
import tech.daldenex.bridge.core.voice.VoiceMode
import tech.daldenex.bridge.core.voice.VoiceOutcome
import tech.daldenex.bridge.core.voice.VoiceRouter

/**
 * Demo-mode voice layer.
 *
 * Recognized phrases go through [VoiceMatcher] and [VoiceRouter], seen cards
 * through [CardDebouncer] and [VoiceRouter]. A reaction plays a clip from the
 * library (TTS is the fallback), changes the face and/or moves the robot.
 * Every motor command goes through the single MotionBridge controller with
 * MotionSource.VOICE via [runGated]; only one reaction runs at a time, on the
 * worker thread, and [cancelReaction] can cut in at any moment.
 */
class DemoVoice(
	private val context: Context,
	private val log: BridgeLog,
	private val phone: PhoneHost,
	private val motion: () -> MotionBridge?,
	private val programRunning: () -> Boolean,
	/** Stops the running program. */
	private val stopProgram: () -> Unit,
	/** Whether the teacher currently allows demo reactions. */
	private val teacherAllows: () -> Boolean = { TeacherVoice.policy(context).allowed },
	/** Current motor odometry per port (null when there is no module). */
	private val odometry: () -> List<Int>? = { null },
	/** Asked before a motion reaction; true skips it (an update is being installed). */
	private val onMotionStarted: () -> Boolean = { false },
) {
	/** Journal entry for one recognition or card event. */
	data class LogEntry(
		val atMs: Long,
		/** Heard text or the card marker. */
		val text: String,
		/** Lowest per-word confidence of the phrase; null for card events. */
		val minConf: Double?,
		/** What was done with it: command label or the reason it was ignored. */
		val result: String,
	)

	private companion object {
		/** Default phrase for the voice check when no megaphone text is set. */
		const val VOICE_CHECK_TEXT =
			"Привет! Я Рубрик. Так звучит мой голос, когда я говорю в рупор."

		/** Face cycle for the FACES command. */
		val FACES = listOf("surprised", "angry", "sad", "wink", "sleepy", "happy")

		/** How long a caption stays on screen. */
		const val CAPTION_MS = 2_000L

		/** After the robot stops talking, finals within this tail are treated as its own echo. */
		const val ECHO_TAIL_MS = 2_500L

		/** Journal size. */
		const val JOURNAL_SIZE = 20

		/** Per-step watchdog for gated motion: a lost completion must not hold the slot forever. */
		const val STEP_TIMEOUT_MS = 15_000L

		/** Face cycle for the dance; advances with every swing. */
		val DANCE_FACES = listOf("happy", "wink", "surprised", "happy")
	}

	/** The clip player. */
	val clipPlayer: ClipPlayer get() = clips

	private val clips = ClipPlayer(context, log) { setTalking(it) }

	/** Single worker thread for reactions. */
	private val worker: ExecutorService =
		Executors.newSingleThreadExecutor { r -> Thread(r, "demo-voice").apply { isDaemon = true } }

	/** True while a reaction is running. */
	private val running = AtomicBoolean(false)

	private val arm = ArmTracker()

	/** Current caption, or null; shown until [captionUntilMs]. */
	@Volatile private var caption: String? = null
	@Volatile private var captionUntilMs = 0L

	/** Face to show during a reaction; null outside it. */
	@Volatile var emotion: String? = null
		private set

	/** Number of robot utterances playing now: finals during them are its own echo. */
	@Volatile private var talking = 0
	/** When the robot last stopped talking. */
	@Volatile private var talkEndedAtMs = 0L

	/** Arm degrees commanded by dance swings since the dance started; used for homing. */
	@Volatile private var armCommanded = 0

	/** Guards [cancelled] and [stepLatch] between steps. */
	private val gate = Any()
	// Volatile because worker loops read it without the gate.
	@Volatile private var cancelled = false
	@Volatile private var stepLatch: CountDownLatch? = null

	/** Recent recognition events, newest last; synchronized on itself. */
	private val journal = ArrayDeque<LogEntry>()

	private val matcher = VoiceMatcher()

	private val cards = CardDebouncer()

	/** Caption to show at [nowMs], or null once it has expired. */
	fun captionNow(nowMs: Long = System.currentTimeMillis()): String? {
		val c = caption
		return if (c != null && nowMs < captionUntilMs) c else null
	}

	private fun showCaption(text: String, ms: Long) {
		caption = text
		captionUntilMs = System.currentTimeMillis() + ms
	}

	/** A reaction is running. */
	fun isReacting(): Boolean = running.get()

	/**
	 * Robot's voice started/stopped. When the last utterance ends, the time is
	 * stamped and the engine's hypothesis is dropped so the robot's own phrase
	 * doesn't leak into the next final.
	 */
	private fun setTalking(on: Boolean) {
		synchronized(this) {
			// Clamped at 0 so a stray stop can't leave the counter negative and keep later speech
			// looking like echo.
			talking = (talking + if (on) 1 else -1).coerceAtLeast(0)
			if (talking == 0) talkEndedAtMs = System.currentTimeMillis()
		}
		// Drop the hypothesis only when the last overlapping utterance has ended.
		if (!on && talking == 0) phone.voiceEngine.discardHypothesis()
	}

	/** Talking now OR the echo tail after it has not run out yet. */
	private fun robotTalkingNow(now: Long): Boolean =
		talking > 0 || now - talkEndedAtMs < ECHO_TAIL_MS

	/** Snapshot of the journal, newest first. */
	fun journal(): List<LogEntry> = synchronized(journal) { journal.toList().asReversed() }

	private fun note(text: String, minConf: Double?, result: String) {
		synchronized(journal) {
			journal.addLast(LogEntry(System.currentTimeMillis(), text, minConf, result))
			// Keep at most JOURNAL_SIZE entries and drop the oldest.
			while (journal.size > JOURNAL_SIZE) journal.removeFirst()
		}
		val conf = minConf?.let { " (%.2f)".format(it) } ?: ""
		// Only the text length goes to the log, not the heard text.
		log.info("голос: ${text.length} симв.$conf → $result")
	}

	private fun settings(): DemoVoiceSettings = DemoVoiceSettings.get(context)

	/** Demo mode is selected AND the teacher allows it. */
	private fun demoOn(s: DemoVoiceSettings = settings()): Boolean =
		s.mode == VoiceMode.DEMO && teacherAllows()

	fun isOn(): Boolean = demoOn()

	/** Applies settings to the matcher, the arm, the voice engine and the camera. */
	fun applySettings(s: DemoVoiceSettings = settings()) {
		matcher.minConf = s.sensitivity.minConf
		// Seconds to milliseconds. Example: 3 → 3000.
		matcher.maxPauseMs = s.windowSec * 1000L
		arm.maxDeg = s.armMaxDeg
		val on = demoOn(s)
		// Turning demo off stops a reaction that is already running.
		if (!on && running.get()) stopAll()
		phone.voiceEngine.onFinal = ::onFinal
		phone.voiceEngine.demoGrammar = on
		if (on) phone.voiceEngine.ensureStarted()
		phone.vision.useFrontCamera = s.cameraFront
		if (on) {
			phone.vision.onCodes = ::onCards
			phone.vision.ensureStarted()
		} else {
			phone.vision.onCodes = null
			// While a program runs the camera stays on. Only the demo callback is detached.
			if (!programRunning()) phone.vision.stop()
		}
	}

	private fun react(command: VoiceCommand, heardVia: String = "Услышал") {
		// Only one reaction at a time. A request that arrives while the slot is taken is dropped
		// without notice.
		if (!running.compareAndSet(false, true)) return
		// Reset before the worker starts, or a cancel left over from the previous reaction would
		// abort this one at its first check.
		synchronized(gate) { cancelled = false }
		// The clip player is rearmed before this reaction plays anything, because cancelReaction
		// and dance call clips.stop().
		clips.rearm()
		showCaption("$heardVia: ${command.label}", CAPTION_MS)
		worker.execute {
			try {
				// Only motion commands ask onMotionStarted. Speech and face reactions run
				// regardless.
				if (command.motion && onMotionStarted()) {
					log.info("голос: реакция «${command.label}» пропущена — идёт установка обновления")
				} else {
					perform(command, settings())
				}
			} catch (e: Exception) {
				log.warn("голос: реакция «${command.label}» упала: ${e.message}")
			} finally {
				// Runs even when perform throws, so a failed reaction never keeps the slot.
				emotion = null
				running.set(false)
			}
		}
	}

	/** Card codes from the camera: debounced into a command and routed like speech. */
	internal fun onCards(codes: List<String>, nowMs: Long) {
		// The debouncer is guarded by its own monitor.
		val command = synchronized(cards) { cards.onFrame(codes, nowMs) } ?: return
		val s = settings()
		val action = VoiceRouter.route(
			VoiceOutcome.Command(command),
			s.mode, teacherAllows(), programRunning(), running.get(), motion() != null,
		)
		when (action) {
			is VoiceAction.React -> {
				note("карточка", null, command.label)
				react(command, heardVia = "Вижу")
			}
			is VoiceAction.Ignore -> note("карточка ${command.label}", null, action.why)
			else -> Unit // ToProgram/StopAll/Listening don't come from a card
		}
	}

	/** Treat the current arm position as 0°. */
	fun zeroArm() {
		arm.zero()
	}

	val armAngleDeg: Int get() = arm.angleDeg

	/**
	 * Final recognition result. Logs the intake, feeds the matcher and, in demo
	 * mode, routes the outcome. Finals while the robot is talking are its own
	 * echo and are dropped, except a clean «стоп» during a reaction.
	 * Returns false when the result is not handled here.
	 */
	internal fun onFinal(text: String, words: List<HeardWord>): Boolean {
		val s = settings()
		val now = System.currentTimeMillis()
		if (words.isNotEmpty()) {
			val minConf = words.minOf { it.conf }
			log.info("голос: слов ${words.size}, уверенность от ${"%.2f".format(minConf)}")
		}
		val outcome = matcher.onFinal(words, now)
		// The matcher is fed even with demo off, so its state keeps following speech.
		if (!demoOn(s)) return false
		// While a program runs, the echo filter is bypassed so the router can hand the phrase to
		// the program.
		if (robotTalkingNow(now) && !programRunning()) {
			// Drop the matcher's partial state so the robot's echoed words can't join the next
			// phrase.
			matcher.reset()
			// During the echo window only a clean «стоп» gets through, and only while a reaction
			// is running.
			val stop = outcome is VoiceOutcome.Stop && running.get() && VoiceMatcher.isCleanStop(words)
			if (stop) {
				val conf = words.minOfOrNull { it.conf }
				note(text, conf, "стоп")
				stopAll()
			} else if (text.isNotBlank()) {
				log.info("голос: ${text.length} симв. → игнор: робот говорит")
			}
			return true
		}
		val action = VoiceRouter.route(
			outcome,
			s.mode, teacherAllows(), programRunning(), running.get(), motion() != null,
		)
		val conf = words.takeIf { it.isNotEmpty() }?.minOf { it.conf }
		val shown = text.ifBlank { "…" }
		when (action) {
			is VoiceAction.ToProgram -> {
				// The running program owns the phrase; not journaled here.
				return false
			}
			VoiceAction.StopAll -> {
				note(shown, conf, "стоп")
				stopAll()
			}
			VoiceAction.Listening -> {
				note(shown, conf, "слушаю")
				showCaption("Слушаю…", matcher.listenMs)
			}
			is VoiceAction.React -> {
				note(shown, conf, action.command.label)
				react(action.command)
			}
			is VoiceAction.Ignore -> {
				// Blank results are logged but not journaled.
				if (text.isNotBlank()) note(shown, conf, action.why)
				else log.info("голос: пустой результат")
				// Drop a lingering «Слушаю…» caption.
				if (caption == "Слушаю…") captionUntilMs = 0L
			}
		}
		return true
	}

	// ---------------- Hidden test panel ----------------

	/**
	 * Test button: run a command without speaking it. Returns a reject reason
	 * (busy program/command, no module for motion) or null.
	 */
	fun test(command: VoiceCommand): String? {
		if (programRunning()) return "идёт программа"
		if (running.get()) return "ещё выполняю прошлую команду"
		if (command.motion && motion() == null) return "нет модуля — двигаться нечем"
		note("▶ ${command.label}", null, command.label)
		react(command)
		return null
	}

	/** Speaks the megaphone text (or the default phrase) with the current TTS settings; same busy checks as [react]. */
	fun voiceCheck(): String? {
		if (programRunning()) return "идёт программа"
		// Takes the slot directly instead of through react, so no caption is shown. say catches
		// its own errors, so no catch is needed here.
		if (!running.compareAndSet(false, true)) return "ещё выполняю прошлую команду"
		synchronized(gate) { cancelled = false }
		worker.execute {
			try {
				emotion = "happy"
				say(settings().megaphoneText.ifBlank { VOICE_CHECK_TEXT })
			} finally {
				emotion = null
				running.set(false)
			}
		}
		return null
	}

	/** Cancels the reaction and stops a running program. */
	fun stopAll() {
		// Cancel the reaction first, then stop the program.
		cancelReaction()
		if (programRunning()) stopProgram()
		showCaption("Стоп", CAPTION_MS)
	}

	/** Cancels the reaction without waiting for the worker: releases the step wait, stops sound and motors. */
	fun cancelReaction() {
		// Read before the step wait is released: the worker frees the slot as soon as it wakes.
		val reacting = running.get()
		synchronized(gate) {
			cancelled = true
			// Releases the worker if it is waiting in runGated.
			stepLatch?.countDown()
		}
		clips.stop()
		phone.stopSpeaking()
		// Motors are emergency-stopped only while a reaction holds the slot.
		if (reacting) motion()?.emergencyStop()
	}

	// ---------------- Reactions ----------------
	// (runs on the worker thread)

	private fun perform(c: VoiceCommand, s: DemoVoiceSettings) {
		when (c) {
			// A clip from the library is the primary voice; TTS otherwise.
			VoiceCommand.HELLO -> talk(c, s, face = "happy", fallback = "Привет! Я Рубрик!")
			VoiceCommand.BYE -> talk(c, s, face = "happy", fallback = "Пока! Приходите ещё!")
			VoiceCommand.ABOUT -> talk(c, s, face = "happy", fallback = "Я Рубрик — робот, которого программируют школьники.")
			VoiceCommand.MEANING -> talk(c, s, face = "surprised", fallback = "Хороший вопрос. Я ещё думаю.")

			VoiceCommand.SMILE -> {
				emotion = "happy"
				if (!playClip(c, s)) pause(3000)
			}
			VoiceCommand.FACES -> {
				// The six faces at 900 ms each take about 5.4 s, running alongside the clip.
				val clip = clipAsync(c, s) // clip + changing faces in parallel
				for (face in FACES) {
					if (cancelled) break
					emotion = face
					pause(900)
				}
				// Join the clip so the running slot stays taken until the sound ends.
				clip?.join()
			}

			VoiceCommand.MEGAPHONE -> {
				// Recorded answer first, then the megaphone text via TTS, then the default clip.
				emotion = "happy"
				if (!playClip(c.answerClips, s)) {
					if (s.megaphoneText.isNotBlank()) say(s.megaphoneText)
					else if (!playClip(c, s)) say("Мне нечего сказать")
				}
			}

			// Movement: one step in the word's direction via the controller.
			VoiceCommand.FORWARD -> step(MotionDirection.FORWARD, s.forwardCm * 10, s.driveSpeedPct)
			// The amount is forwardCm × 10. Example: 15 → 150.
			VoiceCommand.BACK -> step(MotionDirection.BACKWARD, s.forwardCm * 10, s.driveSpeedPct)
			VoiceCommand.TURN_RIGHT -> step(MotionDirection.RIGHT, s.turnDeg, s.driveSpeedPct)
			VoiceCommand.TURN_LEFT -> step(MotionDirection.LEFT, s.turnDeg, s.driveSpeedPct)
			VoiceCommand.SPIN -> {
				emotion = "happy"
				step(MotionDirection.RIGHT, s.spinDeg, s.driveSpeedPct)
			}

			VoiceCommand.ARM_UP -> moveArm(s.armStepDeg, s)
			VoiceCommand.ARM_DOWN -> moveArm(-s.armStepDeg, s)

			VoiceCommand.DANCE -> dance(c, s)
		}
	}

	/** Shows [face] and plays the command's clip, or speaks [fallback] when there is none. */
	private fun talk(c: VoiceCommand, s: DemoVoiceSettings, face: String, fallback: String) {
		emotion = face
		if (!playClip(c, s)) say(fallback)
	}

	/** TTS via PhoneHost with the configured pitch and rate; failures are logged. */
	private fun say(text: String) {
		if (cancelled) return
		setTalking(true)
		try {
			val s = settings()
			// Percent to factor. Example: 80 → 0.8f.
			phone.say(text, false, s.ttsPitchPct / 100f, s.ttsRatePct / 100f)
		} catch (e: Exception) {
			log.warn("голос: не смог сказать: ${e.message}")
		} finally {
			setTalking(false)
		}
	}

	/** Plays a random clip of the command's group. false — nothing to play. */
	private fun playClip(c: VoiceCommand, s: DemoVoiceSettings): Boolean {
		// Returns true on cancel so callers don't fall back to TTS.
		if (cancelled) return true // Cancelled: no fallback speech either.
		val prefix = c.clipPrefix ?: return false
		val clip = clips.clipsFor(prefix).randomOrNull() ?: return false
		return clips.play(clip, s.volumePct)
	}

	/** Clip on its own thread, alongside movement; null — no clip to join. */
	private fun clipAsync(c: VoiceCommand, s: DemoVoiceSettings): Thread? {
		val prefix = c.clipPrefix ?: return null
		val clip = clips.clipsFor(prefix).randomOrNull() ?: return null
		return Thread({ clips.play(clip, s.volumePct) }, "demo-voice-clip").apply {
			isDaemon = true
			start()
		}
	}

	/**
	 * Issues one motor command under [gate] and waits for its completion (up to
	 * STEP_TIMEOUT_MS) without holding the gate. false if cancelled, no bridge,
	 * the motors are busy with another source, or the wait timed out.
	 */
	private fun runGated(issue: (MotionBridge, () -> Unit) -> Unit): Boolean {
		val latch = CountDownLatch(1)
		synchronized(gate) {
			if (cancelled) return false
			val m = motion() ?: return false
			// Another source owns the motors — skip this step.
			val owner = m.controller().busyOwner()
			// Skip only when another source owns the motors. A busy controller owned by VOICE, or
			// with no owner, still takes the step.
			if (m.isBusy && owner != null && owner != MotionSource.VOICE) {
				log.info("голос: моторы заняты ($owner) — пропускаю шаг")
				return false
			}
			// The latch is published before the command is issued, so a cancel that arrives
			// between issuing and waiting still releases it.
			stepLatch = latch
			issue(m) { latch.countDown() }
		}
		// The wait runs outside the gate so cancelReaction can take it and count the latch down. A
		// cancel ends the wait at once, and a lost completion ends it after STEP_TIMEOUT_MS.
		// Either way this returns false.
		val ok = latch.await(STEP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
		// Clear the slot only if it still holds this step's latch.
		synchronized(gate) { if (stepLatch === latch) stepLatch = null }
		return ok && !cancelled
	}

	/** One movement step via the controller. */
	private fun step(dir: MotionDirection, amount: Int, power: Int): Boolean = runGated { m, done ->
		m.controller().stepPower = power
		m.controller().runStep(dir, amount, MotionSource.VOICE, done)
	}

	/** Odometry ticks of the arm port, or null. */
	private fun armTicks(s: DemoVoiceSettings): Int? = odometry()?.getOrNull(s.armPort - 1)

	/** One arm step via [ArmTracker]; refused when the arm port is a wheel port. */
	private fun moveArm(stepDeg: Int, s: DemoVoiceSettings) {
		if (cancelled) return
		if (armOnWheel(s)) {
			log.warn("голос: рука на разъёме ${MotorPorts.letter(s.armPort)} — это колесо, рукой не двигаю")
			showCaption("Рука на разъёме колеса — проверьте настройки", CAPTION_MS)
			return
		}
		val plan = arm.plan(stepDeg)
		// Zero means nothing to move and nothing to commit.
		if (plan == 0) return
		val ports = intArrayOf(0, 0, 0, 0)
		// Ports are 1-based. Example: armPort 3, armUpSign -1, plan 20 gives [0, 0, -20, 0].
		ports[s.armPort - 1] = s.armUpSign * plan
		if (runGated { m, done -> m.controller().runMotors(ports, s.armSpeedPct, MotionSource.VOICE, done) }) {
			// The tracker advances only after a completed step. After a skip, timeout or cancel it
			// keeps the old angle, which may no longer match the physical arm.
			arm.commit(plan)
		} else {
			log.warn("голос: шаг руки прерван — положение руки могло сбиться, «считать это 0°» поправит")
		}
	}

	/** Returns the arm to its odometry position at [start] after the dance. */
	private fun homeArm(s: DemoVoiceSettings, start: Int?) {
		if (start == null) {
			log.warn("голос: нет одометрии руки — вернуть её в 0 нечем")
			return
		}
		val now = armTicks(s) ?: return
		// The gain is derived from the odometry travel (now - start) and armCommanded. Each homing
		// step returns fresh ticks, or null to stop.
		val remain = ArmHoming.home(start, now, ArmHoming.gainOf(now - start, armCommanded)) { deg ->
			val ports = IntArray(4)
			ports[s.armPort - 1] = deg
			if (runGated { m, done -> m.controller().runMotors(ports, s.armSpeedPct, MotionSource.VOICE, done) }) {
				armTicks(s)
			} else {
				null
			}
		}
		if (remain == 0) {
			log.info("голос: рука вернулась в 0 (по одометрии)")
		} else {
			log.warn("голос: рука не дошла до 0 — осталось ${remain}°")
		}
	}

	/** The arm port is configured as one of the wheel ports. */
	private fun armOnWheel(s: DemoVoiceSettings): Boolean {
		val m = MotorCalibration.get(context)
		return s.armPort == m.leftPort || s.armPort == m.rightPort
	}

	/** Dance: clip in parallel, swings with changing faces until the dance time runs out. */
	private fun dance(c: VoiceCommand, s: DemoVoiceSettings) {
		val clip = clipAsync(c, s)
		// With the arm on a wheel port the arm is neither zeroed, fanned nor homed.
		val wheelArm = armOnWheel(s)
		// Bring the arm back to the tracked 0° before dancing.
		if (!wheelArm) moveArm(-arm.angleDeg, s)
		// Read after zeroing, so homing returns the arm to this position.
		val armStart = if (wheelArm) null else armTicks(s)
		armCommanded = 0
		var faceIndex = 0
		fun dancers(swing: DanceRoutine.Swing): Boolean = runGated { m, done ->
			val controller = m.controller()
			controller.stepPower = s.driveSpeedPct
			if (wheelArm) {
				controller.runStep(swing.dir, swing.deg, MotionSource.VOICE, done)
			} else {
				// Wheels and arm in one frame: the arm fans in proportion to the wheel swing.
				val math = controller.math()
				val p = math.positional(swing.dir, swing.deg, s.driveSpeedPct)
				val ports = IntArray(4)
				ports[math.leftPort - 1] = p.left
				ports[math.rightPort - 1] = p.right
				// The fan follows the larger wheel magnitude. Example: left 120, right -90 gives
				// fanDeg(120).
				val fan = DanceRoutine.fanDeg(maxOf(Math.abs(p.left), Math.abs(p.right))) * s.armUpSign
				ports[s.armPort - 1] = fan
				// Counted when the command is issued, even if the step is later skipped or
				// cancelled.
				armCommanded += fan
				controller.runMotors(ports, s.driveSpeedPct, MotionSource.VOICE, done)
			}
		}
		if (!cancelled) {
			emotion = DANCE_FACES[faceIndex++ % DANCE_FACES.size]
			dancers(DanceRoutine.OPENING)
		}
		val started = System.currentTimeMillis()
		var cycles = 0
		// Duration of the previous cycle, 0 before the first. startNext gets it with the elapsed
		// time and danceSec to decide whether to start another cycle.
		var load = 0L
		while (!cancelled &&
			DanceRoutine.startNext(cycles, System.currentTimeMillis() - started, load, s.danceSec)
		) {
			load = System.currentTimeMillis()
			for (swing in DanceRoutine.CYCLE) {
				if (cancelled) break
				emotion = DANCE_FACES[faceIndex++ % DANCE_FACES.size]
				dancers(swing)
			}
			load = System.currentTimeMillis() - load
			cycles++
		}
		// No homing after a cancel, because every gated step would refuse anyway.
		if (!wheelArm && !cancelled) homeArm(s, armStart)
		// The clip ends with the dance.
		if (clip != null) {
			// Stop the clip, wait for its thread, then rearm so later clips can play.
			clips.stop()
			clip.join()
			clips.rearm()
		}
	}

	/** Sleep that ends early on cancel. */
	private fun pause(ms: Long) {
		val deadline = System.currentTimeMillis() + ms
		// A cancel is noticed within about 50 ms. shutdownNow interrupts the sleep, and the
		// resulting exception ends the reaction.
		while (!cancelled && System.currentTimeMillis() < deadline) Thread.sleep(50)
	}

	/** Cancels, detaches from the voice engine and stops the worker. */
	fun shutdown() {
		cancelReaction()
		phone.voiceEngine.onFinal = null
		worker.shutdownNow()
	}
}

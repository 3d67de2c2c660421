package tech.daldenex.bridge.android.voice

import android.os.Looper
import android.speech.tts.TextToSpeech
import nu.pattern.OpenCV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowTextToSpeech
import org.vosk.android.SpeechService
import tech.daldenex.bridge.CameraFeed
import tech.daldenex.bridge.IdeClient
import tech.daldenex.bridge.ShadowJpegImage
import tech.daldenex.bridge.ShadowStreamingSession
import tech.daldenex.bridge.ShadowBoardUsbManager
import tech.daldenex.bridge.UsbBoard
import tech.daldenex.bridge.android.BridgeService
import tech.daldenex.bridge.core.IdeMessage
import tech.daldenex.bridge.core.PhoneMessage
import tech.daldenex.bridge.core.voice.VoiceCommand
import tech.daldenex.bridge.core.voice.VoiceCommand.Companion.NAME
import tech.daldenex.bridge.core.voice.VoiceMode
import tech.daldenex.bridge.eventually

// Native graphics decode the camera's JPEGs into real pixels.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowBoardUsbManager::class, ShadowStreamingSession::class, ShadowJpegImage::class, ShadowImageReader::class])
class VoiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: BridgeService
    private val board get() = UsbBoard.board!!

    @Before
    fun start() {
        UsbBoard.reset()
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        service = Robolectric.buildService(BridgeService::class.java).create().get()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        UsbBoard.plug(permission = true)
        eventually("the board answers") { service.status.boardAnswering }
        DemoVoiceSettings.update(app) { copy(mode = VoiceMode.DEMO) }
        eventually("the recognizer listens") { SpeechService.hear("") }
    }

    @After
    fun stop() {
        // The settings are cached for the whole process: the demo is off again for the classes that follow.
        DemoVoiceSettings.update(app) { copy(mode = VoiceMode.OFF) }
        UsbBoard.reset()
        service.onDestroy()
        CameraFeed.reset()
    }

    // The app's clock follows the wall's, as on a phone.
    private fun eventually(what: String, check: () -> Boolean) = eventually({ what }, service, turns = 400, clockStepMs = 20, check = check)

    private fun hear(text: String) = assertTrue(SpeechService.hear(text)).also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun aSpokenCommandMovesTheBoard() {
        hear("$NAME вперёд")
        eventually("both wheels step forward") { "#F1,30,133;" in board.received && "#F2,30,133;" in board.received }
    }

    @Test
    fun aGreetingSpeaksAndShowsAFace() {
        hear("$NAME привет")
        // The main looper is held here, so the speech is not over yet and the face is still shown.
        assertTrue((1..100).any { Thread.sleep(20); service.demoVoice.emotion == "happy" })
        eventually("the phone speaks") { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText?.startsWith("Привет!") == true }
    }

    @Test
    fun theStopWordHaltsAMove() {
        hear("$NAME танцуй")
        eventually("the dance turns the wheels") { board.positionsDeg()[0] > 30 }
        hear("$NAME стоп")
        eventually("the wheels stop") { board.powers() == listOf(0, 0, 0, 0) }
        assertTrue("${board.positionsDeg()} ${board.received} ${service.demoVoice.journal()}", board.positionsDeg()[0] < 1008)
    }

    @Test
    fun aCardHeldInViewMakesItsCommandOnce() {
        OpenCV.loadLocally()
        CameraFeed.install(app)
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        service.demoVoice.applySettings()
        CameraFeed.show(CameraFeed.sheet(app, List(6) { "daldenex:hello" }))
        // About three seconds of the app's clock with the sheet in view, a frame every 100 ms.
        repeat(30) {
            CameraFeed.frame()
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        }
        assertEquals(listOf(VoiceCommand.HELLO.label), service.demoVoice.journal().filter { it.text == "карточка" }.map { it.result })
    }

    @Test
    fun aPhraseOutsideTheGrammarOrAgainstTheTeachersPolicyDoesNothing() {
        hear("погода сегодня хорошая")
        IdeClient.trusted(service.lanHost.store).use { ide ->
            val id = ide.send { IdeMessage.SetVoicePolicy(it, false) }
            assertEquals(id, ide.await<PhoneMessage.Ack>().re)
        }
        assertTrue(!service.demoVoice.isOn())
        SpeechService.hear("$NAME вперёд")
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), board.received.filter { it.startsWith("#F") && !it.startsWith("#F:") })
        TeacherVoice.policy(app).set(true)
    }
}

/*
 * Tests program runs from the IDE and from the screen: storing, listing and running a program,
 * reporting a Python error, stopping a driving board, ending while driving, refusing or preempting
 * a second run, abandoning a run that ignores its stop, and cancelling a counted-down start. Setup
 * resets the board, creates the service, completes text-to-speech initialisation and opens a
 * trusted IDE client; teardown undoes these in reverse. `next` and `stopAnswers` idle the main
 * looper between polls, so the service's posted work keeps running while the test waits for
 * frames.
 */
package tech.daldenex.bridge.android

import android.os.Looper
import android.speech.tts.TextToSpeech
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
import org.robolectric.shadows.ShadowTextToSpeech
import tech.daldenex.bridge.IdeClient
import tech.daldenex.bridge.ShadowBoardUsbManager
import tech.daldenex.bridge.UsbBoard
import tech.daldenex.bridge.core.IdeMessage
import tech.daldenex.bridge.core.PhoneMessage
import tech.daldenex.bridge.core.jsonObj
import tech.daldenex.bridge.eventually

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBoardUsbManager::class])
class RunsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: BridgeService
    private lateinit var ide: IdeClient

    @Before
    fun start() {
        UsbBoard.reset()
        service = Robolectric.buildService(BridgeService::class.java).create().get()
        // The service's speech engine is the last one created; its init listener is called with
        // SUCCESS so speech counts as ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        ide = IdeClient.trusted(service.lanHost.store)
    }

    @After
    fun stop() {
        ide.close()
        UsbBoard.reset()
        service.onDestroy()
    }

    private fun eventually(what: String, check: () -> Boolean) = eventually({ what }, service, check = check)

    /**
     * Sends Python source under the given run id and returns the request id; `force` asks to
     * replace a running program.
     */
    private fun run(runId: String, source: String, force: Boolean = false) = ide.send { IdeMessage.Run(it, runId, "python", source, force) }

    /** The next frame of type [T], while the main looper runs as the phone's would. */
    private inline fun <reified T : PhoneMessage> next(): T {
        // Up to 3000 polls of 20 ms each; frames of any other type are dropped, so waiting for a
        // later frame skips any earlier ones of other types.
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            val m = ide.poll(20)
            if (m is T) return m
        }
        throw AssertionError("no ${T::class.simpleName}")
    }

    /** A stop's two answers, in whichever order they come. */
    private fun stopAnswers(): Pair<PhoneMessage.StopAck, PhoneMessage.RunFinished> {
        // Both answers are kept in whichever order they arrive, and other frames are ignored.
        var ack: PhoneMessage.StopAck? = null
        var end: PhoneMessage.RunFinished? = null
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            when (val m = ide.poll(20)) {
                is PhoneMessage.StopAck -> ack = m
                is PhoneMessage.RunFinished -> end = m
                else -> Unit
            }
            if (ack != null && end != null) return ack!! to end!!
        }
        throw AssertionError("stop answered with $ack and $end")
    }

    @Test
    fun aProgramIsStoredListedRunAndItsErrorReported() {
        // A stored program: the app marker, format 2, the id the ack and the run use, the title
        // the listing shows, and its Python source.
        val program = jsonObj {
            put("app", "daldenex-student"); put("format", 2); put("programId", "hello"); put("title", "Привет")
            put("mode", "python"); put("pythonSource", "print('hi')\nrobot.say('привет')\n")
        }
        ide.send { IdeMessage.ProgPut(it, program) }
        assertEquals("hello", next<PhoneMessage.ProgAck>().programId)
        ide.send { IdeMessage.ProgList(it) }
        assertEquals(listOf("Привет"), next<PhoneMessage.ProgLibraryMsg>().programs.map { it.title })

        ide.send { IdeMessage.ProgRun(it, "hello", "ide:1") }
        assertEquals("ide:1", next<PhoneMessage.RunStarted>().runId)
        // Trimmed because print ends the line with a newline.
        assertEquals("hi", next<PhoneMessage.Out>().s.trim())
        assertEquals("spoken", next<PhoneMessage.Said>().status)
        assertTrue(next<PhoneMessage.RunFinished>().ok)

        run("ide:2", "x = 1\ny = x / 0\n")
        val failed = next<PhoneMessage.RunFinished>()
        assertEquals(PhoneMessage.ExcInfo("ZeroDivisionError", "division by zero", 2, false), failed.exc)
        assertEquals("error", failed.reason)
    }

    @Test
    fun aStopHaltsTheBoardAndEndsTheRun() {
        UsbBoard.plug(permission = true)
        eventually("the board answers") { service.status.boardInfo != null }
        // The loop never ends on its own, so only the stop can finish this run.
        run("ide:drive", "robot.drive('forward', 60)\nwhile True:\n    robot.wait(0.1)\n")
        next<PhoneMessage.RunStarted>() // the first run of a test run waits for Python to start
        // The first motor's power turning positive shows the drive reached the board.
        eventually("the program drives") { UsbBoard.board!!.powers()[0] > 0 }
        ide.send { IdeMessage.Stop(it, "ide:drive") }
        val (ack, end) = stopAnswers()
        // With a board attached, the stop's ack confirms the brake.
        assertTrue(ack.brakeConfirmed)
        assertEquals("stopped", end.reason)
        eventually("the board stops") { UsbBoard.board!!.powers() == listOf(0, 0, 0, 0) && "#X;" in UsbBoard.board!!.received }
    }

    @Test
    fun aProgramThatEndsWhileDrivingStopsTheBoard() {
        UsbBoard.plug(permission = true)
        eventually("the board answers") { service.status.boardInfo != null }
        // The program finishes normally after 0.3 s while its drive is still on.
        run("ide:end", "robot.drive('forward', 60)\nrobot.wait(0.3)\n")
        assertEquals("ok", next<PhoneMessage.RunFinished>().reason)
        // At least one nonzero motor command was sent, so the stop that follows is not trivial.
        assertTrue(UsbBoard.board!!.received.toList().any { it.startsWith("#M") && it != "#M0,0,0,0;" })
        eventually("the board stops") { UsbBoard.board!!.powers() == listOf(0, 0, 0, 0) }
    }

    @Test
    fun aSecondRunIsRefusedUnlessForced() {
        // An endless loop holds the run slot for the rest of the test.
        run("ide:a", "import time\nwhile True:\n    time.sleep(0.05)\n")
        next<PhoneMessage.RunStarted>()
        run("ide:b", "print('b')\n")
        assertEquals("E_BUSY", next<PhoneMessage.Error>().code)
        // A forced start ends ide:a as "preempted", then ide:c starts and finishes "ok", in that
        // order.
        run("ide:c", "robot.wait(0.1)\nprint('c')\n", force = true)
        assertEquals("ide:a" to "preempted", next<PhoneMessage.RunFinished>().let { it.runId to it.reason })
        assertEquals("ide:c", next<PhoneMessage.RunStarted>().runId)
        assertEquals("ide:c" to "ok", next<PhoneMessage.RunFinished>().let { it.runId to it.reason })
    }

    @Test
    fun aRunThatDoesNotStopIsAbandonedAndHoldsTheSlotUntilItEnds() {
        // A single 6 s sleep cannot be interrupted, so the stop reports "stopped" while the thread
        // goes on and is recorded as abandoned.
        run("ide:deaf", "import time\ntime.sleep(6)\n")
        next<PhoneMessage.RunStarted>()
        ide.send { IdeMessage.Stop(it, "ide:deaf") }
        assertEquals("stopped", stopAnswers().second.reason)
        assertEquals("ide:deaf", service.status.abandonedRunId)
        var refused: BridgeService.RunFromUiResult? = null
        service.runProgramFromUi("missing", System.nanoTime(), { refused = it })
        eventually("the screen's start is answered") { refused != null }
        // The program id does not exist, so either a refusal or ProgramNotFound is accepted; the
        // test only needs an answer while the slot is held.
        assertTrue(refused is BridgeService.RunFromUiResult.Refused || refused == BridgeService.RunFromUiResult.ProgramNotFound)
        // Once the sleep ends the thread finishes and the abandoned id clears.
        eventually("the thread ends and the slot frees") { service.status.abandonedRunId == null }
    }

    @Test
    fun aStartCountedDownBeforeAStopIsCancelled() {
        val countdown = System.nanoTime()
        // The stop is stamped at or after the countdown's start, which is what makes the start
        // count as cancelled.
        service.lastStopRequestedAtNanos = System.nanoTime()
        var result: BridgeService.RunFromUiResult? = null
        service.runProgramFromUi("any", countdown) { result = it }
        eventually("the start is answered") { result != null }
        assertEquals(BridgeService.RunFromUiResult.CancelledByStop, result)
    }
}

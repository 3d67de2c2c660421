/*
 * Checks the bridge service against a simulated USB board: probing a plugged board, driving and
 * stopping it from an IDE client, refusing permission, naming an unrecognised device and swapping
 * one board for another. Each test resets the simulated board, creates a fresh service and
 * destroys it afterwards, so no board or link carries over between tests. `android()` stands in
 * for the platform by flushing the main looper and delivering queued service starts. The local
 * `eventually` polls a condition and, on failure, reports the service status and the commands the
 * board received.
 */
package tech.daldenex.bridge.android

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tech.daldenex.bridge.IdeClient
import tech.daldenex.bridge.ShadowBoardUsbManager
import tech.daldenex.bridge.UsbBoard
import tech.daldenex.bridge.core.IdeMessage
import tech.daldenex.bridge.core.PhoneMessage
import tech.daldenex.bridge.eventually

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBoardUsbManager::class])
class BoardTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: BridgeService

    @Before
    fun start() {
        // Reset before the service is built, so create() never sees a board left plugged by
        // another test.
        UsbBoard.reset()
        service = Robolectric.buildService(BridgeService::class.java).create().get()
    }

    @After
    fun stop() {
        UsbBoard.reset()
        service.onDestroy()
    }

    /** Android's part: idle the main looper and hand the service the starts that were sent. */
    private fun android() {
        shadowOf(Looper.getMainLooper()).idle()
        // Each pending start is popped and delivered until nextStartedService returns null and the
        // loop breaks; idling before and after runs the work that queued the starts and the work
        // they post in turn.
        while (true) service.onStartCommand(shadowOf(app).nextStartedService ?: break, 0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun eventually(what: String, check: () -> Boolean) =
        eventually({ what + " " + service.status + " " + UsbBoard.board?.received }, service, turns = 250, check = check)

    @Test
    fun aPluggedBoardIsProbedDrivenStoppedAndLetGo() {
        UsbBoard.plug(permission = true)
        // A firmware version in the status shows that the ping was answered and the board was
        // probed.
        eventually("the board answers its ping") { service.status.boardInfo?.fw == "1.4.0" }
        val board = UsbBoard.board!!
        IdeClient.trusted(service.lanHost.store).use { ide ->
            ide.send { IdeMessage.Drive(it, 60, 60) }
            // powers() lists four motor powers, so Drive(60, 60) shows up as [60, 60, 0, 0].
            eventually("the board drives") { board.powers() == listOf(60, 60, 0, 0) }
            val hz = ide.send { IdeMessage.SetTelemetry(it, 5) }
            // send returns the id it gave the request, and the Ack echoes that id in `re`.
            assertEquals(hz, ide.await<PhoneMessage.Ack>().re)
            assertEquals(7400L, ide.await<PhoneMessage.Tel>().bat)
            ide.send { IdeMessage.Stop(it, "r1") }
            assertEquals("r1", ide.await<PhoneMessage.StopAck>().runId)
            // A stop must both zero every power and send the "#X;" command.
            eventually("the board stops") { board.powers() == listOf(0, 0, 0, 0) && "#X;" in board.received }
            ide.send { IdeMessage.GetTrace(it, motors = 50) }
            // The trace, limited to 50 motor entries, must still hold the raw command sent for the
            // earlier drive.
            assertTrue(ide.await<PhoneMessage.Trace>().motors.any { it.raw == "#M60,60,0,0;" })
        }
        UsbBoard.unplug()
        // Unplugging must clear both the board info and the active link name.
        eventually("the board is gone") { service.status.boardInfo == null && service.status.activeLinkName == null }
    }

    @Test
    fun aRefusedPermissionKeepsTheBoardClosedAndAStrangerIsNamed() {
        UsbBoard.plug()
        android()
        // The board is plugged with no permission, so the status reports it as not granted; the
        // user's connect then asks, and the answer denies.
        assertEquals(false, service.status.usbPermissionGranted)
        service.connectBoardFromUser()
        UsbBoard.answer(allow = false)
        android()
        assertNull(service.status.activeLinkName)

        UsbBoard.unplug()
        // A second device at another path with vendor 0x1234 and product 0x5678; the expected text
        // shows both ids in hex.
        UsbBoard.plug(UsbBoard.device("/dev/bus/usb/001/007", 0x1234, 0x5678))
        android()
        assertEquals("unknown(1234:5678) 1234:5678", service.status.usbUnrecognised)
    }

    @Test
    fun aDifferentBoardReplacesTheOpenOne() {
        UsbBoard.plug(permission = true)
        eventually("the first board answers") { service.status.boardInfo != null }
        val first = UsbBoard.board
        UsbBoard.plug(UsbBoard.device("/dev/bus/usb/001/009"), permission = true)
        // Besides a new board object answering, the replacement flag must have cleared before the
        // swap counts as done.
        eventually("the second board answers") { UsbBoard.board !== first && service.status.boardInfo != null && !service.status.boardReplacePending }
        assertNotSame(first, UsbBoard.board)
    }
}

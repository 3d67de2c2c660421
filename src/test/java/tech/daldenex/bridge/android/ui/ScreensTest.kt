/*
 * Drives the app's screens through PhoneDriver text commands (tap, pick, type, hold, usb, pult) on
 * a fixed 360×760 dp portrait xhdpi configuration, with shadowed USB, install session and
 * Bluetooth. Covers importing, running and deleting a program, refusing bad files and a second
 * run, keeping settings across a restart, applying a saved motor calibration to an open board, and
 * admitting a remote with the on-screen code. Each test starts a fresh PhoneDriver and ends by
 * stopping it and resetting the board. The service is read through a getter, so after a restart it
 * is always the current instance.
 */
package tech.daldenex.bridge.android.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tech.daldenex.bridge.IdeClient
import tech.daldenex.bridge.PhoneDriver
import tech.daldenex.bridge.ShadowBoardUsbManager
import tech.daldenex.bridge.ShadowInstallSession
import tech.daldenex.bridge.ShadowRobotBluetooth
import tech.daldenex.bridge.UsbBoard
import tech.daldenex.bridge.android.BridgeService
import tech.daldenex.bridge.android.MotorCalibration
import tech.daldenex.bridge.android.RobotName
import tech.daldenex.bridge.core.IdeMessage

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-port-xhdpi", shadows = [ShadowBoardUsbManager::class, ShadowInstallSession::class, ShadowRobotBluetooth::class])
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var phone: PhoneDriver
    private val service get() = BridgeService.instance!!

    @Before
    fun start() {
        phone = PhoneDriver {}.apply { start() }
    }

    @After
    fun stop() {
        phone.stop()
        UsbBoard.reset()
    }

    /**
     * Writes the text to a file in the cache directory and returns it, so its path can be passed
     * to "pick".
     */
    private fun program(name: String, body: String) = File(app.cacheDir, name).apply { writeText(body) }

    /**
     * The source is inserted into the JSON as is, so it must not contain double quotes or
     * backslashes.
     */
    private fun rbk(id: String, title: String, source: String) = program("$id.rbk",
        """{"app":"daldenex-student","format":2,"programId":"$id","title":"$title","mode":"python","pythonSource":"$source"}""")

    /**
     * Text of TextViews reached through ViewGroups; any other leaf view adds nothing.
     */
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString())

    @Test
    fun aProgramImportedFromAFileRunsFromTheListAndDeleteRemovesIt() {
        phone.command("tap Программы")
        phone.command("tap Из файла")
        phone.command("pick ${rbk("hello", "Привет", "print('привет')").path}")
        // Picking a file opens the import preview before anything is saved.
        assertTrue(phone.front is ImportPreviewActivity)
        phone.command("tap Сохранить и запустить")
        // Runs started from the phone get a "phone:" id, and they begin only after the countdown.
        phone.until("the imported program runs after the countdown") { service.status.runningRunId?.startsWith("phone:") == true }
        // Up to 180 s for the run to end.
        phone.until("the run ends", seconds = 180) { service.status.runningRunId == null }

        phone.command("tap Программы")
        assertEquals(listOf("Привет"), service.programLibrarySnapshot().map { it.title })
        // A long press on the title opens the delete action, and the delete label is tapped twice
        // before the library empties.
        phone.command("hold Привет")
        phone.command("tap Удалить")
        phone.command("tap Удалить")
        phone.until("the program is gone") { service.programLibrarySnapshot().isEmpty() }
    }

    @Test
    fun aFileThatIsNoProgramOrTooLargeIsRefusedOnThePreview() {
        phone.command("tap Программы")
        phone.command("tap Из файла")
        // Valid JSON with another app marker is refused as not being a program.
        phone.command("pick ${program("notes.rbk", "{\"app\":\"other\"}").path}")
        assertTrue(texts(phone.front.window.decorView).contains("Это не программа для робота"))
        phone.command("tap Закрыть")
        phone.command("tap Из файла")
        // A 300 KiB file is refused as unreadable or too large.
        phone.command("pick ${program("big.rbk", "x".repeat(300 * 1024)).path}")
        assertTrue(texts(phone.front.window.decorView).contains("Файл не открывается или слишком большой"))
    }

    @Test
    fun aRunFromTheScreenIsRefusedWhileAnotherRuns() {
        phone.command("tap Программы")
        phone.command("tap Из файла")
        phone.command("pick ${rbk("long", "Долго", "robot.wait(30)").path}")
        phone.command("tap Сохранить и запустить")
        phone.until("the first run starts") { service.status.runningRunId != null }
        var answer: BridgeService.RunFromUiResult? = null
        // The first program waits 30 s, so a start from the screen arrives while it is still
        // running.
        service.runProgramFromUi("long", System.nanoTime()) { answer = it }
        phone.until("the screen is answered") { answer != null }
        assertEquals(BridgeService.RunFromUiResult.Refused("Уже идёт программа — сначала остановите её"), answer)
        // The run is stopped so it does not outlive the test.
        service.stopRunningProgramFromUi()
        phone.until("the run stops") { service.status.runningRunId == null }
    }

    @Test
    fun settingsSurviveARestartOfTheApp() {
        phone.command("tap Настройки")
        phone.command("type Имя = ROBO-7")
        phone.command("tap Сохранить имя")
        phone.command("type Правый порт = 3")
        phone.command("type Вперёд (1 или -1) = -1")
        phone.command("tap Сохранить калибровку")
        // Stopping the driver and starting a new one plays an app restart, so the values below
        // must come from storage.
        phone.stop()
        phone = PhoneDriver {}.apply { start() }
        assertEquals("ROBO-7", RobotName.get(app))
        // The calibration reads as left port, right port and forward sign: left stays 1 while
        // right is 3 and forward is -1.
        assertEquals(MotorCalibration.Calib(1, 3, -1), MotorCalibration.get(app))
        phone.command("tap Настройки")
        assertTrue(texts(phone.front.window.decorView).containsAll(listOf("ROBO-7", "3", "-1")))
    }

    @Test
    fun aCalibrationSavedInSettingsReachesTheOpenBoardAndARefusedOneChangesNothing() {
        phone.command("usb plug")
        phone.command("usb allow")
        phone.until("the board answers") { service.status.boardAnswering }
        phone.command("tap Настройки")
        phone.command("type Левый порт = 2")
        phone.command("type Правый порт = 1")
        phone.command("tap Сохранить калибровку")
        IdeClient.trusted(service.lanHost.store).use { ide ->
            ide.send { IdeMessage.Drive(it, 60, 20) }
            // With the wheels on swapped ports, Drive(60, 20) shows as powers [20, 60, 0, 0].
            phone.until("the wheels swap ports") { UsbBoard.board!!.powers() == listOf(20, 60, 0, 0) }
        }
        phone.command("type Правый порт = 2")
        phone.command("type Поправка пути, % = 150")
        phone.command("tap Сохранить калибровку")
        // Setting the right port to 2 clashes with the left port's 2, and the path correction is
        // 150 %; the save is refused and the stored calibration stays (2, 1, 1).
        assertEquals(MotorCalibration.Calib(2, 1, 1), MotorCalibration.get(app))
    }

    @Test
    fun thePultTokenOnTheScreenAdmitsANewPult() {
        phone.command("tap Настройки")
        phone.command("tap Подключить пульт")
        // The code is read from the screen line that starts with the remote-code prefix.
        val token = texts(phone.front.window.decorView).first { it.startsWith("Код для пульта: ") }.removePrefix("Код для пульта: ")
        assertEquals("the pult is admitted", phone.command("pult $token"))
        // The remote admitted with that code is the only trusted one, under the name "Пульт".
        assertEquals(listOf("Пульт"), service.pultAuth.trustedList().map { it.name })
    }
}

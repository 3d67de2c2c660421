@file:JvmName("Phone")

package tech.daldenex.bridge

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import java.util.UUID
import org.vosk.android.SpeechService
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.pm.PackageManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.net.Uri
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.time.Clock
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import tech.daldenex.bridge.android.DaldenexApplication
import tech.daldenex.bridge.android.RobotName
import tech.daldenex.bridge.android.ui.RobotActivity
import tech.daldenex.bridge.core.BtChannelCodec
import tech.daldenex.bridge.core.IdeMessage
import tech.daldenex.pult.logic.PultAdmissionOutcome
import tech.daldenex.pult.logic.PultQrResult
import tech.daldenex.pult.logic.decidePultAdmission
import tech.daldenex.pult.logic.joystickToPowers
import tech.daldenex.pult.logic.parseManualPultCode

/**
 * The start command (README): runs the app under Robolectric as a phone would. It plays
 * Android's part only: it creates the application, launches [RobotActivity], delivers the
 * service starts and the activities that the app asks for, keeps the main looper running in
 * step with the wall clock, and stays up until standard input closes. The app's data directory is
 * kept in `target/phone-data` (-Dphone.data) between starts. Standard input takes what
 * a person does with the phone, one line each:
 *
 *     tap <text>              tap the view (or dialog item) showing that text
 *     hold <text>             press and hold the view showing that text
 *     type <hint> = <text>    type into the field that shows that hint
 *     scroll <text>           scroll the screen until that text shows
 *     pick <file>             choose that file in the file picker the app opened
 *     installs allow          allow the app to install updates (the system's settings switch)
 *     installer | installer ok | installer fail   the install sessions; the system's verdict on the last
 *     back                    the back button
 *     shot <file.png>         save the screen as a PNG
 *     notifications           list the notifications, with their actions
 *     notification <n> [<action>]   open notification n, or fire its action
 *     permissions allow | permissions deny   answers the app's request for permissions
 *     usb plug | usb allow | usb deny | usb unplug   the board's cable and the permission prompt
 *     board                   what the board stand-in has received and where its motors are
 *     show <picture file> | show nothing   what the phone's cameras see
 *     say <words>             a person says that near the phone (the recognizer stand-in hears it)
 *     pult <code>             a new pult connects over Bluetooth with the code a person types; says how it was answered
 *     pult drive <x> <y>      that pult's joystick at x, y (-1 to 1, right and up): it drives the wheels
 */
fun main() {
    val result = JUnitCore.runClasses(PhoneSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-port-xhdpi", application = PhoneApplication::class, shadows = [ShadowBoardUsbManager::class,
    ShadowInstallSession::class, ShadowRobotBluetooth::class, ShadowStreamingSession::class, ShadowJpegImage::class, ShadowImageReader::class])
class PhoneSession {
    private val input = LinkedBlockingQueue<String>()
    @Volatile private var inputOpen = true

    @Test
    fun run() {
        Thread({
            System.`in`.bufferedReader().forEachLine { input.put(it) }
            inputOpen = false
        }, "phone-stdin").apply { isDaemon = true }.start()
        val app = RuntimeEnvironment.getApplication()
        val phone = PhoneDriver { println(it); System.out.flush() }
        phone.start()
        // Robolectric answers System.nanoTime/currentTimeMillis with its own clock, which this loop
        // moves on by the wall time that java.time reads.
        val wall = Clock.systemUTC()
        var last = wall.millis()
        phone.say("phone: ready")
        while (inputOpen || input.isNotEmpty()) {
            val line = input.poll(20, TimeUnit.MILLISECONDS)
            val now = wall.millis()
            phone.step(Duration.ofMillis(now - last))
            last = now
            if (line != null && line.isNotBlank()) phone.command(line.trim())
        }
        // The phone's storage outlives the app: what it saved is there at the next start.
        PhoneApplication.storage.deleteRecursively()
        app.dataDir.copyRecursively(PhoneApplication.storage, overwrite = true)
    }
}

/**
 * How long an MP3 file plays, in ms: its frames (MPEG 1, 2 and 2.5, layers I to III) one after
 * another, each as long as its samples at its sample rate. An ID3v2 tag ahead of them is skipped.
 */
private fun mp3LengthMs(bytes: ByteArray): Int {
    fun at(i: Int) = bytes[i].toInt() and 0xff
    var i = if (bytes.size >= 10 && String(bytes, 0, 3, Charsets.ISO_8859_1) == "ID3") 10 + (at(6) shl 21 or (at(7) shl 14) or (at(8) shl 7) or at(9)) else 0
    var seconds = 0.0
    while (i + 4 <= bytes.size) {
        val version = at(i + 1) shr 3 and 3  // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
        val layer = 4 - (at(i + 1) shr 1 and 3)
        val bitrate = at(i + 2) shr 4
        val rateIndex = at(i + 2) shr 2 and 3
        if (at(i) != 0xff || at(i + 1) and 0xe0 != 0xe0 || version == 1 || layer == 4 || bitrate == 0 || bitrate == 15 || rateIndex == 3) {
            i++
            continue
        }
        val bps = 1000 * MP3_KBPS[if (version == 3) layer - 1 else if (layer == 1) 3 else 4][bitrate - 1]
        val rate = intArrayOf(44100, 48000, 32000)[rateIndex] / intArrayOf(4, 0, 2, 1)[version]
        val samples = if (layer == 1) 384 else if (layer == 3 && version != 3) 576 else 1152
        val padding = at(i + 2) shr 1 and 1
        i += if (layer == 1) (12 * bps / rate + padding) * 4 else samples / 8 * bps / rate + padding
        seconds += samples.toDouble() / rate
    }
    return (seconds * 1000).toInt()
}

/** Bit rates in kbit/s by a frame header's index 1 to 14: MPEG 1 layers I, II, III, then MPEG 2 and 2.5 layer I, layers II and III. */
private val MP3_KBPS = arrayOf(
    intArrayOf(32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448),
    intArrayOf(32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384),
    intArrayOf(32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320),
    intArrayOf(32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256),
    intArrayOf(8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160),
)

/** The app as the start command creates it: the phone's storage is back in place before the app starts. */
class PhoneApplication : DaldenexApplication() {
    override fun onCreate() {
        storage.takeIf { it.isDirectory }?.copyRecursively(dataDir, overwrite = true)
        super.onCreate()
    }

    companion object {
        val storage = File(System.getProperty("phone.data", "target/phone-data"))
    }
}

/**
 * Plays Android's part for the app and a person's part at the phone, one [command] at a time; the
 * start command and the screen tests share it. Runs inside a Robolectric test with the shadows of
 * [PhoneSession].
 */
class PhoneDriver(private val out: (String) -> Unit) {
    private val app get() = RuntimeEnvironment.getApplication()
    private val activities = ArrayList<ActivityController<out Activity>>()
    private val services = HashMap<Class<*>, ServiceController<out Service>>()
    private var startId = 0

    /** Launches the robot's screen, which starts the service. */
    fun start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        CameraFeed.install(app)
        // The media player plays a file of the app's for as long as its MP3 frames last.
        val data = app.dataDir
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            data.walk().firstOrNull { it.isFile && DataSource.toDataSource(it.absolutePath) == source }?.let {
                played.add(it.name)
                ShadowMediaPlayer.MediaInfo(mp3LengthMs(it.readBytes()), 0)
            }
        }
        launch(Intent(app, RobotActivity::class.java))
        step(Duration.ZERO)
    }

    /** Closes the screens and stops the service, as when the app's process ends. */
    fun stop() {
        activities.asReversed().forEach { it.pause().stop().destroy() }
        activities.clear()
        services.values.forEach { it.destroy() }
        services.clear()
    }

    /** Runs the phone for up to [seconds] until [check] holds. */
    fun until(what: String, seconds: Int = 20, check: () -> Boolean) {
        repeat(seconds * 20) {
            step(Duration.ofMillis(50))
            if (check()) return
            Thread.sleep(10)
        }
        throw AssertionError(what)
    }

    /** The screen in front. */
    val front: Activity get() = activities.last().get()

    /** Runs [line] as a person's action; returns what it answered. */
    fun command(line: String): String {
        val before = said.size
        try {
            run(line)
        } catch (e: Exception) {
            say("error: $e")
        }
        step(Duration.ZERO)
        return said.drop(before).joinToString("\n")
    }

    private val said = ArrayList<String>()

    fun say(text: String) {
        said += text
        out(text)
    }

    /** Android's part between two inputs: run the looper, deliver starts, retire finished screens. */
    fun step(elapsed: Duration) {
        shadowOf(Looper.getMainLooper()).idleFor(elapsed)
        // The camera streams what it sees, a frame every 100 ms.
        frameDue -= elapsed.toMillis()
        if (frameDue <= 0) {
            CameraFeed.frame()
            frameDue = 100
        }
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            deliverService(intent)
        }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            launch(intent)
        }
        while (activities.isNotEmpty() && activities.last().get().isFinishing) {
            activities.removeAt(activities.size - 1).pause().stop().destroy()
            activities.lastOrNull()?.restart()?.resume()
        }
        // The speech engine binds by itself once the app creates it.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== ttsReady }?.let {
            ttsReady = it
            shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
        }
        ttsReady?.let { shadowOf(it).lastSpokenText }?.takeIf { it != spoken }?.let {
            spoken = it
            say("the phone says: $it")
        }
        while (true) say("the phone plays: ${played.poll() ?: break}")
        shadowOf(Looper.getMainLooper()).idle()
        activities.lastOrNull()?.let { shadowOf(it.get()).lastRequestedPermission }?.takeIf { it !== permissionRequest }?.let {
            permissionRequest = it
            say("the app asks for: ${it.requestedPermissions.joinToString()} (permissions allow | deny)")
        }
    }

    private var ttsReady: TextToSpeech? = null
    private var spoken: String? = null
    private val played = ConcurrentLinkedQueue<String>()
    private var frameDue = 0L
    private var permissionRequest: ShadowActivity.PermissionsRequest? = null

    private companion object {
        const val PULT_HELLO_ID = 1L
    }

    private fun answerPermissions(allow: Boolean) {
        val request = permissionRequest ?: return say("nothing asks for permissions")
        if (allow) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activities.last().get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        say("ok")
    }

    private fun deliverService(intent: Intent) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
        val running = services[cls]
        if (running == null) {
            services[cls] = Robolectric.buildService(cls, intent).create().startCommand(0, ++startId)
        } else {
            running.withIntent(intent).startCommand(0, ++startId)
        }
    }

    private fun launch(intent: Intent) {
        // Only the app's own screens; the system's (permission prompts, pickers) answer through commands.
        val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.let { ComponentName(it.packageName, it.name) }
        if (component == null || component.packageName != app.packageName) return
        val cls = Class.forName(component.className).asSubclass(Activity::class.java)
        if (intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0 || intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            val i = activities.indexOfFirst { it.get().javaClass == cls }
            if (i >= 0) {
                val found = activities.removeAt(i)
                activities.lastOrNull()?.pause()?.stop()
                activities.add(found)
                found.newIntent(intent).restart().resume()
                return
            }
        }
        val top = activities.lastOrNull()
        if (top != null && top.get().javaClass == cls && intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) {
            top.pause().newIntent(intent).resume()
            return
        }
        top?.pause()?.stop()
        activities.add(Robolectric.buildActivity(cls, intent).setup())
    }

    private fun run(line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (word) {
            "tap" -> tap(rest)
            "hold" -> {
                val view = find(top(), rest) ?: return say("no view shows \"$rest\"")
                generateSequence(view) { it.parent as? View }.firstOrNull { it.isLongClickable }?.performLongClick() ?: return say("\"$rest\" is not held")
                say("ok")
            }
            "scroll" -> {
                val view = find(top(), rest) ?: return say("no view shows \"$rest\"")
                val scroller = generateSequence(view.parent) { it.parent }.filterIsInstance<ScrollView>().firstOrNull() ?: return say("nothing scrolls")
                var y = 0
                generateSequence(view) { it.parent as? View }.takeWhile { it !== scroller }.forEach { y += it.top }
                scroller.scrollTo(0, y)
                say("ok")
            }
            "type" -> {
                val field = findField(top(), rest.substringBefore('=').trim()) ?: return say("no field hints \"${rest.substringBefore('=').trim()}\"")
                field.setText(rest.substringAfter('=', "").trim())
                say("ok")
            }
            "pick" -> {
                val screen = shadowOf(activities.last().get())
                val asked = generateSequence { screen.nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
                    ?: return say("no file picker is open")
                screen.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(rest).absoluteFile)))
                say("ok")
            }
            "back" -> {
                val dialog = ShadowDialog.getLatestDialog()
                if (dialog != null && dialog.isShowing) dialog.dismiss() else activities.lastOrNull()?.get()?.onBackPressed()
                say("ok")
            }
            "shot" -> shot(File(rest.ifEmpty { "screen.png" }))
            "notifications" -> notifications().forEachIndexed { i, n ->
                val extras = n.extras
                say("$i: ${extras.getCharSequence(Notification.EXTRA_TITLE)} — ${extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                    (n.actions?.joinToString("") { " [${it.title}]" } ?: ""))
            }
            "notification" -> {
                val n = notifications()[rest.substringBefore(' ').toInt()]
                val label = rest.substringAfter(' ', "").trim()
                val pending = if (label.isEmpty()) n.contentIntent else n.actions.first { it.title.toString() == label }.actionIntent
                pending.send()
                say("ok")
            }
            "permissions" -> answerPermissions(rest == "allow")
            "installs" -> {
                shadowOf(app.packageManager).setCanRequestPackageInstalls(rest == "allow")
                activities.last().pause().resume()
                say("ok")
            }
            "installer" -> {
                when (rest) {
                    "ok", "fail" -> ShadowInstallSession.verdict(app, rest == "ok")
                    else -> app.packageManager.packageInstaller.allSessions.forEach { say("session ${it.sessionId} installs ${it.appPackageName}") }
                }
                say("ok")
            }
            "usb" -> {
                when (rest) {
                    "plug" -> UsbBoard.plug()
                    "allow" -> UsbBoard.answer(true)
                    "deny" -> UsbBoard.answer(false)
                    "unplug" -> UsbBoard.unplug()
                    else -> return say("usb plug | allow | deny | unplug")
                }
                say("ok")
            }
            "show" -> {
                CameraFeed.show(if (rest == "nothing") null else File(rest).readBytes())
                say("ok")
            }
            "say" -> say(if (SpeechService.hear(rest)) "ok" else "nothing is listening")
            "pult" -> if (rest.startsWith("drive ")) pultDrive(rest.removePrefix("drive ")) else pultConnect(rest)
            "board" -> UsbBoard.board?.let { b ->
                say("received: ${b.received.filterNot { it.startsWith("#K") }.takeLast(20)}")
                say("motors at ${b.positionsDeg()} deg, powers ${b.powers()}")
            } ?: say("no board is plugged in")
            else -> say("unknown command: $word")
        }
    }

    /** The pult app: the code typed as a person would, its hello, and the verdict on the robot's answer. */
    private fun pultConnect(typed: String) {
        val code = parseManualPultCode(RobotName.get(app), typed) as? PultQrResult.Parsed ?: return say("the pult takes no such code")
        val listener = ShadowRobotBluetooth.listening ?: return say("nothing listens on Bluetooth")
        val socket = shadowOf(listener).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"))
        pultSend(socket, IdeMessage.Hello(PULT_HELLO_ID, "pult", 1, listOf("role_pult"), UUID.randomUUID().toString(), "Пульт", code.token))
        val answers = shadowOf(socket).outputStreamSink.bufferedReader()
        val outcome = answers.lineSequence().map { decidePultAdmission(BtChannelCodec.decodePhone(it), PULT_HELLO_ID) }
            .firstOrNull { it != PultAdmissionOutcome.Pending }
        if (outcome != PultAdmissionOutcome.Admitted) {
            return say(if (outcome is PultAdmissionOutcome.Refused) "the pult is refused: ${outcome.message}" else "the pult got no answer")
        }
        pult = socket
        say("the pult is admitted")
        // What the robot sends on is read and let go, as the pult app's screen would.
        Thread({ runCatching { answers.forEachLine {} } }, "pult-reader").apply { isDaemon = true }.start()
    }

    /** The pult's joystick at [xy]; the pult app measures y downwards, as its screen does. */
    private fun pultDrive(xy: String) {
        val socket = pult ?: return say("no pult is connected")
        val (x, y) = xy.trim().split(Regex("\\s+")).map { it.toDouble() }
        val powers = joystickToPowers(x, -y)
        pultSend(socket, IdeMessage.Drive(++pultIds, powers.left.toLong(), powers.right.toLong()))
        say("the pult drives ${powers.left} ${powers.right}")
    }

    private fun pultSend(socket: BluetoothSocket, msg: IdeMessage) = shadowOf(socket).inputStreamFeeder.apply {
        write((BtChannelCodec.encodeIde(msg) + "\n").toByteArray())
        flush()
    }

    private var pult: BluetoothSocket? = null
    private var pultIds = PULT_HELLO_ID

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun tap(text: String) {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val root = dialog?.window?.decorView ?: activities.last().get().window.decorView
        val view = find(root, text) ?: return say("no view shows \"$text\"")
        val list = generateSequence(view.parent) { it.parent }.filterIsInstance<AdapterView<*>>().firstOrNull()
        if (list != null) {
            val item = generateSequence<View>(view) { it.parent as? View }.first { it.parent === list }
            val position = list.getPositionForView(item)
            list.performItemClick(item, position, list.getItemIdAtPosition(position))
        } else {
            generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable }?.performClick()
                ?: return say("\"$text\" is not tappable")
        }
        say("ok")
    }

    private fun top(): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activities.last().get().window.decorView

    private fun findField(view: View, hint: String): EditText? {
        if (view is EditText && view.hint?.toString() == hint) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) findField(view.getChildAt(i), hint)?.let { return it }
        }
        return null
    }

    private fun find(view: View, text: String): View? {
        if (view.visibility != View.VISIBLE) return null
        if (view is TextView && view.text.toString().trim() == text) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        }
        return null
    }

    private fun shot(file: File) {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val root = activities.last().get().window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        dialog?.window?.decorView?.let { d ->
            canvas.save()
            canvas.translate(((root.width - d.width) / 2).toFloat(), ((root.height - d.height) / 2).toFloat())
            d.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("saved ${file.absolutePath}")
    }

}

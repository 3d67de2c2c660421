package tech.daldenex.bridge.android.vision

import android.Manifest
import android.os.Looper
import java.io.File
import java.util.Base64
import nu.pattern.OpenCV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowImageReader
import tech.daldenex.bridge.CameraFeed
import tech.daldenex.bridge.IdeClient
import tech.daldenex.bridge.ShadowJpegImage
import tech.daldenex.bridge.ShadowStreamingSession
import tech.daldenex.bridge.android.BridgeService
import tech.daldenex.bridge.core.IdeMessage
import tech.daldenex.bridge.core.PhoneMessage

// Native graphics decode the camera's JPEGs into real pixels.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowStreamingSession::class, ShadowJpegImage::class, ShadowImageReader::class])
class VisionTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: BridgeService
    private lateinit var ide: IdeClient

    @Before
    fun start() {
        OpenCV.loadLocally()
        CameraFeed.reset()
        CameraFeed.install(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        service = Robolectric.buildService(BridgeService::class.java).create().get()
        ide = IdeClient.trusted(service.lanHost.store)
    }

    @After
    fun stop() {
        ide.close()
        service.onDestroy()
        CameraFeed.reset()
    }

    /** The camera streams what it sees while the phone runs, until [check] holds. */
    private fun filming(what: String, check: () -> Boolean) {
        // A first run in a fresh sandbox waits some ten seconds for Python to load.
        repeat(3000) {
            CameraFeed.frame()
            // The app's clock follows the wall's, as on a phone.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30))
            if (check()) return
            Thread.sleep(30)
        }
        throw AssertionError(what)
    }

    /** Holds [jpeg] up to the camera for a few frames. */
    private fun show(jpeg: ByteArray?) {
        CameraFeed.show(jpeg)
        var frames = 0
        filming("frames") { ++frames > 10 }
    }

    /** The IDE's answer to [msg], while the camera films. */
    private inline fun <reified T : PhoneMessage> ask(crossinline msg: (Long) -> IdeMessage): PhoneMessage {
        val sent = ide.send { msg(it) }
        var answer: PhoneMessage? = null
        filming("an answer") {
            answer = ide.poll(1)?.takeIf { (it is T || it is PhoneMessage.Error) && it.re() == sent }
            answer != null
        }
        return answer!!
    }

    private fun PhoneMessage.re(): Long? = when (this) {
        is PhoneMessage.Sheet -> re
        is PhoneMessage.ObjSeen -> re
        is PhoneMessage.ObjAck -> re
        is PhoneMessage.ObjLibrary -> re
        is PhoneMessage.Error -> re
        else -> null
    }

    private fun picture(color: Scalar): ByteArray {
        val m = Mat(480, 640, CvType.CV_8UC3, Scalar(230.0, 230.0, 230.0))
        Imgproc.circle(m, Point(320.0, 240.0), 150, color, -1)
        return MatOfByte().also { Imgcodecs.imencode(".jpg", m, it) }.toArray()
    }

    @Test
    fun readSheetAnswersTheCardInEachCellOfTheSheetTheCameraSees() {
        val codes = listOf("daldenex:forward", "daldenex:dance", "daldenex:hello", "daldenex:spin", "daldenex:back", "daldenex:arm_up")
        show(CameraFeed.sheet(app, codes))
        val answer = ask<PhoneMessage.Sheet> { IdeMessage.ReadSheet(it, 8000) }
        assertEquals(codes, (answer as PhoneMessage.Sheet).cells)
    }

    @Test
    fun aPictureWithoutMarkersGivesNoSheet() {
        show(picture(Scalar(0.0, 0.0, 200.0)))
        assertEquals("E_NOT_FOUND", (ask<PhoneMessage.Sheet> { IdeMessage.ReadSheet(it, 1500) } as PhoneMessage.Error).code)
    }

    @Test
    fun anObjectTaughtFromAJpegIsListedSeenAndNotSeenOnceGoneOrStale() {
        val ball = picture(Scalar(0.0, 0.0, 200.0))
        val taught = ask<PhoneMessage.ObjAck> { IdeMessage.ObjEnroll(it, "мяч", 20.0, 20.0, Base64.getEncoder().encodeToString(ball)) }
        assertEquals(1L, (taught as PhoneMessage.ObjAck).samples)
        assertEquals(listOf("мяч"), (ask<PhoneMessage.ObjLibrary> { IdeMessage.ObjList(it) } as PhoneMessage.ObjLibrary).objects.map { it.label })
        show(ball)
        val seen = ask<PhoneMessage.ObjSeen> { IdeMessage.ObjProbe(it) } as PhoneMessage.ObjSeen
        assertTrue(seen.toString(), seen.camera)
        assertTrue(seen.things.toString(), seen.things.any { it.best == "мяч" && it.hit })
        show(MatOfByte().also { Imgcodecs.imencode(".jpg", Mat(480, 640, CvType.CV_8UC3, Scalar(230.0, 230.0, 230.0)), it) }.toArray())
        val gone = ask<PhoneMessage.ObjSeen> { IdeMessage.ObjProbe(it) } as PhoneMessage.ObjSeen
        assertFalse(gone.toString(), gone.things.any { it.best == "мяч" && it.hit })
        // With no frames coming the camera is stale: the last picture is not taken for what it sees now.
        show(ball)
        show(null)
        val stale = ask<PhoneMessage.ObjSeen> { IdeMessage.ObjProbe(it) } as PhoneMessage.ObjSeen
        assertTrue(stale.toString(), stale.things.isEmpty())
    }

    @Test
    fun anObjectInTheBottomRightCornerIsFoundThere() {
        val ball = picture(Scalar(0.0, 0.0, 200.0))
        ask<PhoneMessage.ObjAck> { IdeMessage.ObjEnroll(it, "мяч", 20.0, 20.0, Base64.getEncoder().encodeToString(ball)) }
        val frame = Mat(480, 640, CvType.CV_8UC3, Scalar(230.0, 230.0, 230.0))
        Imgproc.resize(Imgcodecs.imdecode(MatOfByte(*ball), Imgcodecs.IMREAD_COLOR), frame.submat(288, 480, 384, 640), Size(256.0, 192.0))
        show(MatOfByte().also { Imgcodecs.imencode(".jpg", frame, it) }.toArray())
        val seen = ask<PhoneMessage.ObjSeen> { IdeMessage.ObjProbe(it) } as PhoneMessage.ObjSeen
        assertTrue(seen.toString(), seen.things.any { it.best == "мяч" && it.hit && it.x + it.w / 2 > 2.0 / 3 && it.y + it.h / 2 > 2.0 / 3 })
    }

    @Test
    fun aProgramsRecordingIsKeptAndTheCameraClosesAfterTheRun() {
        show(picture(Scalar(0.0, 200.0, 0.0)))
        ide.send { IdeMessage.Run(it, "r1", "python", "robot.record_start()\nrobot.wait(1)\nrobot.record_stop()", false) }
        filming("the run ends") { ide.poll(1) is PhoneMessage.RunFinished }
        val recordings = File(app.filesDir, "recordings").listFiles().orEmpty()
        assertEquals(1, recordings.size)
        assertTrue(recordings[0].length() > 1000)
        filming("the camera closes") { !service.phoneHost.vision.isOpen() && !CameraFeed.isStreaming() }
    }
}

package tech.daldenex.bridge

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.os.Handler
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.objdetect.Objdetect
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader

/**
 * The phone's cameras, a back and a front one, and what they see: a picture a person holds up
 * ([show]). While the app streams from a camera, each [frame] delivers the picture as a JPEG to
 * the surfaces it asked for, as camera2 would.
 */
object CameraFeed {
    /** What the cameras see, as a JPEG; null is darkness (no frames). */
    @Volatile var seen: ByteArray? = null
    private val streaming = LinkedHashSet<Surface>()

    fun install(context: Context) {
        val cameras = context.getSystemService(CameraManager::class.java)!!
        val manager = shadowOf(cameras)
        listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT).filter { it.first !in cameras.cameraIdList }.forEach { (id, facing) ->
            manager.addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing) })
        }
    }

    fun show(jpeg: ByteArray?) {
        seen = jpeg
    }

    fun isStreaming(): Boolean = synchronized(streaming) { streaming.isNotEmpty() }

    /** One frame to every surface the app streams to. */
    fun frame() {
        if (seen == null) return
        synchronized(streaming) { streaming.toList() }.forEach { runCatching { it.unlockCanvasAndPost(it.lockCanvas(null)) } }
    }

    /** An A4 card sheet as the layout asset places it: four ArUco markers and each card's dots printed from the model. */
    fun sheet(app: Context, codes: List<String>): ByteArray {
        val labels = app.assets.open("cards_labels.txt").bufferedReader().readLines().filter { it.isNotBlank() }
        val model = ByteBuffer.wrap(app.assets.open("cards_model.tflite").readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        model.int
        val side = model.int
        val templates = labels.map { FloatArray(side * side) { model.float } }
        val page = Mat(594, 420, CvType.CV_8UC1, Scalar(255.0))
        val dict = Objdetect.getPredefinedDictionary(Objdetect.DICT_4X4_50)
        listOf(Triple(0, 40, 40), Triple(1, 380, 40), Triple(2, 40, 554), Triple(3, 380, 554)).forEach { (id, cx, cy) ->
            val marker = Mat()
            Objdetect.generateImageMarker(dict, id, 48, marker, 1)
            marker.copyTo(page.submat(cy - 24, cy + 24, cx - 24, cx + 24))
        }
        val cells = listOf(60 to 90, 240 to 90, 60 to 250, 240 to 250, 60 to 410, 240 to 410)
        codes.zip(cells).forEach { (code, at) ->
            val t = templates[labels.indexOf(code)]
            for (y in 0 until 120) for (x in 0 until 120) {
                if (t[(y * side / 120) * side + x * side / 120] > 0.5f) page.put(at.second + y, at.first + x, 0.0)
            }
        }
        return MatOfByte().also { Imgcodecs.imencode(".jpg", page, it) }.toArray()
    }

    fun reset() {
        seen = null
        synchronized(streaming) { streaming.clear() }
    }

    internal fun stream(targets: Collection<Surface>) = synchronized(streaming) { streaming += targets }
    internal fun stop(targets: Collection<Surface>) = synchronized(streaming) { streaming -= targets.toSet() }
}

/** A capture session whose repeating request streams the camera's view to its targets. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
class ShadowStreamingSession : ShadowCameraCaptureSessionImpl() {
    private var targets: Collection<Surface> = emptyList()

    @Implementation
    public override fun setRepeatingRequest(request: CaptureRequest, listener: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        targets = request.targets
        CameraFeed.stream(targets)
        return super.setRepeatingRequest(request, listener, handler)
    }

    @Implementation
    public override fun close() {
        CameraFeed.stop(targets)
        super.close()
    }
}

/** A frame of a JPEG stream: one plane holding what the camera saw. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowJpegImage : ShadowImageReader.ShadowSurfaceImage() {
    @Implementation
    fun getPlanes(): Array<Image.Plane> = arrayOf(object : Image.Plane() {
        private val jpeg = CameraFeed.seen ?: ByteArray(0)
        override fun getRowStride() = 0
        override fun getPixelStride() = 0
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(jpeg)
    })
}

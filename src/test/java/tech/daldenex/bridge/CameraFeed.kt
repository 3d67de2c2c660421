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

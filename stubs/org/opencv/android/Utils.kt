// Stand-in for OpenCV's Android Utils (its Android SDK is not served for this host): Bitmap to
// Mat and back, as RGBA 8-bit. See README, "Stand-ins".
package org.opencv.android

import android.graphics.Bitmap
import java.nio.ByteBuffer
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {
    /** [bmp] as an RGBA Mat (CV_8UC4) in [mat]. */
    fun bitmapToMat(bmp: Bitmap, mat: Mat) {
        val argb = bmp.copy(Bitmap.Config.ARGB_8888, false)
        val pixels = ByteBuffer.allocate(argb.byteCount)
        argb.copyPixelsToBuffer(pixels)
        mat.create(argb.height, argb.width, CvType.CV_8UC4)
        mat.put(0, 0, pixels.array())
    }

    /** An RGBA Mat (CV_8UC4) into [bmp], which has its size. */
    fun matToBitmap(mat: Mat, bmp: Bitmap) {
        val bytes = ByteArray((mat.total() * mat.channels()).toInt())
        mat.get(0, 0, bytes)
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(bytes))
    }
}

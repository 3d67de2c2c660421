// Stand-in for OpenCV's Android loader (its Android SDK is not served for this host): it loads
// the native library that the served org.openpnp:opencv jar carries. See README, "Stand-ins".
package org.opencv.android

object OpenCVLoader {
    @Volatile private var loaded = false

    /** Loads OpenCV's native library once; true when it is there. */
    @Synchronized
    fun initLocal(): Boolean {
        if (!loaded) loaded = runCatching { nu.pattern.OpenCV.loadLocally() }.isSuccess
        return loaded
    }
}

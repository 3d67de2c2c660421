package tech.daldenex.bridge.core

/**
 * Leaf decision: how the transport service should be started. [ServiceStartMode.FOREGROUND] is
 * the foreground start; [ServiceStartMode.PLAIN] is the plain-start fallback, chosen on API 31+
 * when the BLUETOOTH_CONNECT permission is not granted. Pure `(sdkInt, grant)` in, mode out, so it
 * can be tested on the JVM.
 */
object BridgeServiceStart {
    /** `Build.VERSION_CODES.S`. */
    private const val API_BLUETOOTH_CONNECT = 31

    fun modeFor(
        sdkInt: Int,
        bluetoothConnectGranted: Boolean,
    ): ServiceStartMode =
        if (sdkInt >= API_BLUETOOTH_CONNECT && !bluetoothConnectGranted) {
            ServiceStartMode.PLAIN
        } else {
            ServiceStartMode.FOREGROUND
        }
}

package tech.daldenex.bridge.core.updates

/**
 * Нужно ли на данном SDK спрашивать `POST_NOTIFICATIONS`.
 */
object NotificationPermissionPlan {
    /** SDK, с которого разрешение уведомлений запрашивается в рантайме
     *  (`Build.VERSION_CODES.TIRAMISU`). */
    const val FIRST_RUNTIME_SDK = 33

    /**
     * SDK 32 gives false, while SDK 33 and above give true.
     */
    fun shouldAsk(sdkInt: Int): Boolean = sdkInt >= FIRST_RUNTIME_SDK
}

package tech.daldenex.bridge.core.motion

import tech.daldenex.bridge.core.SerialLink

/** An acquired flash's handle: the exclusive view and the one release that ends it. */
class FlashSession(val link: SerialLink, private val onClose: () -> Unit) : AutoCloseable {
    /**
     * Repeat closes are harmless: the release clears only its own ownership.
     */
    override fun close() = onClose()
}

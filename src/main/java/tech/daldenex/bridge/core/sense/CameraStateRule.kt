package tech.daldenex.bridge.core.sense

/**
 * Показывать ли камеру: и когда она открыта, и когда ещё открывается.
 */
object CameraStateRule {
    /**
     * False only when both flags are false.
     */
    fun shows(isOpen: Boolean, isOpening: Boolean): Boolean = isOpen || isOpening
}

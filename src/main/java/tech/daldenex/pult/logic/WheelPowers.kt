package tech.daldenex.pult.logic

/**
 * Мощности левого и правого колёс робота.
 */
data class WheelPowers(val left: Int, val right: Int) {
    companion object {
        /**
         * Zero power on both wheels; as a data class, any WheelPowers(0, 0) equals it.
         */
        val STOP = WheelPowers(0, 0)
    }
}

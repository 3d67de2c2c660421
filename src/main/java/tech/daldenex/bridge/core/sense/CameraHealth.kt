package tech.daldenex.bridge.core.sense

/**
 * Состояние камеры: открыта ли она и не сломалась ли.
 *
 * Жизненный цикл:
 *   - [onBind] записывает время + сбрасывает open/broken.
 *   - [onState] — колбек состояния камеры (open / error).
 *   - [shouldRebind] — throttle между ретраями.
 */
class CameraHealth(private val retryMs: Long = 3_000L) {
    @Volatile var open: Boolean = false
        private set

    @Volatile var broken: Boolean = false
        private set

    // Long.MIN_VALUE / 2, чтобы nowMs - lastBindMs не переполнялось.
    @Volatile private var lastBindMs: Long = Long.MIN_VALUE / 2

    /**
     * lastBindMs drives the retry throttle. If bound at 10_000 with retryMs 3_000, a rebind is
     * allowed from 13_000.
     */
    fun onBind(nowMs: Long) {
        lastBindMs = nowMs
        open = false
        broken = false
    }

    /**
     * Открытый стрим без ошибки = здорова. true возвращается только при
     * переходе в [broken]; повторные ошибки его не возвращают.
     */
    fun onState(isOpen: Boolean, hasError: Boolean): Boolean {
        if (isOpen && !hasError) {
            open = true
            broken = false
            return false
        }
        // A close without an error clears open but leaves broken unchanged.
        open = false
        // Only the first error after a bind, unbind or healthy open returns true. broken stays set
        // until one of those, so later errors return false.
        if (hasError && !broken) {
            broken = true
            return true
        }
        return false
    }

    fun onUnbind() {
        open = false
        broken = false
    }

    /**
     * Перебиндиваем только сломанную камеру и только когда с последнего
     * биндинга прошло не меньше retryMs; [force] снимает ограничение по времени.
     */
    fun shouldRebind(nowMs: Long, force: Boolean = false): Boolean =
        broken && (force || nowMs - lastBindMs >= retryMs)
}

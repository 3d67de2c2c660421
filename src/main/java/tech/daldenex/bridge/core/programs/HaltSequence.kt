package tech.daldenex.bridge.core.programs

import tech.daldenex.bridge.core.BridgeLog

/**
 * Порядок стопа. Каждый шаг изолирован try/catch: падение любого НЕ обрывает
 * последующие, упавший шаг логируется.
 */
object HaltSequence {

    /**
     * Both results feed HaltResult. A throwing emergencyStop leaves power null. A throwing brake
     * makes ok false. Either way the sound step still runs.
     */
    fun run(ports: HaltPorts, log: BridgeLog): HaltResult {
        // 1. Пометить текущий ран отменённым.
        guarded(step = "mark", log = log, fallback = Unit) { ports.markCancel() }
        // 2. Заблокировать запуск программ.
        guarded(step = "block", log = log, fallback = Unit) { ports.blockProgram() }
        // 3. Аварийный стоп моторов и тормоз.
        val power = guarded(step = "motors", log = log, fallback = null) { ports.emergencyStop() }
        val ok = guarded(step = "brake", log = log, fallback = false) { ports.brake() }
        // 4. Звуки — дойдём сюда, даже если выше упало.
        guarded(step = "sound", log = log, fallback = Unit) { ports.cutSound() }
        return HaltResult(ok, power)
    }

    /** Лёгкая остановка брошенного рана: моторы СТОП + звуки,
     *  БЕЗ markCancel/block. Изоляция шагов та же — упавший не валит последующее. */
    fun abandon(ports: AbandonPorts, log: BridgeLog) {
        // The sound step runs even if stopping motors threw.
        guarded(step = "abandon-motors", log = log, fallback = Unit) { ports.stopProgramMotors() }
        guarded(step = "abandon-sound", log = log, fallback = Unit) { ports.cutSound() }
    }

    /** Шаг изолирован: исключение логируется, возвращается [fallback]. */
    fun <T> guarded(
        step: String,
        log: BridgeLog,
        fallback: T,
        body: () -> T,
    ): T = try {
        body()
    } catch (e: Exception) {
        // Only Exception is caught. An Error such as OutOfMemoryError escapes and skips every
        // later step.
        log.error("HaltSequence: step $step failed", e)
        fallback
    }
}

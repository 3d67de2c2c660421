package tech.daldenex.bridge.core.programs

/**
 * Когда подхватывать pendingStart: только пока экран на месте и сервис
 * доступен; иначе повторяем, но не больше [MAX_ATTEMPTS] попыток.
 */
object ProgramAutorunGate {

    /** Предел попыток ожидания сервиса. */
    const val MAX_ATTEMPTS = 10

    sealed class Decision {
        /** Сервис готов, экран на месте — запускаем pendingStart. */
        object Start : Decision()
        /** Сервис ещё недоступен — повторить позже. */
        object Retry : Decision()
        /** Экран ушёл или попытки кончились — бросаем. */
        object GiveUp : Decision()
    }

    fun decide(
        serviceAvailable: Boolean,
        isResumed: Boolean,
        attempt: Int,
    ): Decision = when {
        // Ушли из приложения пока ждали — запуск прервать.
        !isResumed -> Decision.GiveUp
        // Readiness is checked before the attempt limit, so a service that appears on the last
        // allowed attempt still starts.
        serviceAvailable -> Decision.Start
        // An attempt equal to MAX_ATTEMPTS already gives up, with no further retry.
        attempt >= MAX_ATTEMPTS -> Decision.GiveUp
        else -> Decision.Retry
    }
}

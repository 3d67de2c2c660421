package tech.daldenex.bridge.core.programs

/**
 * Итог попытки занять слот прошивки.
 *
 * [Reserved] = слот занят нами.
 * [Busy] = слот недоступен: [reason] коротко говорит почему.
 * [AlreadyFlashing] = прошивка уже идёт.
 */
sealed interface FlashReservation {
    /**
     * AlreadyFlashing, unlike Busy, carries no reason text.
     */
    data object Reserved : FlashReservation
    data object AlreadyFlashing : FlashReservation
    data class Busy(val reason: String) : FlashReservation
}

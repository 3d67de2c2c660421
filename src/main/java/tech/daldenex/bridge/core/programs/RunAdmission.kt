package tech.daldenex.bridge.core.programs

/**
 * Исход попытки стартовать run.
 */
sealed interface RunAdmission {
    /** run брошен; [runId] — его идентификатор. */
    data class Abandoned(val runId: String) : RunAdmission

    /** run разрешён; [seq] — его порядковый номер. */
    data class Admitted(val seq: Long) : RunAdmission

    /** занято. */
    data object Busy : RunAdmission

    /** идёт прошивка. */
    data object Flashing : RunAdmission

    /** ожидается установка. */
    data object InstallPending : RunAdmission
}

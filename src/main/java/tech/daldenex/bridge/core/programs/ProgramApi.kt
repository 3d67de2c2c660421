package tech.daldenex.bridge.core.programs

/**
 * Версия API программ студента.
 */
object ProgramApi {
    /** Текущая версия API программ. */
    const val CURRENT = 1
}

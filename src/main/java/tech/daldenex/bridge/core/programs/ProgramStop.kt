package tech.daldenex.bridge.core.programs

/**
 * Единый стоп программы:
 *   1. пометить ТЕКУЩИЙ run отменённым (scope.cancel);
 *   2. если отмена прошла — заглушить звуки.
 * Моторы эта точка НЕ трогает.
 */
class ProgramStop(
    private val scope: RunScope,
    private val cutSound: () -> Unit,
) {
    fun cancel(runGeneration: Long) {
        // Sound is cut only when scope.cancel reports true for this generation. Otherwise whatever
        // is playing keeps playing.
        val cancelled = scope.cancel(runGeneration)
        if (cancelled) {
            // Звук глушим только если этот run действительно отменён.
            cutSound()
        }
    }
}

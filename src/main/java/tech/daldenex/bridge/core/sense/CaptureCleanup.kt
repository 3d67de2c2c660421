package tech.daldenex.bridge.core.sense

/**
 * Каждый шаг очистки захвата выполняется отдельно: исключение в одном
 * шаге не останавливает остальные, а передаётся в onFailure.
 */
object CaptureCleanup {
    class Step(val name: String, val action: () -> Unit)

    fun runIsolated(steps: List<Step>, onFailure: (String, Throwable) -> Unit) {
        /**
         * Steps run in list order.
         */
        for (step in steps) {
            try {
                step.action()
            } catch (e: Exception) {
                onFailure(step.name, e)
            }
        }
    }
}

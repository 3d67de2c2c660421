package tech.daldenex.bridge.core.sense

/**
 * Гейт поколений для биндинга камеры: [cancelAll] увеличивает generation,
 * и колбеки, начатые со старым токеном из [begin], перестают быть актуальными.
 */
class CameraStartGate {
    private var generation = 0L

    @Synchronized
    fun begin(): Long = generation

    @Synchronized
    fun cancelAll() {
        // This invalidates every token handed out so far. A token from a later begin stays current
        // until the next cancelAll.
        generation++
    }

    @Synchronized
    fun isCurrent(token: Long): Boolean = token == generation

    /**
     * Что делать с готовым биндингом для [token]:
     * - [OnBindReady.BIND] — токен актуален;
     * - [OnBindReady.DROP_THEN_REBIND] — токен устарел, но камера всё ещё нужна;
     * - [OnBindReady.DROP] — токен устарел.
     */
    fun onBindReady(token: Long, demoWantsCamera: Boolean): OnBindReady = when {
        // A current token binds whatever demoWantsCamera says.
        isCurrent(token) -> OnBindReady.BIND
        demoWantsCamera -> OnBindReady.DROP_THEN_REBIND
        else -> OnBindReady.DROP
    }

    /** Разрешён ли ретрай для [token]. */
    fun retryAllowed(token: Long): Boolean = isCurrent(token)

    enum class OnBindReady { BIND, DROP, DROP_THEN_REBIND }
}

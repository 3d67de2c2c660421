package tech.daldenex.bridge.core.updates

/**
 * Когда предлагать и показывать кнопку установки.
 *
 * При заблокированном прогоне кнопка, которая была бы предложена, не показывается, а вместо неё
 * отдаётся текст отказа ([blockedLine]).
 */
internal object InstallButtonRule {

    /**
     * Нужна ли здесь кнопка установки, если бы делу не мешал прогон: обновление доступно или
     * установка сорвалась, но [pendingSet] — что-то уже лежит в pending.
     */
    fun offered(kind: UpdateStateKind, pendingSet: Boolean): Boolean =
        kind == UpdateStateKind.AVAILABLE || (kind == UpdateStateKind.FAILED && pendingSet)

    /** Видна ли кнопка: она предложена и прогон её не блокирует. */
    fun visible(kind: UpdateStateKind, pendingSet: Boolean, run: RunContext): Boolean =
        offered(kind, pendingSet) && !run.blocked

    /** Причина отказа от [RunContext], если кнопка предложена; иначе null. */
    fun blockedLine(kind: UpdateStateKind, pendingSet: Boolean, run: RunContext): String? =
        if (offered(kind, pendingSet)) run.refusal() else null
}

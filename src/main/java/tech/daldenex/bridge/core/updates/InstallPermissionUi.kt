package tech.daldenex.bridge.core.updates

/**
 * Как экран показывает запрос разрешения на установку.
 */
internal object InstallPermissionUi {

    /**
     * A blocking run never hides this button. It only stops the retry on resume.
     */
    fun showAllowButton(kind: UpdateStateKind): Boolean =
        kind == UpdateStateKind.NEEDS_INSTALL_PERMISSION

    /**
     * Повторять ли применение при возврате в приложение: только если разрешение ещё нужно
     * и прогон не блокирует.
     */
    fun retryOnResume(kind: UpdateStateKind, run: RunContext): Boolean =
        showAllowButton(kind) && !run.blocked
}

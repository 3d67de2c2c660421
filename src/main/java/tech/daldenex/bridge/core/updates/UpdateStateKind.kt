package tech.daldenex.bridge.core.updates

/** Состояние авто-обновления. */
enum class UpdateStateKind { IDLE, CHECKING, UP_TO_DATE, AVAILABLE, DOWNLOADING, AWAITING_CONFIRMATION, NEEDS_INSTALL_PERMISSION, FAILED, UNAVAILABLE }

package tech.daldenex.bridge.core.updates

/** Действие над идентификатором вердикта. */
enum class VerdictIdAction { CLEAR, DROP, KEEP }

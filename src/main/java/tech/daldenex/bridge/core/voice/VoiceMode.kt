package tech.daldenex.bridge.core.voice

/**
 * Режим голосового управления: выключен или демо.
 */
enum class VoiceMode { OFF, DEMO }

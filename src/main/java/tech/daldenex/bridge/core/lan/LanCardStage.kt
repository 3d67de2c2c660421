package tech.daldenex.bridge.core.lan

/** Display stage of the phone's pairing card. */
enum class LanCardStage { AWAITING_TAP, CODE_SHOWN }

package tech.daldenex.bridge.core

/** The phases of the link's connection state machine. */
enum class LinkPhase { Disconnected, Connecting, Connected, Backoff }

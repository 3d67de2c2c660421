package tech.daldenex.bridge.core

/**
 * How the service wants to be started: `startForegroundService` or `startService`.
 */
enum class ServiceStartMode {
    /** `startForegroundService` (a foreground service launch). */
    FOREGROUND,
    /** A normal, non-foreground `startService`. */
    PLAIN,
}

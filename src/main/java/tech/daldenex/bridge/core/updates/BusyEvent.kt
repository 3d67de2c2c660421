/*
 * Declares three busy events as plain constants, with no data or behaviour attached.
 */
package tech.daldenex.bridge.core.updates

/** События занятости. */
enum class BusyEvent {
    RUN_ADMITTED,

    SESSION_OPENED,

    MOTION_STARTED,
}

package tech.daldenex.bridge.core

/** Payload-free classification of one incoming wire frame. */
enum class FrameKind {
    /**
     * Adding a kind breaks every exhaustive `when` over this enum.
     */
    Telemetry,

    Ok,

    Done,

    Err,

    Event,

    Boot,

    XAck,

    Pong,

    Query,

    /** Everything else. */
    Other,
}

package tech.daldenex.bridge.core

/** The admission outcome for one connecting LAN peer. */
internal enum class LanVerdict {
  /**
   * Exactly one of these is the outcome for each connecting peer.
   */
  ADMITTED,

  BUSY,

  REMOVED,

  GONE,
}

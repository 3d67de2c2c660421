package tech.daldenex.bridge.core

/** Runs a read of the log inside whatever the guard holds. */
interface LogReadGuard {
  fun <T> hold(block: () -> T): T

  /** Holds nothing; just runs the block. */
  object None : LogReadGuard {
    /**
     * Takes no lock and keeps no state; the block's result and exceptions pass straight through.
     */
    override fun <T> hold(block: () -> T): T = block()
  }
}

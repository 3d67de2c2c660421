package tech.daldenex.bridge.core

/**
 * A multi-subscriber registry of link-change callbacks: any number of callbacks,
 * each removed by closing its subscription.
 *
 * Subscription changes happen under [lock]; dispatch iterates a copy taken under it,
 * so subscribing or closing during dispatch never throws `ConcurrentModificationException`.
 */
internal class LinkChangeListeners(
  private val owner: String,
  private val log: BridgeLog = NoOpBridgeLog,
) {

  private val lock = Any()
  private val subscriptions = ArrayList<Subscription>()

  /** Subscribes [callback] and returns the handle that ends it. */
  fun add(callback: (Boolean) -> Unit): AutoCloseable {
    val subscription = Subscription(callback)
    synchronized(lock) { subscriptions.add(subscription) }
    return subscription
  }

  val size: Int
    get() = synchronized(lock) { subscriptions.size }

  /**
   * Delivers [up] to every listener. Each is isolated: a callback that throws
   * is logged and does not keep the rest from running.
   */
  fun dispatch(up: Boolean) {
    // Callbacks run outside the lock, so one may add or close subscriptions without deadlock; a
    // subscription closed mid-dispatch may still get this value.
    val snapshot = synchronized(lock) { subscriptions.toList() }
    for (subscription in snapshot) {
      try {
        subscription.callback(up)
      } catch (failure: Exception) {
        log.error("$owner: link-change listener failed (up=$up)", failure)
      }
    }
  }

  private inner class Subscription(val callback: (Boolean) -> Unit) : AutoCloseable {
    /** Removes this subscription from the registry. */
    override fun close() {
      // Removal is by identity, so closing twice does nothing, and only this handle goes even if
      // the same callback was added twice.
      synchronized(lock) { subscriptions.remove(this) }
    }
  }
}

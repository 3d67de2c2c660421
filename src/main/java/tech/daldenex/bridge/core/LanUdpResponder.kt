package tech.daldenex.bridge.core

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

/**
 * The advertiser's UDP leg: the datagram socket, the thread it runs on, and the loop
 * that answers discovery probes on it.
 *
 * Self-quieting rather than error-reporting: it binds, serves and re-binds behind backoff,
 * and a failed reply is only a debug line. Only the *first* failure of a streak is logged
 * as an error; the streak resets on every successful reply.
 *
 * Threading: [start]/[stop] may be called from any thread. Mutable state is changed under
 * [lock], and every run is *generation*-guarded so a loop superseded by [stop] never
 * revives itself after a later [start].
 *
 * @param socketFactory opens and binds the discovery socket for the given port.
 * @param threadName the name given to the loop thread.
 */
internal class LanUdpResponder(
  private val port: Int,
  private val reply: () -> String,
  private val log: BridgeLog = NoOpBridgeLog,
  private val socketFactory: (Int) -> DatagramSocket = ::bindDiscoverySocket,
  private val sleeper: Sleeper = ThreadSleeper,
  private val threadName: String = DEFAULT_THREAD_NAME,
) {

  private val lock = Any()

  /** Bumped on every start and stop so a superseded loop sees it is no longer wanted. */
  @Volatile private var generation = 0

  /** The live socket, when one is bound. Written only under [lock]. */
  @Volatile private var socket: DatagramSocket? = null

  /** The loop thread, when one is running. Touched only under [lock]. */
  private var thread: Thread? = null

  /** True while a UDP socket is bound and answering. */
  val isResponding: Boolean
    get() = socket != null

  /** Starts the loop thread. Does nothing if one is already running. */
  fun start() {
    synchronized(lock) {
      if (thread != null) return
      // Each loop keeps the number it started with; any later start or stop changes generation, so
      // that loop then sees itself as superseded.
      val mine = ++generation
      val loop = Thread({ Loop(mine).run() }, threadName).apply { isDaemon = true }
      loop.start()
      thread = loop
    }
  }

  /**
   * Stops the loop. Closing the socket unblocks a pending `receive()`, the interrupt wakes
   * a backoff wait, and the caller waits at most [STOP_JOIN_MS] for the thread to end.
   */
  fun stop() {
    val closing: DatagramSocket?
    val loop: Thread?
    synchronized(lock) {
      // Bumped before clearing state, so a pass partway through bind or serve finds itself
      // superseded at its next check.
      generation++
      closing = socket
      socket = null
      loop = thread
      thread = null
    }
    // Close and join run after the lock is released, because the loop's own cleanup takes the lock
    // and would otherwise stall the join.
    closing?.close()
    // Wakes a loop sleeping between binds, when there is no socket to close.
    loop?.interrupt()

    // A stop called on the loop thread itself, for example from the reply callback, would
    // otherwise wait the full timeout for its own end.
    if (loop != null && Thread.currentThread() !== loop) {
      loop.join(STOP_JOIN_MS)
    }
  }

  /** The bind/serve/back-off loop. Each pass binds a fresh socket on the same thread. */
  private inner class Loop(private val mine: Int) {

    private val backoff = LanBackoff()

    /** Whether the current failure streak has already been reported. Confined to the loop thread. */
    private var failureLogged = false

    /** Runs passes until a stop supersedes this one. */
    fun run() {
      while (isCurrent(mine)) {
        val udp = bind()
        if (udp != null) serve(udp)
        // A superseded pass must not sleep or rebind.
        if (!isCurrent(mine)) return
        pause()
      }
    }

    /** Binds a socket and publishes it, or returns null if binding failed or this pass is superseded. */
    private fun bind(): DatagramSocket? {
      val udp = try {
        socketFactory(port)
      } catch (failure: IOException) {
        logFailure("cannot listen on UDP $port", failure)
        return null
      } catch (failure: RuntimeException) {
        logFailure("cannot listen on UDP $port", failure)
        return null
      }

      // The check and the publish share one lock section, so a stop cannot slip between them and
      // miss a socket it should close.
      val current = synchronized(lock) {
        isCurrent(mine).also { if (it) socket = udp }
      }
      if (!current) {
        // Lost the race to a stop: the socket never became visible, so nothing else owns it.
        udp.close()
        return null
      }
      return udp
    }

    /** Serves probes until the socket fails or closes, then releases it. */
    private fun serve(udp: DatagramSocket) {
      val buffer = ByteArray(BUFFER_BYTES)
      try {
        while (isCurrent(mine)) {
          // Rebuilt each time because a receive shrinks the packet's length to the datagram just
          // read; the 512-byte buffer itself is reused, and longer datagrams are truncated.
          val probe = DatagramPacket(buffer, BUFFER_BYTES)
          if (!receive(udp, probe)) return

          val text = String(probe.data, probe.offset, probe.length, Charsets.UTF_8)
          if (!LanDiscoveryProtocol.isProbe(text)) continue

          // Only a reply that was sent resets the backoff and the failure streak; ignored
          // non-probe datagrams reset neither.
          if (answer(udp, probe)) {
            backoff.reset()
            failureLogged = false
          }
        }
      } finally {
        synchronized(lock) {
          // Cleared only if still ours: a stop may have cleared it already, or a newer pass may
          // have published its own.
          if (socket === udp) socket = null
        }
        udp.close()
      }
    }

    /** Receives one packet; returns false when the socket failed. */
    private fun receive(udp: DatagramSocket, probe: DatagramPacket): Boolean =
      try {
        udp.receive(probe)
        true
      } catch (failure: IOException) {
        // A socket closed by stop() lands here too; only a still-wanted pass reports it.
        if (isCurrent(mine)) logFailure("UDP receive failed", failure)
        false
      } catch (failure: RuntimeException) {
        if (isCurrent(mine)) logFailure("UDP receive failed", failure)
        false
      }

    /** Sends one reply, logging a failed attempt. */
    private fun answer(udp: DatagramSocket, probe: DatagramPacket): Boolean {
      return try {
        val body = reply().toByteArray(Charsets.UTF_8)
        val out = DatagramPacket(body, body.size, probe.address, probe.port)
        udp.send(out)
        true
      } catch (failure: IOException) {
        log.debug("LanAdvertiser: reply to ${probe.address.hostAddress} failed: ${failure.message}")
        false
      } catch (failure: RuntimeException) {
        log.debug("LanAdvertiser: reply to ${probe.address.hostAddress} threw: ${failure.message}")
        false
      }
    }

    /** Waits out the next backoff delay. */
    private fun pause() {
      try {
        // The delay grows with each pass that ends without a successful reply.
        sleeper.sleep(backoff.nextDelayMs())
      } catch (failure: InterruptedException) {
        // stop() interrupted the wait; the check at the top of run() ends the loop.
        log.debug("LanAdvertiser: backoff wait interrupted: ${failure.message}")
      }
    }

    /** Reports the streak's first failure, once. */
    private fun logFailure(what: String, failure: Exception) {
      if (failureLogged) return
      failureLogged = true
      log.error("LanAdvertiser: $what", failure)
    }
  }

  /**
   * generation is volatile, so the loop reads the latest value without taking the lock.
   */
  private fun isCurrent(mine: Int) = generation == mine

  companion object {
    /** The thread name used when none is given. */
    const val DEFAULT_THREAD_NAME = "LanAdvertiser-udp"

    private const val BUFFER_BYTES = 512

    private const val STOP_JOIN_MS = 1_000L
  }
}

/**
 * Opens the discovery port: binds it and returns the socket. A failed bind closes the
 * socket so a retrying loop does not leak descriptors.
 */
internal fun bindDiscoverySocket(port: Int): DatagramSocket = bindDiscoverySocket(port) { DatagramSocket(null) }

/** Binds the socket produced by [open] to [port], closing it if any step fails. */
internal fun bindDiscoverySocket(port: Int, open: () -> DatagramSocket): DatagramSocket {
  val udp = open()
  try {
    // Options are set before bind so they apply to the bound socket.
    udp.reuseAddress = true
    udp.broadcast = true
    udp.bind(InetSocketAddress(port))
    return udp
  } catch (failure: Throwable) {
    udp.close()
    throw failure
  }
}

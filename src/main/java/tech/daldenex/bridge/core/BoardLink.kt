package tech.daldenex.bridge.core

import tech.daldenex.bridge.core.motion.FlashSession
import tech.daldenex.bridge.core.motion.LinkCallbackGate
import tech.daldenex.bridge.core.motion.MotionBridge
import tech.daldenex.bridge.core.motion.MotionTransport
import tech.daldenex.bridge.core.motion.OdoEpochSerialLink
import tech.daldenex.bridge.core.motion.OdoEpochState

/**
 * Everything bound to one board link: the serial transport, its frame fanout, and a
 * [MotionBridge] that only drives THAT link. [attach] wires the pieces together; [teardown]
 * stops motion, closes the link and ends the link-lost watchdog.
 *
 * [odometry] is non-null for links built by [attach]; boards without an odometry link keep it
 * null. It gives [teardown] the link-lost watchdog to sever and [beginFlash] its flash gate.
 */
class BoardLink(
    val link: SerialLink,
    val fanout: SerialFanout,
    val motion: MotionBridge,
    val odometry: OdoEpochSerialLink? = null,
) {
    /**
     * Stops motion, closes the link and ends the odometry epoch of the instance this
     * [BoardLink] was built with. Failures of the stop and the close are logged, not thrown.
     */
    fun teardown(log: BridgeLog) {
        // Stop goes first: the bridge built by [attach] writes through this same link, so after
        // close a stop could not reach the board.
        try {
            motion.emergencyStop()
        } catch (e: Exception) {
            log.error("BoardLink: emergencyStop of ${link.name} failed during the teardown", e)
        }
        // Runs even when the stop threw, because that failure is caught above.
        try {
            link.close()
        } catch (e: Exception) {
            log.error("BoardLink: close of ${link.name} failed during the teardown", e)
        }
        // Reached even when the stop or the close failed; on a board without odometry nothing is
        // severed.
        odometry?.onLinkLost()
    }

    /**
     * Begins a flash session on the odometry instance owned by this link. Returns null when the
     * board has no odometry link or that link has no flash gate.
     */
    fun beginFlash(): FlashSession? = odometry?.flashGate?.begin()

    override fun toString(): String = "BoardLink(${link.name})"

    companion object {
        /**
         * Builds the odometry link, the fanout and the motion bridge for [raw]. The motion bridge
         * writes through a tracing wrapper around a transport on the same link the fanout reads.
         *
         * The link is not opened here.
         */
        fun attach(
            raw: SerialLink,
            epochs: OdoEpochState,
            motion: MotionDeps,
            log: BridgeLog = NoOpBridgeLog,
        ): BoardLink {
            // The link-lost watchdog sits between the transport and the fanout, so it sees every
            // arriving line; its callbacks enter one gate that the motion bridge shares.
            val gate = LinkCallbackGate()
            // The raw link is wrapped, so the fanout and the transport both go through the
            // watchdog instead of reading the board directly.
            val link = OdoEpochSerialLink(raw, epochs, log, gate)
            // The fanout reads from the wrapped link, so the watchdog sees each line before any
            // subscriber does.
            val fanout = SerialFanout(link)
            val bridge = MotionBridge.create(
                motion.trace.tracing(MotionTransport(link)),
                motion.scheduler,
                motion.clock,
                motion.trace,
                gate,
            )
            // The same wrapped link is passed twice: once as the serial link and once as the
            // odometry that [teardown] severs and [beginFlash] uses.
            return BoardLink(link, fanout, bridge, link)
        }
    }
}

package tech.daldenex.bridge.android

import tech.daldenex.bridge.core.BoardInfo
import tech.daldenex.bridge.core.LinkPhase
import tech.daldenex.bridge.core.RateReport

/**
 * Value-typed snapshot the bridge activity renders.
 */
data class BridgeStatus(
    val btConnected: Boolean,
    val btRemoteAddress: String?,

    val usbDeviceDescription: String?,
    val usbPermissionGranted: Boolean?,
    /**
     * True while the system USB permission prompt is awaiting the user's answer.
     */
    val usbAwaitingSystemPrompt: Boolean = false,
    /**
     * Non-null when an attached USB device is not recognised.
     */
    val usbUnrecognised: String? = null,

    val activeLinkName: String?,
    val linkPhase: LinkPhase,
    val boardInfo: BoardInfo?,
    val boardAnswering: Boolean = false,

    val measuredTelemetryHz: Double,
    val bytesIn: Long,
    val bytesOut: Long,
    val keepaliveOverrunCount: Int,
    val worstKeepaliveGapMs: Long,
    val droppedCount: Long,

    val debugRawMode: Boolean,
    val lastRateReport: RateReport?,
    val isForegrounded: Boolean,

    /**
     * Non-null while a script is executing.
     */
    val runningRunId: String?,
    val abandonedRunId: String?,
    /**
     * True while a board replacement still has to be confirmed.
     */
    val boardReplacePending: Boolean = false,
)

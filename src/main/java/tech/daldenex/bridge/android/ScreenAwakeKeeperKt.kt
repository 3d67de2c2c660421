@file:JvmName("ScreenAwakeKeeperKt")

package tech.daldenex.bridge.android

import tech.daldenex.bridge.android.updates.AndroidUpdates
import tech.daldenex.bridge.core.power.AwakeState

/**
 * Snapshot of the service's flags that feed `AwakePolicy`; a null
 * service counts as everything idle.
 */
fun awakeStateNow(svc: BridgeService?, calibrating: Boolean): AwakeState = AwakeState(
    btConnected = svc?.status?.btConnected == true,
    runRunning = svc?.status?.runningRunId != null,
    demoVoiceOn = svc?.demoVoice?.isOn == true,
    firmwareFlashing = svc?.isFlashing == true,
    otaDownloading = svc?.updates?.state is AndroidUpdates.State.Downloading,
    markerCalibrating = calibrating,
)

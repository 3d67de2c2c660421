@file:JvmName("ScreenAwakeKeeperKt")

package tech.daldenex.bridge.android

import tech.daldenex.bridge.android.updates.AndroidUpdates
import tech.daldenex.bridge.core.power.AwakeState

/**
 * Snapshot of the service's flags that feed `AwakePolicy`; a null
 * service counts as everything idle.
 */
fun awakeStateNow(svc: BridgeService?, calibrating: Boolean): AwakeState = AwakeState(
    linkUp = svc?.status?.btConnected == true,
    runActive = svc?.status?.runningRunId != null,
    demoOn = svc?.demoVoice?.isOn() == true,
    flashing = svc?.isFlashing == true,
    updating = svc?.updates?.state is AndroidUpdates.State.Downloading,
    calibrating = calibrating,
)

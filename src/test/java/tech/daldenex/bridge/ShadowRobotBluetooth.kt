package tech.daldenex.bridge

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter

/** The phone's Bluetooth adapter, keeping the RFCOMM listener that the app opens so a pult can connect to it. */
@Implements(BluetoothAdapter::class)
class ShadowRobotBluetooth : ShadowBluetoothAdapter() {
    @Implementation
    public override fun listenUsingRfcommWithServiceRecord(name: String, uuid: UUID): BluetoothServerSocket =
        super.listenUsingRfcommWithServiceRecord(name, uuid).also { listening = it }

    companion object {
        @Volatile var listening: BluetoothServerSocket? = null
    }
}

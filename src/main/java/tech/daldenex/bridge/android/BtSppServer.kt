package tech.daldenex.bridge.android

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import tech.daldenex.bridge.core.BridgeLog
import tech.daldenex.bridge.core.HelloInfo
import tech.daldenex.bridge.core.IdeMessage
import tech.daldenex.bridge.core.NoOpBridgeLog
import tech.daldenex.bridge.core.PhoneMessage
import tech.daldenex.bridge.core.PultAuth
import tech.daldenex.bridge.core.RfcommClientSocket
import tech.daldenex.bridge.core.RfcommListenerFactory
import tech.daldenex.bridge.core.RfcommServerSocket
import tech.daldenex.bridge.core.SppServer
import tech.daldenex.bridge.core.lan.LanAdmission

/**
 * Thin Android adapter over the shared [SppServer]. The frame protocol and the read/write
 * loop live in the shared core; this class only provides the Android primitives a socket
 * connection needs:
 *
 *   - a BluetoothAdapter
 *   - RFCOMM listen/accept via android.bluetooth
 *
 * When [adapter] is null there is no RFCOMM listener factory, so nothing listens over
 * Bluetooth.
 */
class BtSppServer(
    adapter: BluetoothAdapter?,
    log: BridgeLog = NoOpBridgeLog,
    provideHello: () -> HelloInfo,
    onFrameFromIde: (IdeMessage) -> Unit,
    onClientConnected: () -> Unit = {},
    onClientDisconnected: () -> Unit = {},
    // Pult authentication, delegated to the shared core.
    pultAuth: PultAuth? = null,
) {
    // Built once here. With a null adapter the core gets no listener factory, so start() brings up
    // no Bluetooth listener.
    private val core: SppServer = SppServer(
        rfcomm = adapter?.let { AdapterListenerFactory(it) },
        log = log,
        provideHello = provideHello,
        onFrameFromIde = onFrameFromIde,
        onClientConnected = onClientConnected,
        onClientDisconnected = onClientDisconnected,
        pultAuth = pultAuth,
    )

    /** The LAN admission gate; delegates to the shared core. */
    var lanAdmission: LanAdmission?
        get() = core.lanAdmission
        set(value) { core.lanAdmission = value }

    /** Does the current session belong to a Pult laptop? */
    fun activeClientIsPult(): Boolean = core.activeClientIsPult()

    /** Whether the sender of the current inbound frame is a Pult, or null. */
    fun frameSenderIsPult(): Boolean? = core.frameSenderIsPult()

    /** Owner token for the session that produced the current frame (see [SppServer.frameSenderToken]). */
    fun frameSenderToken(): Any? = core.frameSenderToken()

    /** Did the active session arrive over LAN? */
    fun activeClientIsLan(): Boolean = core.activeClientIsLan()

    /** Close the active session only if it belongs to [pultId]. */
    fun closeIfActivePult(pultId: String): Boolean = core.closeIfActivePult(pultId)

    // -- Wire counters ----

    /** Bytes read from the IDE. */
    val bytesIn: Long get() = core.getBytesIn()
    /** Bytes written to the IDE. */
    val bytesOut: Long get() = core.getBytesOut()
    /** Messages decoded from the IDE. */
    val messagesIn: Long get() = core.getMessagesIn()
    /** Messages written to the IDE. */
    val messagesOut: Long get() = core.getMessagesOut()
    // Drop counters, read live from the core on each access and never cached here.
    val droppedCount: Long get() = core.getDroppedCount()
    val droppedOutCount: Long get() = core.getDroppedOutCount()

    // State queries pass straight to the core, so their meaning and thread rules are the core's.
    fun isConnected(): Boolean = core.isConnected()
    fun isBusyForDiscovery(): Boolean = core.isBusyForDiscovery()
    fun isListening(): Boolean = core.isListening
    fun isLanListening(): Boolean = core.isLanListening()
    /** The IDE's remote address while connected, else null. */
    fun remoteAddress(): String? = core.remoteAddress()

    // Lifecycle is owned by the core; this class adds no state of its own around start and stop.
    fun start() = core.start()
    fun stop() = core.stop()

    /** Send a message composed over the active session (see [SppServer.send]). */
    fun send(build: (Long) -> PhoneMessage): Boolean = core.send(build)

    /** The active session's writer identity, or null when none. */
    fun activeSessionToken(): Any? = core.activeSessionToken()

    /** Send a message over the session identified by [token] (see [SppServer.sendTo]). */
    fun sendTo(token: Any, build: (Long) -> PhoneMessage): Boolean = core.sendTo(token, build)

    /** Start the secondary LAN listener. */
    fun startLan(port: Int = LAN_PORT) = core.startLan(port)

    // Each listen() registers a new RFCOMM service record under SERVICE_NAME and SPP_UUID; a
    // client must connect with the same UUID to reach it.
    private class AdapterListenerFactory(private val adapter: BluetoothAdapter) : RfcommListenerFactory {
        override fun listen(): RfcommServerSocket =
            AndroidServerSocket(adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID))
    }

    private class AndroidServerSocket(private val socket: BluetoothServerSocket) : RfcommServerSocket {
        /**
         * BluetoothServerSocket.accept() blocks until a client connects or the socket is closed;
         * close() is how a blocked accept is ended.
         */
        override fun accept(): RfcommClientSocket = AndroidClientSocket(socket.accept())
        override fun close() = socket.close()
    }

    private class AndroidClientSocket(private val socket: BluetoothSocket) : RfcommClientSocket {
        /**
         * Streams are read from the socket on every access rather than captured once.
         */
        override val inputStream: InputStream get() = socket.inputStream
        override val outputStream: OutputStream get() = socket.outputStream
        // remoteDevice can be null; requires BLUETOOTH_CONNECT, so guard it.
        override fun remoteAddress(): String? =
            try { socket.remoteDevice?.address } catch (_: SecurityException) { null }
        /**
         * Closing the socket ends the connection for both streams handed out above.
         */
        override fun close() = socket.close()
    }

    companion object {
        // The RFCOMM service UUID.
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * The service name published in the record that listen() registers.
         */
        const val SERVICE_NAME = "DALDENEX"
        /** The LAN listener's default port. */
        const val LAN_PORT = 50507
    }
}

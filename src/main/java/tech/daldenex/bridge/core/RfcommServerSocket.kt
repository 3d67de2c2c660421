/*
 * Blocking accept of RFCOMM clients, plus close; both may throw IOException.
 */
package tech.daldenex.bridge.core

import java.io.IOException

interface RfcommServerSocket {
    @Throws(IOException::class)
    fun accept(): RfcommClientSocket

    @Throws(IOException::class)
    fun close()
}

/*
 * Creates a listening RFCOMM server socket, or throws IOException on failure.
 */
package tech.daldenex.bridge.core

import java.io.IOException

interface RfcommListenerFactory {
    @Throws(IOException::class)
    fun listen(): RfcommServerSocket
}

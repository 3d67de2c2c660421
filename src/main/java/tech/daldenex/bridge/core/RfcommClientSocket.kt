/*
 * Abstraction over a connected RFCOMM client: its byte streams, remote address and a close method
 * that can throw.
 */
package tech.daldenex.bridge.core

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

interface RfcommClientSocket {
    val inputStream: InputStream

    val outputStream: OutputStream

    fun remoteAddress(): String?

    @Throws(IOException::class)
    fun close()
}

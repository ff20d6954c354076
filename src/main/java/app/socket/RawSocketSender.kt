/*
 * Sends one request over a plain TCP socket and checks the reply. send blocks the caller while
 * communicate, on the IO dispatcher, connects, lets the caller write through a byte-counting
 * buffer, half-closes the output, reads until end of stream or timeout, logs timings and a
 * preview, and throws IOException on an error reply.
 */
package app.socket

import app.diagnostics.AppLog
import java.io.BufferedOutputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object RawSocketSender {
    class CommunicateInfo(val port: Int)
    interface Communication {
        fun writeTo(output: OutputStream)
    }

    @JvmStatic
    fun send(address: String, info: CommunicateInfo, timeout: Int, communication: Communication) {
        return runBlocking {
            communicate(address, info, timeout) { output ->
                communication.writeTo(output)
            }
        }
    }

    suspend fun communicate(address: String, info: CommunicateInfo, timeout: Int, block: suspend (output: OutputStream) -> Unit) {
        withContext(Dispatchers.IO) {
            Socket().use { socket ->
                val connectStartTime = System.currentTimeMillis()
                // The same millisecond timeout bounds the connect and each read; zero waits
                // indefinitely.
                socket.soTimeout = timeout
                socket.connect(InetSocketAddress(address, info.port), timeout)

                AppLog.i("Raw", "$address:${info.port} connected in ${System.currentTimeMillis() - connectStartTime} ms")

                val sentBytes = Ref.LongRef()
                // Counting sits beneath the buffer, so sentBytes tallies bytes actually handed to
                // the socket.
                val output = BufferedOutputStream(CountingOutputStream(sentBytes, socket.getOutputStream()))
                block(output)
                // Flushing must precede shutdownOutput so buffered bytes go out; the half-close
                // marks the end of the request while input stays open for the reply.
                output.flush()
                socket.shutdownOutput()

                val readStartTime = System.currentTimeMillis()
                var timeoutOccurred = false
                val buffer = ByteArray(4096)
                val sb = StringBuilder()
                try {
                    var len = socket.inputStream.read(buffer)
                    while (len >= 0) {
                        sb.append(String(buffer, 0, len))
                        len = socket.inputStream.read(buffer)
                    }
                } catch (x: SocketTimeoutException) {
                    // A read timeout ends reading without failing; whatever arrived is still
                    // checked below.
                    timeoutOccurred = true
                }
                val readEndTime = System.currentTimeMillis()
                var reply = sb.toString()
                val xxx = reply.take(80).map {
                    if (it < ' ' || it >= '\u007F') '.' else it
                }.joinToString("")
                AppLog.i("Raw", "$address:${info.port} ${sentBytes.element} bytes sent in ${readStartTime - connectStartTime} ms, response ${reply.length} chars in ${readEndTime - readStartTime} ms${if (timeoutOccurred) " (timed out)" else ""}${if (reply.isEmpty()) "" else ": \"$xxx\""}")
                // A reply that does not start with a zero byte is an error unless it is an acknowledgement
                if (reply.isNotEmpty() && reply.toByteArray()[0] != 0.toByte()) {
                    // Replies containing either marker are accepted despite a non-zero first byte.
                    if (!reply.contains("0002, OK") && !reply.contains("crc_check_code")) {
                        if (reply.length == 1) {
                            // A lone byte is reported by value, so byte 5 gives "Error: Result
                            // code 5".
                            reply = "Result code ${reply.toByteArray()[0]}"
                        }
                        throw IOException("Error: $reply")
                    }
                }
            }
        }
    }

    /**
     * Overriding the array write lets a whole chunk be counted in one step, instead of going
     * through the single-byte write for each byte.
     */
    private class CountingOutputStream(val counter: Ref.LongRef, stream: OutputStream) : FilterOutputStream(stream) {
        override fun write(b: Int) {
            out.write(b)
            counter.element += 1
        }
        override fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, len)
            counter.element += len
        }
    }
}

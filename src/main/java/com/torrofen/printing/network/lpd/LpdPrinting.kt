package com.torrofen.printing.network.lpd

import app.diagnostics.AppLog
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Minimal LPD client — sends a job to a printer queue over TCP.
 */
object LpdPrinting {

    // Walked in order by [findQueue] until the printer accepts one.
    private val QUEUE_NAMES = listOf("LPRServer", "lp", "raw", "PASSTHRU", "usbprinter")

    class CommunicateInfo(val port: Int, val path: String)

    /**
     * Writes the document bytes.
     */
    interface Communication {
        fun write(out: OutputStream)
    }

    /**
     * The printer refused the queue at the "receive job" step.
     */
    class QueueRefusedException(
        private val queue: String,
        private val code: Int
    ) : IOException("LPD queue refused: \"$queue\" (code $code)")

    /** Sends one job to [communicateInfo]'s queue. Blocking; call off the UI thread. */
    @JvmStatic
    fun send(address: String, communicateInfo: CommunicateInfo, timeout: Int, communication: Communication) {
        runBlocking {
            spool(address, communicateInfo, timeout) { out -> communication.write(out) }
        }
    }

    /**
     * Spools the document to a temp file first so its size is known before the
     * data file is sent.
     */
    suspend fun spool(
        address: String,
        info: CommunicateInfo,
        timeout: Int,
        writeData: suspend (OutputStream) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            val spoolFile = File.createTempFile("lpd", ".spool")
            try {
                spoolFile.outputStream().buffered().use { out ->
                    writeData(out)
                    out.flush()
                }
                Socket().use { socket ->
                    socket.soTimeout = timeout
                    // The same timeout bounds both the connect and each read, in milliseconds.
                    socket.connect(InetSocketAddress(address, info.port), timeout)
                    val os = socket.getOutputStream()
                    val ins = socket.getInputStream()
                    val queue = info.path

                    // Receive printer job
                    os.write(0x02)
                    os.write(queue.toByteArray())
                    os.write(0x0A)
                    os.flush()
                    checkResponse(ins, "receive job", queue)

                    // Control file content
                    val user = "ANDROID"
                    val host = "ANDROID"
                    val title = "FROMANDROID"
                    val lfA = "l" + "dfA" + "001" + host + "\n"
                    val c0 = "H" + host + "\n"
                    val c1 = "P" + user + "\n"
                    val c2 = "J" + title + "\n"
                    val c3 = lfA
                    // This line makes the printer delete the data file after printing it.
                    val c4 = "U" + "dfA" + "001" + host + "\n"
                    val c5 = "N" + title + "\n"
                    val cf = c0 + c1 + c2 + c3 + c4 + c5

                    // Receive control file
                    os.write(0x02)
                    os.write((cf.length.toString() + " cfA001" + host + "\n").toByteArray())
                    os.flush()
                    checkResponse(ins, "control file", queue)
                    os.write(cf.toByteArray())
                    // A trailing zero byte ends the control file, and the printer acknowledges it
                    // only after that byte.
                    os.write(0)
                    os.flush()
                    checkResponse(ins, "control file sent", queue)

                    // Receive data file: stream the spool with the real size
                    val size = spoolFile.length()
                    os.write(0x03)
                    os.write((size.toString() + " dfA001" + host + "\n").toByteArray())
                    os.flush()
                    checkResponse(ins, "data file", queue)
                    val dataOs = BufferedOutputStream(os)
                    spoolFile.inputStream().use { it.copyTo(dataOs) }
                    // A zero byte ends the data file, as it does the control file.
                    dataOs.write(0)
                    dataOs.flush()

                    AppLog.i("LpdPrinting", "job sent to $address:${info.port} queue \"$queue\", $size bytes")

                    // Read the printer's reply until EOF; a failing read is ignored,
                    // only reply bytes are treated as an error.
                    val buf = ByteArray(4096)
                    val sb = StringBuilder()
                    try {
                        // Shutting down output signals that the job is done, so the printer can
                        // reply and close, ending the read loop at EOF.
                        socket.shutdownOutput()
                        var r = ins.read(buf)
                        while (r >= 0) {
                            sb.append(String(buf, 0, r))
                            r = ins.read(buf)
                        }
                    } catch (_: IOException) {}
                    var result = sb.toString()
                    // Success is an empty reply, a reply whose first byte is zero, or a reply
                    // containing "0002, OK" or "crc_check_code".
                    if (result.isNotEmpty() && result.toByteArray()[0].toInt() != 0
                        && !result.contains("0002, OK") && !result.contains("crc_check_code")
                    ) {
                        // A one-byte reply is reported by its numeric value; for example, byte 1
                        // becomes "Result code 1".
                        if (result.length == 1) result = "Result code " + result.toByteArray()[0].toInt()
                        throw IOException("Error: $result")
                    }
                }
            } finally {
                spoolFile.delete()
            }
        }
    }

    // Probes the usual queue names in order and returns the first one the printer accepts.
    suspend fun findQueue(address: String, port: Int, timeout: Int): String {
        for (q in QUEUE_NAMES) {
            // Comparing with true lets a connection error (null) fall through to the next name,
            // just like a refusal.
            if (probe(address, port, q, timeout) == true) {
                AppLog.i("LpdPrinting", "$address:$port accepts queue \"$q\"")
                return q
            }
        }
        // Nobody accepted one — fall back to "lp".
        AppLog.i("LpdPrinting", "$address:$port accepted none of the usual queue names, keeping \"lp\"")
        // "lp" is returned even when the printer refused it or could not be reached.
        return "lp"
    }

    /** true = accepted, false = refused, null = connection error. */
    suspend fun probe(address: String, port: Int, queue: String, timeout: Int): Boolean? {
        return withContext(Dispatchers.IO) {
            try {
                Socket().use { socket ->
                    socket.soTimeout = timeout
                    socket.connect(InetSocketAddress(address, port), timeout)
                    val os = socket.getOutputStream()
                    os.write(0x02)
                    os.write(queue.toByteArray())
                    os.write(0x0A)
                    os.flush()
                    // If the peer closes, read() returns -1, which counts as refused rather than
                    // as a connection error.
                    val code = socket.getInputStream().read()
                    val accepted = code == 0
                    // Accepted: close the receive job with an abort command (0x01).
                    // Best effort: the peer may already have closed.
                    if (accepted) {
                        try {
                            os.write(0x01)
                            os.write(0x0A)
                            os.flush()
                        } catch (_: IOException) {
                            // Best effort.
                        }
                    }
                    accepted
                }
            } catch (_: Exception) {
                null
            }
        }
    }

    @Throws(IOException::class)
    private fun checkResponse(ins: InputStream, step: String, queue: String) {
        val resp = ins.read()
        // End of stream (-1) is also treated as an error.
        if (resp != 0) {
            // A refusal at `receive job` means the printer doesn't accept the queue.
            if (step == "receive job") {
                throw QueueRefusedException(queue, resp)
            }
            throw IOException("Error: LPD error $resp at $step")
        }
    }
}

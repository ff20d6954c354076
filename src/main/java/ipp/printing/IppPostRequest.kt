/*
 * Speaks HTTP/1.1 by hand over a caller-supplied pair of output and input streams to send one IPP
 * request and consume its reply. send writes fixed request headers, then streams the IPP body
 * through ChunkedOutputStream because the body's length is not known in advance. It then reads the
 * status line and headers with readHttpLine. If the reply is chunked it is decoded through
 * ChunkedInputStream, and IppClient.drainResponse reads the result. These steps must run in this
 * order on the same stream pair, one request per connection.
 */
package ipp.printing

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object IppPostRequest {
    suspend fun send(
        output: OutputStream,
        input: InputStream,
        buildRequest: (String) -> IppClient.IppRequest,
        block: (OutputStream) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            output.write("POST /ipp/print HTTP/1.1\r\n".toByteArray(Charsets.UTF_8))
            output.write("Host: localhost\r\n".toByteArray(Charsets.UTF_8))
            output.write("Connection: close\r\n".toByteArray(Charsets.UTF_8))
            output.write("User-Agent: sample-ipp-usb\r\n".toByteArray(Charsets.UTF_8))
            output.write("Content-Type: application/ipp\r\n".toByteArray(Charsets.UTF_8))
            output.write("Transfer-Encoding: chunked\r\n".toByteArray(Charsets.UTF_8))
            output.write("\r\n".toByteArray(Charsets.UTF_8))
            // Headers are flushed before the body so they go out ahead of the first chunk.
            output.flush()

            val chunkedOutput = ChunkedOutputStream(output)
            IppClient.writeRequestTo(
                chunkedOutput,
                buildRequest("ipp://localhost/ipp/print"),
                block,
            )
            // finish emits the zero-size last chunk that terminates the chunked body.
            chunkedOutput.finish()
            output.flush()

            val statusLine = readHttpLine(input) ?: throw IOException("Can't connect to printer")
            // Only a 200 on HTTP/1.1 is accepted. For example, "HTTP/1.1 404 Not Found" fails with
            // the message "HTTP error 404 Not Found".
            if (!statusLine.contains("HTTP/1.1 200")) {
                throw IOException("Can't connect to printer. HTTP error ${statusLine.substringAfter(" ")}")
            }

            var statusChunked = false
            // Header lines are read up to the blank line, and end of stream also ends the loop.
            // Only chunked transfer encoding is recognised; any other reply is read raw from
            // input.
            while (true) {
                val line = readHttpLine(input) ?: break
                if (line.isEmpty()) break
                if (line.contains("transfer-encoding", ignoreCase = true) &&
                    line.contains("chunked", ignoreCase = true)
                ) {
                    statusChunked = true
                }
            }

            val responseStream: InputStream = if (statusChunked) {
                ChunkedInputStream(input)
            } else {
                input
            }

            IppClient.drainResponse(responseStream)
        }
    }

    /**
     * Reads one byte at a time up to LF, so nothing past the line is taken from the stream, and
     * drops a trailing CR. Returns null only when the stream ends before any byte. ISO-8859-1 maps
     * each byte to exactly one char.
     */
    private fun readHttpLine(input: InputStream): String? {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) {
                if (bytes.size() == 0) return null
                break
            }
            if (b == '\n'.code) break
            bytes.write(b)
        }
        return String(bytes.toByteArray(), Charsets.ISO_8859_1).removeSuffix("\r")
    }

    /**
     * Buffers up to 16384 bytes and writes each batch as one HTTP chunk: hex length, CRLF, data,
     * CRLF. finish must be called once the body is complete to write the terminator. close also
     * closes the target.
     */
    private class ChunkedOutputStream(private val target: OutputStream) : OutputStream() {
        private val buffer = ByteArray(16384)
        private var count = 0
        private var closed = false

        override fun write(b: Int) {
            // A full buffer is sent at once, so count never stays at buffer.size.
            buffer[count++] = b.toByte()
            if (count == buffer.size) flushChunk()
        }

        override fun write(b: ByteArray) {
            write(b, 0, b.size)
        }

        override fun write(src: ByteArray, off: Int, len: Int) {
            // When the data doesn't fit the free space, the buffered and new bytes go out as a
            // single chunk. For example, count 16000 plus len 500 sends one chunk headed "4074"
            // (16500).
            if (len >= buffer.size - count) {
                writeChunk(src, off, len)
                return
            }
            System.arraycopy(src, off, buffer, count, len)
            count += len
        }

        fun finish() {
            // The flag stops a second terminator from being written when both finish and close are
            // called.
            if (closed) return
            flushChunk()
            writeTerminator()
            closed = true
        }

        override fun close() {
            finish()
            target.close()
        }

        private fun flushChunk() {
            if (count > 0) {
                target.write(count.toString(16).toByteArray(Charsets.UTF_8))
                target.write("\r\n".toByteArray(Charsets.UTF_8))
                target.write(buffer, 0, count)
                target.write("\r\n".toByteArray(Charsets.UTF_8))
                count = 0
            }
        }

        override fun flush() {
            // Each flush with pending bytes ends a chunk, so chunk boundaries follow the writer's
            // flush calls.
            flushChunk()
            target.flush()
        }

        // Sends the buffered bytes and the given bytes together as one chunk.
        private fun writeChunk(bytes: ByteArray, off: Int, len: Int) {
            target.write((count + len).toString(16).toByteArray(Charsets.UTF_8))
            target.write("\r\n".toByteArray(Charsets.UTF_8))
            target.write(buffer, 0, count)
            target.write(bytes, off, len)
            target.write("\r\n".toByteArray(Charsets.UTF_8))
            count = 0
        }

        private fun writeTerminator() {
            // A zero-size chunk followed by an empty trailer line ends the body.
            target.write("0".toByteArray(Charsets.UTF_8))
            target.write("\r\n".toByteArray(Charsets.UTF_8))
            target.write("\r\n".toByteArray(Charsets.UTF_8))
        }
    }

    /**
     * Decodes a chunked body and returns -1 after the zero-size chunk. Any trailer lines after
     * that chunk are left unread.
     */
    private class ChunkedInputStream(private val source: InputStream) : InputStream() {
        private var chunkSize = 0
        private var chunkRead = 0
        private var firstChunk = true
        private var endOfStream = false

        private fun readChunkSize(): Int {
            // Every chunk after the first is preceded by the CRLF that closed the previous chunk's
            // data, and that CRLF is consumed before the size line.
            if (!firstChunk && (source.read() != '\r'.code || source.read() != '\n'.code)) {
                throw IOException("CRLF expected at end of chunk")
            }

            val line = readHttpLine(source)
                ?: throw IOException("Chunked stream ended unexpectedly")
            // Chunk extensions after ';' are ignored; for example "1a;x=y" gives 26.
            return line.substringBefore(";").toIntOrNull(16)
                ?: throw IOException("Bad chunk header")
        }

        private fun readNextChunk() {
            chunkSize = readChunkSize()
            if (chunkSize < 0) throw IOException("Negative chunk size")
            firstChunk = false
            chunkRead = 0
            if (chunkSize == 0) endOfStream = true
        }

        override fun read(): Int {
            if (endOfStream) return -1
            if (chunkRead >= chunkSize) {
                readNextChunk()
                if (endOfStream) return -1
            }
            chunkRead += 1
            return source.read()
        }

        override fun read(b: ByteArray): Int = read(b, 0, b.size)

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (endOfStream) return -1
            if (chunkRead >= chunkSize) {
                readNextChunk()
                if (endOfStream) return -1
            }
            // A read never spans a chunk boundary, so callers may get fewer bytes than they asked
            // for.
            val bytesToRead = minOf(len, chunkSize - chunkRead)
            val read = source.read(b, off, bytesToRead)
            chunkRead += read
            return read
        }

        override fun close() {
            source.close()
        }
    }
}

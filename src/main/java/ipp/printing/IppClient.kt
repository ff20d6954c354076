/*
 * Encodes IPP requests, decodes their replies and routes them to a printer, either over the
 * network or over caller-supplied streams. Each entry point builds a request for one operation as
 * a lambda that receives the target printer URI. It hands that lambda to AttributesQuery,
 * PrintJobSender or IppPostRequest, which call back into writeRequestTo and then into
 * parseAttributesFrom or drainResponse. The @JvmStatic wrappers use runBlocking so Java callers
 * can reach the suspend functions synchronously. Every IppRequest constructed bumps the shared
 * requestId counter.
 */
package ipp.printing

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.runBlocking

object IppClient {
    /**
     * Incremented by each IppRequest constructor, so the first request built gets id 1. The
     * counter is process-wide and not kept per printer.
     */
    private var requestId: Int = 0

    // --- IPP protocol model ---------------------------------------------

    class PrinterTarget(
        val port: Int,
        val path: String,
    )

    /**
     * Result of probeEndpoint: the protocol, host and target that first answered. variantKey holds
     * the index triple that selected them, such as "0::1::4".
     */
    class PrinterEndpoint(
        val protocol: String,
        val address: String,
        val communicateInfo: PrinterTarget,
        val variantKey: String,
    )

    class DiscoveredPrinter(
        val name: String,
        val makeAndModel: String?,
        val host: String?,
    )

    /**
     * One decoded attribute group. groupTag is the delimiter byte that opened the group, for
     * example 0x04 for printer attributes. Each name maps to its values in arrival order, all
     * rendered as strings.
     */
    internal class IppGroup(val groupTag: Int) {
        val attributes: MutableMap<String, MutableList<String>> = linkedMapOf()
    }

    /**
     * Wire form of one attribute: type is the IPP value tag, and the name and value are stored
     * already encoded. An empty name marks an additional value of the preceding attribute, and
     * empty values are used for collection delimiters.
     */
    internal class IppAttribute {
        val type: Byte
        val nameBytes: ByteArray
        val valueBytes: ByteArray

        /**
         * Encodes intValue big-endian in four bytes; for example 600 (0x258) becomes 00 00 02 58.
         */
        constructor(type: Byte, name: String, intValue: Int) {
            this.type = type
            this.nameBytes = name.toByteArray(Charsets.US_ASCII)
            this.valueBytes = byteArrayOf(
                ((intValue shr 24) and 0xFF).toByte(),
                ((intValue shr 16) and 0xFF).toByte(),
                ((intValue shr 8) and 0xFF).toByte(),
                (intValue and 0xFF).toByte(),
            )
        }

        /**
         * String values are encoded as US-ASCII, the same as names.
         */
        constructor(type: Byte, name: String, value: String) {
            this.type = type
            this.nameBytes = name.toByteArray(Charsets.US_ASCII)
            this.valueBytes = value.toByteArray(Charsets.US_ASCII)
        }
    }

    internal class IppRequest(
        val operationId: Short,
        val operationAttributes: List<IppAttribute>,
        val jobAttributes: List<IppAttribute>,
    ) {
        /**
         * 0x0101 writes the bytes 01 01, IPP version 1.1, for every request.
         */
        val version: Short = 0x0101.toShort()
        /**
         * The id is taken at construction, so it reflects when the request object was built, not
         * when it is sent.
         */
        val requestId: Int = ++IppClient.requestId
    }

    class MediaOptions(
        val media: String,
        val width: Int,
        val height: Int,
        val sides: String?,
        val quality: Int,
        val isMonochrome: Boolean,
    )

    /**
     * Lets Java callers pass a lambda that writes the document bytes after the IPP attributes.
     */
    fun interface OutputWriter {
        fun write(output: OutputStream)
    }

    // --- Public API ------------------------------------------------------

    @JvmStatic
    fun resolveEndpoint(
        address: String,
        secondaryAddress: String?,
        communicateInfo: PrinterTarget,
        version: Int,
        cacheDir: File,
    ): PrinterEndpoint? = runBlocking {
        // Blocks the calling thread until probing finishes. Returns null when no candidate
        // answered.
        probeEndpoint(address, secondaryAddress, communicateInfo, version, cacheDir)
    }

    @JvmStatic
    fun printViaStreams(
        output: OutputStream,
        input: InputStream,
        media: MediaOptions?,
        block: OutputWriter,
    ) {
        runBlocking {
            // Sends the print job as hand-written HTTP over the given streams instead of a network
            // connection.
            printWithMedia(output, input, media, block::write)
        }
    }

    suspend fun discoverPrinters(host: String, port: Int, version: Int): List<DiscoveredPrinter>? {
        // Any failure, whether a network error or an IPP error status, makes discovery return null
        // rather than an empty list.
        val groups = try {
            // The empty-named keyword values add printer-make-and-model, printer-uri-supported and
            // printer-is-shared as further values of requested-attributes.
            val ops = listOf(
                IppAttribute(0x47, "attributes-charset", "utf-8"),
                IppAttribute(0x48, "attributes-natural-language", "en-us"),
                IppAttribute(0x44, "requested-attributes", "printer-name"),
                IppAttribute(0x44, "", "printer-make-and-model"),
                IppAttribute(0x44, "", "printer-uri-supported"),
                IppAttribute(0x44, "", "printer-is-shared"),
            )
            // The request is built once and returned for whatever URI the query supplies, so no
            // printer-uri operation attribute is sent.
            val request = IppRequest(operationId = 0x4002, operationAttributes = ops, jobAttributes = emptyList())
            queryWithRequest(host, port, "", version, request)
        } catch (e: Exception) {
            return null
        }

        // Each printer-attributes group (tag 0x04) in the reply becomes one printer, provided it
        // has a non-blank printer-name.
        return groups.filter { it.groupTag == 0x04 }.mapNotNull { group ->
            val printerName = group.attributes["printer-name"]?.firstOrNull()?.takeIf(String::isNotBlank)
                ?: return@mapNotNull null
            val shared = group.attributes["printer-is-shared"]?.firstOrNull()
            // The parser renders booleans as "true" or "false", so only printers that explicitly
            // report not shared are dropped. A missing attribute keeps the printer.
            if (shared == "false") return@mapNotNull null

            val uri = group.attributes["printer-uri-supported"]?.firstOrNull()
            var foundHost = uri?.substringAfter("://", "")?.substringBefore("/")?.substringBefore(":")
            // A blank host, or one equal to the queried host, is reported as null.
            if (foundHost.isNullOrBlank() || foundHost == host) foundHost = null

            DiscoveredPrinter(
                name = printerName,
                makeAndModel = group.attributes["printer-make-and-model"]?.firstOrNull()?.takeIf(String::isNotBlank),
                host = foundHost,
            )
        }
    }

    suspend fun queryMakeAndModel(host: String, port: Int, path: String, version: Int): String? {
        return try {
            // Only the first printer-attributes group is consulted, and any exception yields null.
            val groups = queryPrinter(host, port, path, version) { uri -> buildMakeModelRequest(uri) }
            groups.firstOrNull { it.groupTag == 0x04 }
                ?.attributes?.get("printer-make-and-model")?.firstOrNull()?.takeIf(String::isNotBlank)
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun printToPrinter(
        protocol: String,
        address: String,
        communicateInfo: PrinterTarget,
        version: Int,
        cacheDir: File,
        media: MediaOptions?,
        communication: OutputWriter,
    ) {
        // Blocks until the job is sent and the printer's response is drained. Failures propagate
        // to the caller as exceptions.
        runBlocking {
            printJobWithMedia(protocol, address, communicateInfo, version, cacheDir, media, communication::write)
        }
    }

    // --- Endpoint probing -------------------------------------------------

    suspend fun probeEndpoint(
        address: String,
        secondaryAddress: String?,
        communicateInfo: PrinterTarget,
        version: Int,
        cacheDir: File,
    ): PrinterEndpoint? {
        val protocols = arrayOf("http", "https")
        val hosts = arrayOf(address, secondaryAddress)
        // The configured path comes first, then common IPP paths, then the root, and finally the
        // configured path under printers/.
        val paths = arrayOf(
            communicateInfo.path,
            "ipp/port1",
            "ipp/printer",
            "ipp",
            "",
            "printers/${communicateInfo.path}",
        )
        // Records each tried triple so that a repeated candidate is not probed twice.
        val signatures = linkedSetOf<String>()

        // Each candidate holds indices into protocols, hosts and paths.
        val candidates = listOf(
            intArrayOf(0, 0, 0), intArrayOf(0, 0, 4), intArrayOf(1, 0, 0), intArrayOf(1, 0, 4),
            intArrayOf(0, 0, 2), intArrayOf(0, 0, 1), intArrayOf(0, 0, 3), intArrayOf(0, 1, 4),
            intArrayOf(1, 0, 3), intArrayOf(1, 0, 1), intArrayOf(0, 0, 5), intArrayOf(1, 0, 5),
            intArrayOf(1, 0, 2), intArrayOf(1, 1, 4), intArrayOf(0, 1, 0), intArrayOf(0, 1, 1),
            intArrayOf(0, 1, 2), intArrayOf(0, 1, 3), intArrayOf(0, 1, 5), intArrayOf(1, 1, 0),
            intArrayOf(1, 1, 1), intArrayOf(1, 1, 2), intArrayOf(1, 1, 3), intArrayOf(1, 1, 5),
        )

        // Candidates are tried in list order, and the first whose attributes request succeeds
        // wins. For example, (0, 0, 4) is http on the primary address with the empty path.
        for (c in candidates) {
            val sig = "${c[0]}::${c[1]}::${c[2]}"
            if (!signatures.add(sig)) continue

            val proto = protocols.getOrNull(c[0]) ?: continue
            // A null secondaryAddress makes every candidate with host index 1 skip here.
            val host = hosts.getOrNull(c[1]) ?: continue
            val path = paths.getOrNull(c[2]) ?: continue
            val probe = PrinterTarget(communicateInfo.port, path)

            try {
                // The probe sends no document data. sendRequest throws on any HTTP or IPP failure,
                // and the empty catch turns that into trying the next candidate.
                sendRequest(proto, host, probe, version, cacheDir, { uri -> buildGetAttributesRequest(uri) }, { _ -> })
                return PrinterEndpoint(proto, host, probe, sig)
            } catch (e: Exception) {
            }
        }
        return null
    }

    // --- IPP request construction -----------------------------------------

    private fun buildPrintRequest(printerUri: String, media: MediaOptions?): IppRequest {
        val ops = arrayListOf(
            IppAttribute(0x47, "attributes-charset", "utf-8"),
            IppAttribute(0x48, "attributes-natural-language", "en-us"),
            IppAttribute(0x45, "printer-uri", printerUri),
            IppAttribute(0x42, "job-name", "Printed from Android Phone"),
        )
        // image/urf is declared only when media options are given; without them the request
        // carries no document-format.
        if (media != null) {
            ops.add(IppAttribute(0x49, "document-format", "image/urf"))
        }

        val job = ArrayList<IppAttribute>()
        // media-col is a collection: 0x34 opens it, 0x4A names each member and the inner 0x34
        // opens media-size. The two 0x37 tags then close media-size and media-col in that order.
        // Dimensions are sent as 4-byte integers (0x21).
        media?.let {
            job.add(IppAttribute(0x44, "media", it.media))
            job.add(IppAttribute(0x34, "media-col", ""))
            job.add(IppAttribute(0x4A, "", "media-size"))
            job.add(IppAttribute(0x34, "", ""))
            job.add(IppAttribute(0x4A, "", "x-dimension"))
            job.add(IppAttribute(0x21, "", it.width))
            job.add(IppAttribute(0x4A, "", "y-dimension"))
            job.add(IppAttribute(0x21, "", it.height))
            job.add(IppAttribute(0x37, "", ""))
            job.add(IppAttribute(0x37, "", ""))
            if (it.isMonochrome) {
                job.add(IppAttribute(0x44, "print-color-mode", "monochrome"))
            }
            if (it.sides != null) {
                job.add(IppAttribute(0x44, "sides", it.sides))
            }
            // print-quality is sent as an enum (0x23) holding the caller's number unchanged.
            job.add(IppAttribute(0x23, "print-quality", it.quality))
        }

        // Operation 0x0002 is IPP Print-Job, and the document bytes follow the attributes in the
        // same body.
        return IppRequest(
            operationId = 0x0002,
            operationAttributes = ops,
            jobAttributes = job,
        )
    }

    private fun buildGetAttributesRequest(printerUri: String): IppRequest {
        val ops = listOf(
            IppAttribute(0x47, "attributes-charset", "utf-8"),
            IppAttribute(0x48, "attributes-natural-language", "en-us"),
            IppAttribute(0x45, "printer-uri", printerUri),
        )
        // 0x000B is Get-Printer-Attributes. With no requested-attributes, the printer chooses
        // which attributes to return.
        return IppRequest(0x000B, operationAttributes = ops, jobAttributes = emptyList())
    }

    private fun buildMakeModelRequest(printerUri: String): IppRequest {
        val ops = listOf(
            IppAttribute(0x47, "attributes-charset", "utf-8"),
            IppAttribute(0x48, "attributes-natural-language", "en-us"),
            IppAttribute(0x45, "printer-uri", printerUri),
            IppAttribute(0x44, "requested-attributes", "printer-make-and-model"),
        )
        return IppRequest(0x000B, operationAttributes = ops, jobAttributes = emptyList())
    }

    // --- IPP encoding and decoding ----------------------------------------

    internal fun writeRequestTo(output: OutputStream, request: IppRequest, block: (OutputStream) -> Unit) {
        // The header is 8 bytes, big-endian: version, operation and request id. For example, a
        // Print-Job with id 1 starts 01 01 00 02 00 00 00 01.
        val data = DataOutputStream(output)
        data.writeShort(request.version.toInt())
        data.writeShort(request.operationId.toInt())
        data.writeInt(request.requestId)
        // Empty groups are left out, so the discovery query sends only an operation group.
        if (request.operationAttributes.isNotEmpty()) {
            writeGroup(data, request.operationAttributes, 1)
        }
        if (request.jobAttributes.isNotEmpty()) {
            writeGroup(data, request.jobAttributes, 2)
        }
        // end-of-attributes tag, followed by the document data
        data.writeByte(3)
        // block writes straight to the underlying stream. DataOutputStream keeps no buffer of its
        // own, so the document bytes land after the end tag.
        block(output)
        // When output is the chunked stream, this flush sends any partly filled chunk.
        output.flush()
    }

    private fun writeGroup(output: DataOutputStream, attributes: List<IppAttribute>, groupTag: Int) {
        output.writeByte(groupTag)
        for (attribute in attributes) {
            output.writeByte(attribute.type.toInt())
            // Lengths are 2-byte big-endian, so an empty name or value writes just 00 00.
            output.writeShort(attribute.nameBytes.size)
            if (attribute.nameBytes.isNotEmpty()) {
                output.write(attribute.nameBytes)
            }
            output.writeShort(attribute.valueBytes.size)
            if (attribute.valueBytes.isNotEmpty()) {
                output.write(attribute.valueBytes)
            }
        }
    }

    internal fun parseAttributesFrom(input: InputStream): List<IppGroup> {
        val data = DataInputStream(input)
        // Version and request id are read and ignored. The status is checked only once the end tag
        // is reached, so the whole reply is consumed first.
        data.readShort()
        val status = data.readShort()
        data.readInt()
        val groups = ArrayList<IppGroup>()
        // An attribute without a name is an additional value of the previous one.
        var name = ""
        while (true) {
            val tag = data.readByte().toInt() and 0xFF
            // Tags below 0x10 are delimiters. Any of them except 0x03 starts a new group, even
            // when it repeats the previous group's tag.
            if (tag < 0x10) {
                if (tag != 0x03) {
                    groups.add(IppGroup(tag))
                    continue
                }
                // IPP status codes of 0x0400 and above are errors.
                if (status >= 1024) {
                    throw IOException("IPP error $status")
                }
                return groups
            }
            val nameLength = data.readShort()
            // A zero-length name keeps the previous name, so extra values are appended to the same
            // list.
            if (nameLength > 0) {
                val nameBytes = ByteArray(nameLength.toInt())
                data.readFully(nameBytes)
                name = String(nameBytes, Charsets.UTF_8)
            }
            val valueLength = data.readShort()
            val valueBytes = ByteArray(valueLength.toInt())
            if (valueLength > 0) {
                data.readFully(valueBytes)
            }
            // Integers and enums (0x21, 0x23) become decimal text; for example 00 00 02 58 gives
            // "600", and a length other than 4 gives "". For booleans (0x22), a first byte of 1
            // gives "true" and anything else "false". All other tags, including collection
            // markers, are read as UTF-8 text.
            val value = when (tag) {
                0x21, 0x23 -> if (valueLength.toInt() == 4) {
                    (((valueBytes[0].toInt() and 0xFF) shl 24) or
                        ((valueBytes[1].toInt() and 0xFF) shl 16) or
                        ((valueBytes[2].toInt() and 0xFF) shl 8) or
                        (valueBytes[3].toInt() and 0xFF)).toString()
                } else {
                    ""
                }
                0x22 -> if (valueBytes.firstOrNull()?.toInt() == 1) "true" else "false"
                else -> String(valueBytes, Charsets.UTF_8)
            }
            // Attributes that appear before any group tag have no group to join and are dropped.
            groups.lastOrNull()?.attributes?.getOrPut(name) { ArrayList() }?.add(value)
        }
    }

    /**
     * Walks a reply laid out the same way as in parseAttributesFrom but discards every attribute.
     * It only consumes the body and raises an exception for an IPP error status.
     */
    internal fun drainResponse(input: InputStream) {
        val data = DataInputStream(input)
        data.readShort()
        val status = data.readShort()
        data.readInt()
        while (true) {
            val tag = data.readByte()
            // A high nibble of zero marks a delimiter tag, and only 0x03 ends the walk.
            if ((tag.toInt() and 0xF0) == 0) {
                if (tag.toInt() == 3) {
                    if (status >= 1024) {
                        throw IOException("IPP error $status")
                    }
                    return
                }
                continue
            }
            val nameLength = data.readShort()
            if (nameLength > 0) {
                data.readFully(ByteArray(nameLength.toInt()))
            }
            val valueLength = data.readShort()
            if (valueLength > 0) {
                data.readFully(ByteArray(valueLength.toInt()))
            }
        }
    }

    // --- Network I/O -------------------------------------------------------

    private suspend fun queryPrinter(
        host: String,
        port: Int,
        path: String,
        version: Int,
        buildRequest: (String) -> IppRequest,
    ): List<IppGroup> {
        return AttributesQuery.run(host, port, path, version, buildRequest)
    }

    private suspend fun queryWithRequest(
        host: String,
        port: Int,
        path: String,
        version: Int,
        request: IppRequest,
    ): List<IppGroup> {
        // The builder ignores the URI that the query passes in and always returns the prebuilt
        // request.
        return queryPrinter(host, port, path, version) { request }
    }

    suspend fun printJobWithMedia(
        protocol: String,
        address: String,
        communicateInfo: PrinterTarget,
        version: Int,
        cacheDir: File,
        media: MediaOptions?,
        block: (OutputStream) -> Unit,
    ) {
        // Network print path: PrintJobSender buffers the request in cacheDir and then posts it.
        sendRequest(protocol, address, communicateInfo, version, cacheDir, { uri -> buildPrintRequest(uri, media) }, block)
    }

    private suspend fun sendRequest(
        protocol: String,
        address: String,
        communicateInfo: PrinterTarget,
        version: Int,
        cacheDir: File,
        buildRequest: (String) -> IppRequest,
        block: (OutputStream) -> Unit,
    ) {
        PrintJobSender.send(protocol, address, communicateInfo, version, cacheDir, buildRequest, block)
    }

    suspend fun printWithMedia(
        output: OutputStream,
        input: InputStream,
        media: MediaOptions?,
        block: (OutputStream) -> Unit,
    ) {
        // Stream print path: no URL is derived here, and IppPostRequest supplies a fixed localhost
        // printer URI.
        postIppRequest(output, input, { uri -> buildPrintRequest(uri, media) }, block)
    }

    private suspend fun postIppRequest(
        output: OutputStream,
        input: InputStream,
        buildRequest: (String) -> IppRequest,
        block: (OutputStream) -> Unit,
    ) {
        IppPostRequest.send(output, input, buildRequest, block)
    }

}

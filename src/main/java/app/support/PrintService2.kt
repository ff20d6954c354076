package app.support

import app.core.Bootstrap
import app.diagnostics.AppLog
import android.content.Context
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import java.io.File
import java.net.Inet4Address
import java.util.concurrent.ConcurrentHashMap
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceListener
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import org.w3c.dom.Element
import org.w3c.dom.Node

object PrintService2 {
    val client = OkHttpClient()
    val xmlMediaType = "text/xml; charset=utf-8".toMediaType()
    val octetStreamType = "application/octet-stream".toMediaType()
    val documentBuilder = DocumentBuilderFactory.newInstance().apply {
        setValidating(false)
    }.newDocumentBuilder()
    val discoveryTypes = listOf(
        "_printhand._tcp.local." to false,
        "_printershare._tcp.local." to true,
    )

    class ServiceHost(
        val serverName: String,
        val serviceName: String,
        val ip: String,
        val port: Int,
        val printerShare: Boolean = false,
    ) {
        val baseUrl = "http://$ip:$port"
    }

    class PrinterInfo2(
        val host: ServiceHost,
        val id: String,
        val title: String,
        val stripes: Boolean,
        val color: Boolean,
        val duplex: Boolean,
        val bins: List<BinInfo>,
        val defaultBin: String,
        val paperFormats: List<PaperFormat>,
        val defaultPaperFormat: String,
    ) {
        class BinInfo(
            val id: String,
            val name: String,
        )

        class PaperFormat(
            val id: String,
            val name: String,
            val width: Int,
            val height: Int,
            val leftMargin: Int,
            val topMargin: Int,
            val printableWidth: Int,
            val printableHeight: Int,
            val custom: Boolean,
        )
    }

    suspend fun listPrinters(host: ServiceHost) = withContext(Dispatchers.IO) {
        val response = client.newCall(
            Request.Builder()
                .url("${host.baseUrl}/printers")
                .build()
        ).execute()
        response.use {
            if (!it.isSuccessful) throw Exception("Response http ${it.code} :: ${it.message}")
            val body = it.body ?: throw Exception("Response body is null")
            val list = buildList<PrinterInfo2> {
                val xml = documentBuilder.parse(body.byteStream())

                var data = xml?.firstChild ?: return@buildList
                for (i in 0 until data.childNodes.length) {
                    val n = data.childNodes.item(i)
                    if (n.nodeName != "printers") continue

                    fun Node.firstText(): String {
                        return firstChild?.nodeValue ?: ""
                    }

                    // Printer(s)
                    val p = n
                    for (i in 0 until p.childNodes.length) {
                        val n = p.childNodes.item(i)
                        var stripes = false
                        var color = false
                        var duplex = false
                        val bins = mutableListOf<PrinterInfo2.BinInfo>()
                        var defaultBin = ""
                        val paperFormats = mutableListOf<PrinterInfo2.PaperFormat>()
                        var defaultPaperFormat = ""
                        var title = ""
                        var publicId = ""
                        for (i in 0 until n.childNodes.length) {
                            val n = n.childNodes.item(i)
                            when (n.nodeName) {
                                "title" -> title = n.firstText()
                                "public-id" -> publicId = n.firstText()

                                "details" -> {
                                    for (i in 0 until n.childNodes.length) {
                                        val n = n.childNodes.item(i) as Element? ?: continue
                                        when (n.nodeName) {
                                            "capabilities" -> {
                                                stripes = n.getAttribute("stripes") == "true"
                                                color = n.getAttribute("color") == "1"
                                                duplex = n.getAttribute("duplex") == "1"
                                            }
                                            "bins" -> {
                                                defaultBin = n.getAttribute("default") ?: ""
                                                // Bin(s)
                                                for (i in 0 until n.childNodes.length) {
                                                    val n = n.childNodes.item(i) as Element? ?: continue
                                                    val id = n.getAttribute("bin")
                                                    val name = n.getAttribute("name")
                                                        .takeIf { it.isNotEmpty() }
                                                        ?: n.firstText()
                                                    bins += PrinterInfo2.BinInfo(id = id, name = name)
                                                }
                                            }
                                            "paper-formats" -> {
                                                defaultPaperFormat = n.getAttribute("default") ?: ""
                                                for (i in 0 until n.childNodes.length) {
                                                    val n = n.childNodes.item(i) as Element? ?: continue
                                                    val id = n.getAttribute("format")
                                                        .takeIf { it.isNotEmpty() }
                                                        ?: "0"
                                                    val name = n.getAttribute("name")
                                                    val posWidth = n.getAttribute("width").toInt() * 72 / 254
                                                    val posHeight = n.getAttribute("height").toInt() * 72 / 254
                                                    val posLeft = (n.getAttribute("area-x").takeIf { it.isNotEmpty() }?.toInt()
                                                        ?: 0) * 72 / 254
                                                    val posTop = (n.getAttribute("area-y").takeIf { it.isNotEmpty() }?.toInt()
                                                        ?: 0) * 72 / 254
                                                    val areaWidth = (n.getAttribute("area-width").takeIf { it.isNotEmpty() }?.toInt()
                                                        ?: n.getAttribute("width").toInt()) * 72 / 254
                                                    val areaHeight = (n.getAttribute("area-height").takeIf { it.isNotEmpty() }?.toInt()
                                                        ?: n.getAttribute("height").toInt()) * 72 / 254
                                                    paperFormats += PrinterInfo2.PaperFormat(
                                                        id = id,
                                                        name = name,
                                                        width = posWidth,
                                                        height = posHeight,
                                                        leftMargin = posLeft,
                                                        topMargin = posTop,
                                                        printableWidth = posWidth - posLeft - areaWidth,
                                                        printableHeight = posHeight - posTop - areaHeight,
                                                        custom = id == "256" || n.getAttribute("custom").equals("true", true),
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (publicId.isNotEmpty() && title.isNotEmpty()) {
                            add(
                                PrinterInfo2(
                                    host = host,
                                    id = publicId,
                                    title = title,
                                    stripes = stripes,
                                    color = color,
                                    duplex = duplex,
                                    bins = bins,
                                    defaultBin = defaultBin,
                                    paperFormats = paperFormats,
                                    defaultPaperFormat = defaultPaperFormat,
                                )
                            )
                        }
                    }
                }
            }
            return@use list
        }
    }

    suspend fun newJob(
        hostAddress: String,
        printerId: String,
        paperFormat: String,
        paperWidth: String?,
        paperHeight: String?,
        paperBin: String?,
        stripes: Boolean,
        color: String,
        duplex: String,
        copies: Int,
        collate: Boolean,
    ) = withContext(Dispatchers.IO) {
        val xml = buildString {
            append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
            append("<data xmlns=\"\">")
            append("<job>")
            append("<document>").append("Printed from Android Device").append("</document>")
            append("<printer>").append(printerId).append("</printer>")
            append("<paper-format>").append(paperFormat).append("</paper-format>")
            append("<paper-orientation>").append("1").append("</paper-orientation>")
            if (paperWidth != null) {
                append("<width>").append(paperWidth).append("</width>")
            }
            if (paperHeight != null) {
                append("<height>").append(paperHeight).append("</height>")
            }
            if (paperBin != null) {
                append("<bin>").append(paperBin).append("</bin>")
            }
            if (stripes) {
                append("<stripes>").append(1).append("</stripes>")
            }
            append("<transport>").append("jpg").append("</transport>")
            append("<pack>").append(0).append("</pack>")
            append("<encrypt>").append(0).append("</encrypt>")
            append("<copies>").append(copies).append("</copies>")
            append("<collate>").append(if (collate) 1 else 0).append("</collate>")
            append("<color>").append(color).append("</color>")
            append("<duplex>").append(duplex).append("</duplex>")
            append("</job>")
            append("</data>")
        }

        val response = client.newCall(
            Request.Builder()
                .url("$hostAddress/newjob")
                .post(xml.toRequestBody(xmlMediaType))
                .build()
        ).execute()
        response.use {
            if (!it.isSuccessful) throw Exception("Response http ${it.code} :: ${it.message}")
            val body = it.body ?: throw Exception("Response body is null")
            val xml = documentBuilder.parse(body.byteStream())
            val jobId = xml?.firstChild?.let { data ->
                for (j in 0 until data.childNodes.length) {
                    val n = data.childNodes.item(j)
                    if (n.nodeName == "job" && n is Element) {
                        val jobId = n.getAttribute("id")
                        if (jobId?.isNotEmpty() == true) return@let jobId
                    }
                }
                return@let null
            } ?: throw Exception("Job id not found in result")
            jobId
        }
    }

    @JvmStatic
    fun newJobBlocking(
        hostAddress: String,
        printerId: String,
        paperId: String,
        paperWidth: String?,
        paperHeight: String?,
        paperBin: String?,
        stripes: Boolean,
        color: String,
        duplex: String,
        copies: Int,
        collate: Boolean,
    ) = runBlocking {
        newJob(
            hostAddress,
            printerId,
            paperId,
            paperWidth,
            paperHeight,
            paperBin,
            stripes,
            color,
            duplex,
            copies,
            collate,
        )
    }

    // Specify file length to show progress
    suspend fun sendData(
        hostAddress: String,
        jobId: String,
        page: Int,
        pageCount: Int,
        file: File,
        newProgress: (percent: Int) -> Unit,
    ) = withContext(Dispatchers.IO) {
        val length = file.length()
        val requestBody = object : RequestBody() {
            override fun contentType() = octetStreamType
            override fun contentLength() = length
            override fun writeTo(sink: BufferedSink) {
                file.inputStream().use {
                    val bytes = ByteArray(1024 * 16)
                    var total = 0L
                    while (true) {
                        val n = it.read(bytes)
                        if (n < 0) break
                        sink.write(bytes, 0, n)
                        sink.flush()
                        total += n
                        if (length > 0) {
                            val percent = (100 * total / length).toInt()
                            newProgress(percent)
                        }
                    }
                }
            }
        }
        val response = client.newCall(
            Request.Builder()
                .url("$hostAddress/post")
                .addHeader("PA-Job", jobId)
                .addHeader("PA-Page", "${page + 1}/$pageCount")
                .post(requestBody)
                .build()
        ).execute()
        response.use {
            if (!it.isSuccessful) throw Exception("Response http ${it.code} :: ${it.message}")
        }
    }

    @JvmStatic
    fun sendDataBlocking(
        hostAddress: String,
        jobId: String,
        page: Int,
        pageCount: Int,
        file: File,
    ) = runBlocking {
        sendData(hostAddress, jobId, page, pageCount, file) { progress ->
            Bootstrap.updateProgress(progress)
        }
    }

    suspend fun discoverServices(
        application: Context,
        timeoutMillis: Long,
        completer: CompletableDeferred<Unit> = CompletableDeferred(),
        listener: (List<ServiceHost>) -> Unit,
    ) {
        val mainScope = CoroutineScope(coroutineContext)
        val list = ArrayList<PrintService2.ServiceHost>()

        val serviceListener = object : ServiceListener {
            override fun serviceAdded(event: ServiceEvent) {
            }

            override fun serviceRemoved(event: ServiceEvent) {
            }

            override fun serviceResolved(event: ServiceEvent) {
                mainScope.launch {
                    val inetAddress: Inet4Address = event.info.inet4Addresses?.firstOrNull()
                        ?: return@launch
                    val ip = inetAddress.hostAddress ?: return@launch
                    val serverName = event.info.server.substringBefore(".")
                    val serviceName = event.info.name
                    val isPrinterShare = event.type.contains("_printershare._tcp.local.")
                    if (list.firstOrNull { it.serverName == serverName && it.serviceName == serviceName } != null) {
                        return@launch
                    }
                    val port = event.info.port.takeIf { it != 25654 } ?: 13924
                    AppLog.i("DesktopShare", "${if (isPrinterShare) "PrinterShare" else "PrintHand"} on $serverName at $ip:$port")
                    val host = ServiceHost(
                        serverName = serverName,
                        serviceName = serviceName,
                        ip = ip,
                        port = port,
                        printerShare = isPrinterShare,
                    )
                    services[serviceName] = host
                    list += host
                    listener(list)
                }
            }
        }

        val wifiManager = ContextCompat.getSystemService(application, WifiManager::class.java)
        val multicastLock =
            wifiManager?.createMulticastLock("PrintHand:multicast")
                ?.also { it.acquire() }
        withContext(Dispatchers.IO) {
            val jmdnsList = java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && it.supportsMulticast() }
                .map { networkInterface ->
                    java.util.Collections.list(networkInterface.inetAddresses).map { inetAddress ->
                        launch {
                            JmDNS.create(inetAddress).use { jmdns ->
                                for (discoveryType in discoveryTypes) {
                                    jmdns.addServiceListener(discoveryType.first, serviceListener)
                                }
                                mainScope.launch {
                                    listener(list)
                                }
                                withTimeout(timeoutMillis) {
                                    completer.await()
                                }
                                for (discoveryType in discoveryTypes) {
                                    jmdns.removeServiceListener(discoveryType.first, serviceListener)
                                }
                            }
                        }
                    }
                }
                .flatten()
            jmdnsList.joinAll()
        }
        multicastLock?.release()
    }

    /**
     * The PrintHand and PrinterShare hosts that answer within [timeoutMillis] ms, or null when the
     * search could not run. Nothing ends the search early, so it takes the whole timeout.
     */
    suspend fun findHosts(application: Context, timeoutMillis: Int): List<ServiceHost>? {
        var hosts = emptyList<ServiceHost>()
        return try {
            discoverServices(application, timeoutMillis.toLong()) { hosts = it.toList() }
            hosts
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.t("DesktopShare", "host search failed", e)
            null
        }
    }

    @JvmStatic
    fun startDiscovery(
        context: Context,
        timeoutMillis: Long,
        completer: CompletableDeferred<Unit>,
        listener: (List<ServiceHost>) -> Unit,
    ) {
        runBlocking {
            discoverServices(
                application = context,
                timeoutMillis = timeoutMillis,
                completer = completer,
                listener = listener,
            )
        }
    }

    val services = ConcurrentHashMap<String, PrintService2.ServiceHost>()

    @JvmStatic
    fun getService(serviceName: String) = services[serviceName]

    @JvmStatic
    fun listPrintersBlocking(host: ServiceHost) = runBlocking {
        listPrinters(host)
    }

    @JvmStatic
    fun removeService(serviceName: String) {
        services.remove(serviceName)
    }
}

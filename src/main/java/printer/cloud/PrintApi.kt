package printer.cloud

import android.os.Build
import app.diagnostics.ConnectionHelper
import compat.applyLegacyCompat
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.w3c.dom.Element

object PrintApi {
    interface ClientInfo {
        val appName: String
        val version: String
        val deviceId: String
        val locale: String
        val country: String
        val isPremium: Boolean
    }

    class LoginResult(val token: String?, val error: String?)

    class PrePostResult(val jobId: String?, val postAddress: String?, val error: String?)

    class PrinterListResult(val printers: List<Printer>?, val error: String?)

    class Printer(
        val server: String,
        val token: String,
        val id: String,
        val title: String,
        val owner: String,
        val stripes: Boolean,
        val color: Boolean,
        val duplex: Boolean,
        val bins: List<Bin>,
        val defaultBin: String,
        val paperFormats: List<PaperFormat>,
        val defaultPaperFormat: String
    ) {
        class Bin(val id: String, val name: String)
        class PaperFormat(
            val id: String,
            val name: String,
            val width: Int,
            val height: Int,
            val areaX: Int,
            val areaY: Int,
            val areaWidth: Int,
            val areaHeight: Int,
            val custom: Boolean
        )
    }

    class UpdateJobResult(val message: String?)

    private class SoapResult(val responseXmlElement: Element, val errorMessage: String?)

    private val client =
        OkHttpClient.Builder().apply {
            if (Build.VERSION.SDK_INT < 24) {
                applyLegacyCompat(true)
            }
        }.build()

    private val textXmlType = "text/xml; charset=utf-8".toMediaType()

    private val octetStreamType = "application/octet-stream".toMediaType()

    private val documentBuilder =
        DocumentBuilderFactory.newInstance().apply {
            isValidating = false
        }.newDocumentBuilder()

    private fun execute(builder: Request.Builder, url: String): Response {
        val httpUrl = url.toHttpUrl()
        val urls: List<HttpUrl> = if (httpUrl.isHttps && httpUrl.host == "server.vendor.example") {
            // HTTPS requests to this host take their URL list from ConnectionHelper
            ConnectionHelper.pinned(httpUrl)
        } else {
            listOf(httpUrl)
        }
        return ConnectionHelper.send(client, builder, urls)
    }

    @JvmStatic
    fun getPrinterList(
        clientAppInfo: ClientInfo,
        serverAddress: String,
        token: String
    ): PrinterListResult = runBlocking { sendPrinterList(clientAppInfo, serverAddress, token) }

    suspend fun sendPrinterList(
        info: ClientInfo,
        server: String,
        token: String
    ): PrinterListResult {
        val soapResult = sendLogin(info, server, true, null, null, token)
        if (soapResult.errorMessage != null) {
            return PrinterListResult(null, soapResult.errorMessage)
        }
        val element = soapResult.responseXmlElement
        var user = ""
        repeat(element.childNodes.length) { i ->
            val item = element.childNodes.item(i)
            if (item is Element && item.nodeName == "user") {
                user = item.getAttribute("id")
            }
        }
        val printers = mutableListOf<Printer>()
        repeat(element.childNodes.length) { i ->
            if (element.childNodes.item(i).nodeName == "favorites") {
                val favorites = element.childNodes.item(i)
                repeat(favorites.childNodes.length) { j2 ->
                    val bins = mutableListOf<Printer.Bin>()
                    var stripes = false
                    var color = false
                    var duplex = false
                    var defaultBin = ""
                    val paperFormats = mutableListOf<Printer.PaperFormat>()
                    var defaultPaperFormat = ""
                    val printerNode = favorites.childNodes.item(j2)
                    var ownerId = ""
                    var owner = ""
                    var printerId = ""
                    var title = ""
                    repeat(printerNode.childNodes.length) { j ->
                        val detailsNode = printerNode.childNodes.item(j)
                        when (detailsNode.nodeName) {
                            "owner" -> {
                                ownerId = (detailsNode as? Element)?.getAttribute("id").orEmpty()
                                repeat(detailsNode.childNodes.length) { i2 ->
                                    val ownerNode = detailsNode.childNodes.item(i2)
                                    if (ownerNode.nodeName == "name") {
                                        owner = ownerNode.firstChild?.nodeValue.orEmpty()
                                    }
                                }
                            }

                            "title" -> title = detailsNode.firstChild?.nodeValue.orEmpty()
                            "public-id" -> printerId = detailsNode.firstChild?.nodeValue.orEmpty()
                            "details" -> {
                                repeat(detailsNode.childNodes.length) { i2 ->
                                    val detailsItem = detailsNode.childNodes.item(i2) as Element
                                    when (detailsItem.nodeName) {
                                        "bins" -> {
                                            defaultBin = detailsItem.getAttribute("default") ?: ""
                                            repeat(detailsItem.childNodes.length) { i3 ->
                                                val binsItem =
                                                    detailsItem.childNodes.item(i3) as Element
                                                val binId = binsItem.getAttribute("bin")
                                                var binName = binsItem.getAttribute("name")
                                                if (binName.isEmpty()) {
                                                    binName =
                                                        binsItem.firstChild?.nodeValue.orEmpty()
                                                }
                                                bins.add(Printer.Bin(binId, binName))
                                            }
                                        }

                                        "paper-formats" -> {
                                            defaultPaperFormat = detailsItem.getAttribute("default") ?: ""
                                            repeat(detailsItem.childNodes.length) { i3 ->
                                                val paperItem =
                                                    detailsItem.childNodes.item(i3) as Element
                                                var formatId = paperItem.getAttribute("format")
                                                if (formatId.isEmpty()) {
                                                    formatId = "0"
                                                }
                                                val paperName = paperItem.getAttribute("name")
                                                val paperWidth = paperItem.getAttribute("width").toInt()
                                                val paperHeight = paperItem.getAttribute("height").toInt()
                                                val areaX = paperItem.parseIntAttribute("area-x") ?: 0
                                                val areaY = paperItem.parseIntAttribute("area-y") ?: 0
                                                val areaWidth =
                                                    paperItem.parseIntAttribute("area-width") ?: paperWidth
                                                val areaHeight =
                                                    paperItem.parseIntAttribute("area-height") ?: paperHeight
                                                paperFormats.add(
                                                    Printer.PaperFormat(
                                                        formatId,
                                                        paperName,
                                                        paperWidth.twipsToPoints(),
                                                        paperHeight.twipsToPoints(),
                                                        areaX.twipsToPoints(),
                                                        areaY.twipsToPoints(),
                                                        (paperWidth - areaX - areaWidth).twipsToPoints(),
                                                        (paperHeight - areaY - areaHeight).twipsToPoints(),
                                                        formatId == "256" || paperItem.getAttribute(
                                                            "custom"
                                                        )
                                                            .equals("true", ignoreCase = true)
                                                    )
                                                )
                                            }
                                        }

                                        "capabilities" -> {
                                            stripes = detailsItem.getAttribute("stripes") == "true"
                                            color = detailsItem.getAttribute("color") == "1"
                                            duplex = detailsItem.getAttribute("duplex") == "1"
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (user.isNotEmpty() && ownerId == user) {
                        owner = ""
                    }
                    if (printerId.isNotEmpty() && title.isNotEmpty()) {
                        printers.add(
                            Printer(
                                server,
                                token,
                                printerId,
                                title,
                                owner,
                                stripes,
                                color,
                                duplex,
                                bins,
                                defaultBin,
                                paperFormats,
                                defaultPaperFormat
                            )
                        )
                    }
                }
            }
        }
        sendLogoff(info, server, token)
        return PrinterListResult(printers.toList(), null)
    }

    suspend fun logout(info: ClientInfo, server: String, token: String) {
        val soapBody = buildString {
            append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
            append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">")
            append("<soap:Body>")
            append("<Logout xmlns=\"http://www.soapservice.example/\">")
            append("<Param>")
            append("<data xmlns=\"\">")
            append("<token>")
            append(token)
            append("</token>")
            append("</data>")
            append("</Param>")
            append("</Logout>")
            append("</soap:Body>")
            append("</soap:Envelope>")
        }
        postSoap(info, server, soapBody)
    }

    @Throws(Exception::class)
    suspend fun loginToken(
        info: ClientInfo,
        server: String,
        login: String?,
        password: String?
    ): LoginResult {
        val result = sendLogin(info, server, false, login, password, null)
        if (result.errorMessage != null) {
            return LoginResult(null, result.errorMessage)
        }
        val element = result.responseXmlElement
        repeat(element.childNodes.length) { i ->
            val node = element.childNodes.item(i)
            if (node.nodeName == "token") {
                val token = node.firstChild.nodeValue
                sendLogoff(info, server, token)
                return LoginResult(token, null)
            }
        }
        throw Exception("Token not found in result")
    }

    private suspend fun sendLogin(
        info: ClientInfo,
        url: String,
        withFavorites: Boolean,
        login: String?,
        password: String?,
        token: String?
    ): SoapResult {
        val soapBody = buildString {
            append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
            append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">")
            append("<soap:Body>")
            append("<Login xmlns=\"http://www.soapservice.example/\">")
            append("<Param>")
            append("<data xmlns=\"\" echo=\"")
            append(if (withFavorites) "favorites" else "none")
            append("\">")
            if (login != null) {
                append("<login>")
                append(login.escapeXml())
                append("</login>")
            }
            if (password != null) {
                append("<password>")
                append(password.escapeXml())
                append("</password>")
            }
            if (token != null) {
                append("<token>")
                append(token)
                append("</token>")
            }
            if (info.isPremium) {
                append("<premium-key/>")
            }
            append("<country>")
                .append(info.country)
                .append("</country>")
                .append("<locale>")
                .append(info.locale)
                .append("</locale>")
                .append("<device_id>")
                .append(info.deviceId)
                .append("</device_id>")
                .append("<device_model>")
                .append(Build.MANUFACTURER + " " + Build.MODEL)
                .append("</device_model>")
                .append("<os_version>")
                .append("Android " + Build.VERSION.RELEASE)
                .append("</os_version>")
                .append("</data>")
                .append("</Param>")
                .append("</Login>")
                .append("</soap:Body>")
                .append("</soap:Envelope>")
        }
        return postSoap(info, url, soapBody)
    }

    private suspend fun postSoap(info: ClientInfo, url: String, body: String): SoapResult =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .addHeader("User-Agent", "PS4Android ${info.appName}${info.version}")
                .post(body.toRequestBody(textXmlType))
            execute(request, url).use { response ->
                if (!response.isSuccessful) {
                    throw Exception("Response http ${response.code} :: ${response.message}")
                }
                val responseBody = response.body ?: throw Exception("Response body is null")
                val element = documentBuilder
                    .parse(responseBody.byteStream())
                    ?.firstChild
                    ?.firstChild
                    ?.firstChild
                    ?.firstChild
                    ?.firstChild as Element?
                    ?: throw Exception("Response xml is wrong")
                SoapResult(element, if (element.getAttribute("success") == "true") null else element.firstChild?.firstChild?.nodeValue)
            }
        }

    private suspend fun sendLogoff(info: ClientInfo, url: String, token: String) {
        val soapBody = buildString {
            append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
            append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">")
            append("<soap:Body>")
            append("<Logoff xmlns=\"http://www.soapservice.example/\">")
            append("<Param>")
            append("<data xmlns=\"\">")
            append("<token>")
            append(token)
            append("</token>")
            append("</data>")
            append("</Param>")
            append("</Logoff>")
            append("</soap:Body>")
            append("</soap:Envelope>")
        }
        postSoap(info, url, soapBody)
    }

    @JvmStatic
    fun prePostJob(
        clientAppInfo: ClientInfo,
        serverAddress: String,
        token: String,
        printerId: String,
        paperId: String,
        width: String?,
        height: String?,
        bin: String?,
        withStripes: Boolean,
        color: String,
        duplex: Boolean,
        copies: Int,
        collate: Boolean,
        encrypt: Boolean
    ): PrePostResult = runBlocking {
        sendPrePostJob(clientAppInfo, serverAddress, token, printerId, paperId, width, height, bin, withStripes, color, duplex, copies, collate, encrypt)
    }

    suspend fun sendPrePostJob(
        info: ClientInfo,
        server: String,
        token: String,
        printerId: String,
        paperFormat: String,
        width: String?,
        height: String?,
        bin: String?,
        withStripes: Boolean,
        color: String,
        duplex: Boolean,
        copies: Int,
        collate: Boolean,
        encrypt: Boolean
    ): PrePostResult {
        val soapBody = sendLogin(info, server, false, null, null, token)
        if (soapBody.errorMessage != null) {
            return PrePostResult(null, null, soapBody.errorMessage)
        }
        try {
            val sb = StringBuilder().apply {
                append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">")
                append("<soap:Body>")
                append("<PrePostJob2 xmlns=\"http://www.soapservice.example/\">")
                append("<Param>")
                append("<data xmlns=\"\">")
                append("<token>")
                append(token)
                append("</token>")
                if (info.isPremium) {
                    append("</premium-key>")
                }
                append("<job>")
                append("<document>")
                append("Printed from Android Device")
                append("</document>")
                append("<printer>")
                append(printerId)
                append("</printer>")
                append("<paper-format>")
                append(paperFormat)
                append("</paper-format>")
                append("<paper-orientation>")
                append("1")
                append("</paper-orientation>")
                if (width != null) {
                    append("<width>")
                    append(width)
                    append("</width>")
                }
                if (height != null) {
                    append("<height>")
                    append(height)
                    append("</height>")
                }
                append("<color>")
                append(color)
                append("</color>")
                append("<duplex>")
                append(if (duplex) 1 else 0)
                append("</duplex>")
                if (bin != null) {
                    append("<bin>")
                    append(bin)
                    append("</bin>")
                }
                append("<copies>")
                append(copies)
                append("</copies>")
                append("<collate>")
                append(if (collate) 1 else 0)
                append("</collate>")
                if (withStripes) {
                    append("<stripes>")
                    append(1)
                    append("</stripes>")
                }
                append("<transport>")
                append("jpg")
                append("</transport>")
                append("<pack>")
                append(0)
                append("</pack>")
                append("<encrypt-method>")
                append(if (encrypt) "AES0" else "0")
                append("</encrypt-method>")
                append("</job>")
                append("</data>")
                append("</Param>")
                append("</PrePostJob2>")
                append("</soap:Body>")
                append("</soap:Envelope>")
            }
            val result = postSoap(info, server, sb.toString())
            if (result.errorMessage == null) {
                val element = result.responseXmlElement
                var job = ""
                var postAddress = ""
                repeat(element.childNodes.length) { i ->
                    val node = element.childNodes.item(i)
                    when (node.nodeName) {
                        "job" -> if (node is Element) {
                            job = node.getAttribute("id")
                        }
                        "post-address" -> postAddress = node.firstChild.nodeValue
                    }
                }
                if (job.isEmpty() || postAddress.isEmpty()) {
                    throw Exception("Job id and post address not found in result")
                }
                return PrePostResult(job, postAddress, null)
            }
            sendLogoff(info, server, token)
            return PrePostResult(null, null, result.errorMessage)
        } catch (e: Exception) {
            sendLogoff(info, server, token)
            throw e
        }
    }

    @JvmStatic
    fun updateJob(
        clientAppInfo: ClientInfo,
        serverAddress: String,
        token: String,
        jobId: String,
        numberOfPages: Int
    ): UpdateJobResult = runBlocking { sendUpdateJob(clientAppInfo, serverAddress, token, jobId, numberOfPages) }

    suspend fun sendUpdateJob(
        info: ClientInfo,
        url: String,
        token: String,
        uploadedJob: String,
        numberOfPages: Int
    ): UpdateJobResult {
        val jobStatus = "<job id=\"$uploadedJob\" new-status=\"1\" pages=\"$numberOfPages\"/>"
        val soapBody = buildString {
            append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
            append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">")
            append("<soap:Body>")
            append("<UpdateJob xmlns=\"http://www.soapservice.example/\">")
            append("<Param>")
            append("<data xmlns=\"\">")
            append("<token>")
            append(token)
            append("</token>")
            append(jobStatus)
            append("</data>")
            append("</Param>")
            append("</UpdateJob>")
            append("</soap:Body>")
            append("</soap:Envelope>")
        }
        val result = try {
            postSoap(info, url, soapBody)
        } catch (e: Throwable) {
            sendLogoff(info, url, token)
            throw e
        }
        sendLogoff(info, url, token)
        return UpdateJobResult(result.errorMessage)
    }

    @JvmStatic
    fun uploadFile(
        clientAppInfo: ClientInfo,
        serverAddress: String,
        token: String,
        uploadAddress: String,
        jobId: String,
        pageNumber: Int,
        filesCount: Int,
        file: File
    ) {
        runBlocking {
            sendUploadFile(clientAppInfo, serverAddress, token, uploadAddress, jobId, pageNumber, filesCount, file)
        }
    }

    suspend fun sendUploadFile(
        info: ClientInfo,
        server: String,
        token: String,
        url: String,
        jobId: String,
        pageNumber: Int,
        filesCount: Int,
        byteRequestBody: File
    ) {
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .addHeader("PA-Job", jobId)
                    .addHeader("PA-Page", "${pageNumber + 1}/$filesCount")
                    .addHeader("PA-Token", token)
                    .post(byteRequestBody.asRequestBody(octetStreamType))
                execute(request, url).use { response ->
                    if (!response.isSuccessful) {
                        throw Exception("Response http ${response.code} :: ${response.message}")
                    }
                }
            } catch (e: Exception) {
                sendLogoff(info, server, token)
                throw e
            }
        }
    }

    private fun Element.parseIntAttribute(name: String): Int? {
        val value = getAttribute(name)
        if (value.isEmpty()) {
            return null
        }
        return value.toIntOrNull()
    }

    private fun Int.twipsToPoints(): Int {
        return (this * 72 / 254)
    }

    private fun String.escapeXml(): String =
        replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}

package printapi

import android.os.Build
import app.net.trustAllCertificates
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.w3c.dom.Element
import org.w3c.dom.NodeList
import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory

object PrinterService {

    interface ClientAppInfo {
        val appName: String
        val version: String
        val country: String
        val deviceId: String
        val locale: String
        val isPremium: Boolean
    }

    class TokenResult(val token: String?, val error: String?)

    class PrinterInfo2(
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
            val id: String, val name: String,
            val width: Int, val height: Int,
            val areaX: Int, val areaY: Int,
            val areaWidth: Int, val areaHeight: Int,
            val custom: Boolean
        )
    }

    class PrinterListResult2(val jobs: List<PrinterInfo2>?, val error: String?)

    suspend fun fetchToken(clientAppInfo: ClientAppInfo, address: String, login: String, password: String): TokenResult {
        val response = sendLogin(clientAppInfo, address, false, login, password, null)
        run {
            val error = response.errorMessage
            if (error != null) {
                return TokenResult(null, error)
            }
        }
        var token: String? = null
        val nodeList = response.element.childNodes
        for (i in 0 until nodeList.length) {
            val node = nodeList.item(i)
            if (node.nodeName == "token") {
                token = node.firstChild.nodeValue
                break
            }
        }
        if (token == null) {
            throw Exception("Token not found in result")
        }
        sendLogoff(clientAppInfo, address, token)
        return TokenResult(token, null)
    }

    private suspend fun sendLogoff(clientAppInfo: ClientAppInfo, address: String, token: String) {
        val builder = StringBuilder()
        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
        builder.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">")
        builder.append("<soap:Body>")
        builder.append("<Logoff xmlns=\"http://www.printeranywhere.com/\">")
        builder.append("<Param>")
        builder.append("<data xmlns=\"\">")
        builder.append("<token>").append(token).append("</token>")
        builder.append("</data>")
        builder.append("</Param>")
        builder.append("</Logoff>")
        builder.append("</soap:Body>")
        builder.append("</soap:Envelope>")
        builder.toString().let {
            postEnvelope(clientAppInfo, address, it)
        }
    }

    suspend fun fetchPrinters(clientAppInfo: ClientAppInfo, address: String, token: String): PrinterListResult2 {
        val response = sendLogin(clientAppInfo, address, true, null, null, token)
        run {
            val error = response.errorMessage
            if (error != null) {
                return PrinterListResult2(null, error)
            }
        }
        val list = mutableListOf<PrinterInfo2>()
        val root = response.element
        val nodes: NodeList = root.childNodes
        for (i in 0 until nodes.length) {
            val node = nodes.item(i)
            if (node.nodeName == "favorites") {
                val printers = node.childNodes
                for (j in 0 until printers.length) {
                    var id = ""
                    var title = ""
                    var owner = ""
                    val bins = mutableListOf<PrinterInfo2.Bin>()
                    var defaultBin = ""
                    val paperFormats = mutableListOf<PrinterInfo2.PaperFormat>()
                    var defaultPaperFormat = ""
                    var stripes = false
                    var color = false
                    var duplex = false
                    val printer = printers.item(j)
                    val branches = printer.childNodes
                    for (t in 0 until branches.length) {
                        val branch = branches.item(t)
                        when (branch.nodeName) {
                            "title" -> {
                                title = branch.firstChild?.nodeValue ?: ""
                            }
                            "owner" -> {
                                val ownerchildes = branch.childNodes
                                for (k in 0 until ownerchildes.length) {
                                    val nameNode = ownerchildes.item(k)
                                    if (nameNode.nodeName == "name") {
                                        owner = nameNode.firstChild?.nodeValue ?: ""
                                    }
                                }
                            }
                            "public-id" -> {
                                id = branch.firstChild?.nodeValue ?: ""
                            }
                            "details" -> {
                                val details = branch.childNodes
                                for (k in 0 until details.length) {
                                    val detail = details.item(k) as Element? ?: continue
                                    when (detail.nodeName) {
                                        "bins" -> {
                                            defaultBin = detail.getAttribute("default") ?: ""
                                            val binsNodes = detail.childNodes
                                            for (l in 0 until binsNodes.length) {
                                                val bin = binsNodes.item(l) as Element? ?: continue
                                                val binId = bin.getAttribute("bin")
                                                var binName = bin.getAttribute("name").takeIf { it.isNotEmpty() }
                                                if (binName == null) {
                                                    binName = bin.firstChild?.nodeValue ?: ""
                                                }
                                                bins.add(PrinterInfo2.Bin(binId, binName))
                                            }
                                        }
                                        "paper-formats" -> {
                                            defaultPaperFormat = detail.getAttribute("default") ?: ""
                                            val formats = detail.childNodes
                                            for (l in 0 until formats.length) {
                                                val format = formats.item(l) as Element? ?: continue
                                                val formatId = format.getAttribute("format").takeIf { it.isNotEmpty() } ?: "0"
                                                val formatName = format.getAttribute("name")
                                                // Tenths of a millimetre converted to points
                                                val width: Int = format.getAttribute("width").toInt() * 72 / 254
                                                val height: Int = format.getAttribute("height").toInt() * 72 / 254
                                                val areaX: Int = (format.getAttribute("area-x").takeIf { it.isNotEmpty() }?.toInt()
                                                        ?: 0) * 72 / 254
                                                val areaY: Int = (format.getAttribute("area-y").takeIf { it.isNotEmpty() }?.toInt()
                                                        ?: 0) * 72 / 254
                                                val areaWidth: Int = (format.getAttribute("area-width").takeIf { it.isNotEmpty() }?.toInt()
                                                        ?: 0) * 72 / 254
                                                val areaHeight: Int = (format.getAttribute("area-height").takeIf { it.isNotEmpty() }?.toInt()
                                                        ?: 0) * 72 / 254
                                                paperFormats.add(
                                                    PrinterInfo2.PaperFormat(
                                                        formatId, formatName,
                                                        width, height,
                                                        areaX, areaY,
                                                        width - areaX - areaWidth,
                                                        height - areaY - areaHeight,
                                                        formatId == "256" || format.getAttribute("custom").equals("true", true)
                                                    )
                                                )
                                            }
                                        }
                                        "capabilities" -> {
                                            stripes = detail.getAttribute("stripes") == "true"
                                            color = detail.getAttribute("color") == "1"
                                            duplex = detail.getAttribute("duplex") == "1"
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (id.isNotEmpty() && title.isNotEmpty()) {
                        list.add(
                            PrinterInfo2(
                                address, token, id, title,
                                owner, stripes, color, duplex,
                                bins, defaultBin,
                                paperFormats, defaultPaperFormat
                            )
                        )
                    }
                }
            }
        }
        sendLogoff(clientAppInfo, address, token)
        return PrinterListResult2(list, null)
    }

    @JvmStatic
    fun fetchPrintersBlocking(clientAppInfo: ClientAppInfo, serverAddress: String, token: String): PrinterListResult2 {
        return runBlocking {
            fetchPrinters(clientAppInfo, serverAddress, token)
        }
    }

    class JobPostResult(val jobId: String?, val postAddress: String?, val error: String?)

    suspend fun sendLogout(clientAppInfo: ClientAppInfo, address: String, token: String) {
        val builder = StringBuilder()
        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
        builder.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">")
        builder.append("<soap:Body>")
        builder.append("<Logout xmlns=\"http://www.printeranywhere.com/\">")
        builder.append("<Param>")
        builder.append("<data xmlns=\"\">")
        builder.append("<token>").append(token).append("</token>")
        builder.append("</data>")
        builder.append("</Param>")
        builder.append("</Logout>")
        builder.append("</soap:Body>")
        builder.append("</soap:Envelope>")
        builder.toString().let {
            postEnvelope(clientAppInfo, address, it)
        }
    }

    suspend fun submitPrintJob(clientAppInfo: ClientAppInfo, address: String, token: String,
                               printer: String, paperFormat: String,
                               paperWidth: String?, paperHeight: String?, bin: String?,
                               stripes: Boolean, color: String,
                               duplex: Boolean, copies: Int,
                               collate: Boolean, encrypt: Boolean): JobPostResult {
        val login = sendLogin(clientAppInfo, address, false, null, null, token)
        run {
            val error = login.errorMessage
            if (error != null) {
                return JobPostResult(null, null, error)
            }
        }
        try {
            val response = StringBuilder().apply {
                append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">")
                append("<soap:Body>")
                append("<PrePostJob2 xmlns=\"http://www.printeranywhere.com/\">")
                append("<Param>")
                append("<data xmlns=\"\">")
                append("<token>").append(token).append("</token>")
                if (clientAppInfo.isPremium) {
                    append("<premium-key/>")
                }

                append("<job>")
                append("<document>").append("Printed from Android Device").append("</document>")
                append("<printer>").append(printer).append("</printer>")
                append("<paper-format>").append(paperFormat).append("</paper-format>")
                append("<paper-orientation>").append(1).append("</paper-orientation>")
                if (paperWidth != null) {
                    append("<width>").append(paperWidth).append("</width>")
                }
                if (paperHeight != null) {
                    append("<height>").append(paperHeight).append("</height>")
                }
                append("<color>").append(color).append("</color>")
                append("<duplex>").append(if (duplex) 1 else 0).append("</duplex>")
                if (bin != null) {
                    append("<bin>").append(bin).append("</bin>")
                }
                append("<copies>").append(copies).append("</copies>")
                append("<collate>").append(if (collate) 1 else 0).append("</collate>")
                if (stripes) {
                    append("<stripes>").append(1).append("</stripes>")
                }

                append("<transport>").append("jpg").append("</transport>")
                append("<pack>").append(0).append("</pack>")
                append("<encrypt-method>").append(if (encrypt) "AES0" else "0").append("</encrypt-method>")
                append("</job>")
                append("</data>")
                append("</Param>")
                append("</PrePostJob2>")
                append("</soap:Body>")
                append("</soap:Envelope>")
            }.toString()
            val post = postEnvelope(clientAppInfo, address, response)
            run {
                val error = post.errorMessage
                if (error != null) {
                    sendLogoff(clientAppInfo, address, token)
                    return JobPostResult(null, null, error)
                }
            }
            var jobId = ""
            var postAddress = ""
            val nodes = post.element.childNodes
            for (i in 0 until nodes.length) {
                val node = nodes.item(i)
                if (node.nodeName == "job" && node is Element) {
                    jobId = node.getAttribute("id")
                } else if (node.nodeName == "post-address") {
                    postAddress = node.firstChild.nodeValue
                }
            }
            if (jobId.isEmpty() || postAddress.isEmpty()) {
                throw Exception("Job id and post address not found in result")
            }
            return JobPostResult(jobId, postAddress, null)
        } catch (e: Exception) {
            sendLogoff(clientAppInfo, address, token)
            throw e
        }
    }

    @JvmStatic
    fun submitPrintJobBlocking(clientAppInfo: ClientAppInfo, serverAddress: String, token: String,
                               printerId: String, paperId: String,
                               paperWidth: String?, paperHeight: String?, bin: String?,
                               stripes: Boolean, color: String,
                               duplex: Boolean, copies: Int,
                               collate: Boolean, encrypt: Boolean): JobPostResult {
        return runBlocking {
            submitPrintJob(clientAppInfo, serverAddress, token, printerId, paperId, paperWidth, paperHeight, bin, stripes, color, duplex, copies, collate, encrypt)
        }
    }

    class JobStatus(val status: String?)

    suspend fun updateJob(clientAppInfo: ClientAppInfo, address: String, token: String, jobId: String, pages: Int): JobStatus {
        try {
            val job = "<job id=\"" + jobId + "\" new-status=\"1\" pages=\"" + pages + "\"/>"
            val response = StringBuilder().apply {
                append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">")
                append("<soap:Body>")
                append("<UpdateJob xmlns=\"http://www.printeranywhere.com/\">")
                append("<Param>")
                append("<data xmlns=\"\">")
                append("<token>").append(token).append("</token>")
                append(job)
                append("</data>")
                append("</Param>")
                append("</UpdateJob>")
                append("</soap:Body>")
                append("</soap:Envelope>")
            }.toString()
            val post = postEnvelope(clientAppInfo, address, response)
            run {
                val error = post.errorMessage
                if (error != null) {
                    return JobStatus(error)
                }
            }
            return JobStatus(null)
        } finally {
            sendLogoff(clientAppInfo, address, token)
        }
    }

    @JvmStatic
    fun updateJobBlocking(clientAppInfo: ClientAppInfo, serverAddress: String, token: String, jobId: String, pages: Int): JobStatus {
        return runBlocking {
            updateJob(clientAppInfo, serverAddress, token, jobId, pages)
        }
    }

    private class SoapResponse(val element: Element, val errorMessage: String?)

    private suspend fun postEnvelope(clientAppInfo: ClientAppInfo, address: String, envelope: String): SoapResponse {
        return withContext(Dispatchers.IO) {
            val builder = Request.Builder()
                    .url(address)
                    .header("User-Agent", "PS4Android ${clientAppInfo.appName}${clientAppInfo.version}")
                    .post(envelope.toRequestBody(xmlMediaType))
            httpClient.newCall(builder.build()).execute().use {
                if (!it.isSuccessful) {
                    throw Exception("Response http ${it.code} :: ${it.message}")
                }
                val body = it.body ?: throw Exception("Response body is null")
                val document = documentBuilder.parse(body.byteStream())
                // The result element sits five levels below the document node
                val result = document?.firstChild?.firstChild?.firstChild?.firstChild?.firstChild as Element?
                        ?: throw Exception("Response xml is wrong")
                if (result.getAttribute("success") == "true") {
                    SoapResponse(result, null)
                } else {
                    SoapResponse(result, result.firstChild?.firstChild?.nodeValue)
                }
            }
        }
    }

    // Escapes text for use inside XML element content
    private fun escapeXml(value: String): String {
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;")
    }

    private suspend fun sendLogin(clientAppInfo: ClientAppInfo, address: String, favorites: Boolean, login: String?, password: String?, token: String?): SoapResponse {
        val builder = StringBuilder()
        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
        builder.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">")
        builder.append("<soap:Body>")
        builder.append("<Login xmlns=\"http://www.printeranywhere.com/\">")
        builder.append("<Param>")
        builder.append("<data xmlns=\"\" echo=\"").append(if (favorites) "favorites" else "none").append("\">")
        if (login != null) {
            builder.append("<login>").append(escapeXml(login)).append("</login>")
        }
        if (password != null) {
            builder.append("<password>").append(escapeXml(password)).append("</password>")
        }
        if (token != null) {
            builder.append("<token>").append(token).append("</token>")
        }
        if (clientAppInfo.isPremium) {
            builder.append("<premium-key/>")
        }
        builder.append("<country>").append(clientAppInfo.country).append("</country>")
        builder.append("<locale>").append(clientAppInfo.locale).append("</locale>")
        builder.append("<device_id>").append(clientAppInfo.deviceId).append("</device_id>")
        builder.append("<device_model>").append("${Build.MANUFACTURER} ${Build.MODEL}").append("</device_model>")
        builder.append("<os_version>").append("Android ${Build.VERSION.RELEASE}").append("</os_version>")
        builder.append("</data>")
        builder.append("</Param>")
        builder.append("</Login>")
        builder.append("</soap:Body>")
        builder.append("</soap:Envelope>")
        return postEnvelope(clientAppInfo, address, builder.toString())
    }

    suspend fun uploadFile(clientAppInfo: ClientAppInfo, address: String, token: String, postAddress: String, jobId: String, pageIndex: Int, pageCount: Int, file: File) {
        withContext(Dispatchers.IO) {
            try {
                Request.Builder()
                        .url(postAddress)
                        .header("PA-Job", jobId)
                        .header("PA-Page", "${pageIndex + 1}/$pageCount")
                        .header("PA-Token", token)
                        .post(file.asRequestBody(binaryMediaType))
                        .build().let {
                            httpClient.newCall(it)
                        }.execute().use {
                            if (!it.isSuccessful) {
                                throw Exception("Response http ${it.code} :: ${it.message}")
                            }
                        }
            } catch (e: Exception) {
                sendLogoff(clientAppInfo, address, token)
                throw e
            }
        }
    }

    @JvmStatic
    fun uploadFileBlocking(clientAppInfo: ClientAppInfo, serverAddress: String, token: String, uploadAddress: String, jobId: String, pageIndex: Int, pageCount: Int, file: File) {
        runBlocking {
            uploadFile(clientAppInfo, serverAddress, token, uploadAddress, jobId, pageIndex, pageCount, file)
        }
    }

    private val httpClient: OkHttpClient
    private val xmlMediaType: MediaType
    private val binaryMediaType: MediaType
    private val documentBuilder: DocumentBuilder

    init {
        val builder = OkHttpClient.Builder()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            trustAllCertificates(builder, true)
        }
        httpClient = builder.build()
        xmlMediaType = "text/xml; charset=utf-8".toMediaType()
        binaryMediaType = "application/octet-stream".toMediaType()
        val documentBuilderFactory = DocumentBuilderFactory.newInstance()
        documentBuilderFactory.isValidating = false
        documentBuilderFactory.isExpandEntityReferences = false
        documentBuilder = documentBuilderFactory.newDocumentBuilder()
    }
}

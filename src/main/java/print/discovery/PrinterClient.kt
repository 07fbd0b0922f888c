package print.discovery

import android.content.Context
import android.net.wifi.WifiManager
import android.text.TextUtils
import androidx.core.content.ContextCompat
import java.io.File
import java.net.NetworkInterface
import java.util.Collections
import javax.jmdns.JmDNS
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.w3c.dom.Element

object PrinterClient {

    private val httpClient = OkHttpClient()

    private val documentBuilder = DocumentBuilderFactory.newInstance().apply {
        isValidating = false
    }.newDocumentBuilder()

    private val xmlMediaType = "text/xml; charset=utf-8".toMediaType()
    private val octetMediaType = "application/octet-stream".toMediaType()

    @JvmStatic
    fun printDocument(
        hostAddress: String,
        printerId: String,
        paperId: String,
        width: String?,
        height: String?,
        bin: String?,
        stripes: Boolean,
        color: String,
        duplex: String,
        copies: Int,
        collate: Boolean
    ): String = runBlocking {
        createJob(hostAddress, printerId, paperId, width, height, bin, stripes, color, duplex, copies, collate)
    }

    suspend fun createJob(
        hostAddress: String,
        printerId: String,
        paperId: String,
        width: String?,
        height: String?,
        bin: String?,
        stripes: Boolean,
        color: String,
        duplex: String,
        copies: Int,
        collate: Boolean
    ): String = withContext(Dispatchers.IO) {
        val requestHttp = Request.Builder()
            .url("$hostAddress/newjob")

        val xml = StringBuilder()
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
        xml.append("<data xmlns=\"\">")
        xml.append("<job>")
        xml.append("<document>")
        xml.append("Printed from Android Device")
        xml.append("</document>")
        xml.append("<printer>")
        xml.append(TextUtils.htmlEncode(printerId))
        xml.append("</printer>")
        xml.append("<paper-format>")
        xml.append(TextUtils.htmlEncode(paperId))
        xml.append("</paper-format>")
        xml.append("<paper-orientation>")
        xml.append("1")
        xml.append("</paper-orientation>")
        if (width != null) {
            xml.append("<width>")
            xml.append(TextUtils.htmlEncode(width))
            xml.append("</width>")
        }
        if (height != null) {
            xml.append("<height>")
            xml.append(TextUtils.htmlEncode(height))
            xml.append("</height>")
        }
        if (bin != null) {
            xml.append("<bin>")
            xml.append(TextUtils.htmlEncode(bin))
            xml.append("</bin>")
        }
        if (stripes) {
            xml.append("<stripes>")
            xml.append(1)
            xml.append("</stripes>")
        }
        xml.append("<transport>")
        xml.append("jpg")
        xml.append("</transport>")
        xml.append("<pack>")
        xml.append(0)
        xml.append("</pack>")
        xml.append("<encrypt>")
        xml.append(0)
        xml.append("</encrypt>")
        xml.append("<copies>")
        xml.append(copies)
        xml.append("</copies>")
        xml.append("<collate>")
        xml.append(if (collate) 1 else 0)
        xml.append("</collate>")
        xml.append("<color>")
        xml.append(TextUtils.htmlEncode(color))
        xml.append("</color>")
        xml.append("<duplex>")
        xml.append(TextUtils.htmlEncode(duplex))
        xml.append("</duplex>")
        xml.append("</job>")
        xml.append("</data>")

        val request = requestHttp
            .post(xml.toString().toRequestBody(xmlMediaType))
            .build()
        val response = httpClient.newCall(request).execute()
        response.use {
            if (!response.isSuccessful) {
                throw Exception("Response http ${response.code} :: ${response.message}")
            }
            val body = response.body ?: throw Exception("Response body is null")
            val xmlResult = documentBuilder.parse(body.byteStream())

            val builderResult = xmlResult?.firstChild
            if (builderResult != null) {
                val jobs = builderResult.childNodes
                for (a in 0 until jobs.length) {
                    val childe = jobs.item(a)
                    val jname = childe.nodeName
                    if (jname == "job") {
                        if (childe is Element) {
                            val jobId = childe.getAttribute("id")
                            if (jobId.isNotEmpty()) {
                                return@withContext jobId
                            }
                        }
                    }
                }
            }
        }
        throw Exception("Job id not found in result")
    }

    @JvmStatic
    fun startDiscovery(
        context: Context,
        timeout: Long,
        listener: (List<PrinterHost>) -> Unit
    ) {
        launchDiscovery(context, timeout = timeout, listener = listener)
    }

    @JvmStatic
    fun launchDiscovery(
        context: Context,
        timeout: Long,
        completer: CompletableDeferred<Unit> = CompletableDeferred(),
        listener: (List<PrinterHost>) -> Unit
    ) = runBlocking {
        discoverPrinters(context, timeout = timeout, completer = completer, listener = listener)
    }

    suspend fun discoverPrinters(
        context: Context,
        timeout: Long,
        completer: CompletableDeferred<Unit> = CompletableDeferred(),
        listener: (List<PrinterHost>) -> Unit
    ) {
        val hostList = mutableListOf<PrinterHost>()
        val scope = CoroutineScope(coroutineContext)
        val serviceListener = MdnsServiceListener(scope, hostList, listener)
        val wifiManager = ContextCompat.getSystemService(context, WifiManager::class.java)
        val wifiLock = wifiManager?.createMulticastLock("PrintHand:multicast")
        wifiLock?.acquire()
        withContext(Dispatchers.IO) {
            val validInterfaces = mutableListOf<NetworkInterface>()
            val interfaces = NetworkInterface.getNetworkInterfaces()
            for (iface in Collections.list(interfaces)) {
                if (!iface.isUp || !iface.supportsMulticast()) {
                    continue
                }
                validInterfaces.add(iface)
            }
            val calls = mutableListOf<List<Deferred<Unit>>>()
            for (iface in validInterfaces) {
                val asy = mutableListOf<Deferred<Unit>>()
                for (address in Collections.list(iface.inetAddresses)) {
                    asy += async {
                        JmDNS.create(address).use { mdnsResponder ->
                            mdnsResponder.addServiceListener(
                                "_printhand._tcp.local.",
                                serviceListener
                            )
                            scope.launch {
                                listener.invoke(hostList)
                            }
                            withTimeout(timeout) {
                                completer.await()
                            }
                            mdnsResponder.removeServiceListener(
                                "_printhand._tcp.local.",
                                serviceListener
                            )
                        }
                    }
                }
                calls += asy
            }
            calls.flatten().awaitAll()
        }
        wifiLock?.release()
    }

    @JvmStatic
    fun listPrintersBlocking(host: PrinterHost): List<PrinterInfo2> = runBlocking {
        listPrinters(host)
    }

    suspend fun listPrinters(host: PrinterHost): List<PrinterInfo2> = withContext(Dispatchers.IO) {
        val requestHttp = Request.Builder()
            .url("${host.baseUrl}/printers")

        val request = requestHttp
            .build()
        val response = httpClient.newCall(request).execute()
        return@withContext response.use {
            if (!response.isSuccessful) {
                throw Exception("Response http ${response.code} :: ${response.message}")
            }
            val body = response.body ?: throw Exception("Response body is null")
            val listResult = mutableListOf<PrinterInfo2>()
            val xmlResult = documentBuilder.parse(body.byteStream())
            xmlResult?.firstChild?.let { main ->
                val builderResult = main.childNodes
                for (b in 0 until builderResult.length) {
                    val mainNode = builderResult.item(b)
                    if (mainNode.nodeName != "printers") {
                        continue
                    }
                    val printers = mainNode.childNodes
                    for (c in 0 until printers.length) {
                        val printer = printers.item(c)
                        val childes = printer.childNodes
                        var title = ""
                        var id = ""
                        var stripes = false
                        var color = false
                        var duplex = false
                        val bins = mutableListOf<PrinterInfo2.PrinterBin>()
                        var defaultBin = ""
                        val paperFormats = mutableListOf<PrinterInfo2.PaperFormat>()
                        var defaultPaperFormat = ""
                        for (d in 0 until childes.length) {
                            val detail = childes.item(d)
                            val name = detail.nodeName
                            if (name == "title") {
                                title = detail.firstChild?.nodeValue ?: ""
                                continue
                            }
                            if (name == "public-id") {
                                id = detail.firstChild?.nodeValue ?: ""
                                continue
                            }
                            if (name == "details") {
                                val details = detail.childNodes
                                for (e in 0 until details.length) {
                                    val item = details.item(e) as Element? ?: continue
                                    when (item.nodeName) {
                                        "capabilities" -> {
                                            stripes = item.getAttribute("stripes") == "true"
                                            color = item.getAttribute("color") == "1"
                                            duplex = item.getAttribute("duplex") == "1"
                                        }
                                        "bins" -> {
                                            defaultBin = item.getAttribute("default") ?: ""
                                            val binsList = item.childNodes
                                            for (f in 0 until binsList.length) {
                                                val bin = binsList.item(f) as Element? ?: continue
                                                val binId = bin.getAttribute("bin")
                                                val binName = bin.getAttribute("name")
                                                bins += PrinterInfo2.PrinterBin(
                                                    binId,
                                                    binName.ifEmpty { bin.firstChild?.nodeValue ?: "" }
                                                )
                                            }
                                        }
                                        "paper-formats" -> {
                                            defaultPaperFormat = item.getAttribute("default") ?: ""
                                            val formatsList = item.childNodes
                                            for (f in 0 until formatsList.length) {
                                                val format = formatsList.item(f) as Element? ?: continue
                                                val formatId = format.getAttribute("format").ifEmpty { "0" }
                                                val formatName = format.getAttribute("name")
                                                val formatCustom = format.getAttribute("custom").equals("true", true) || formatId == "256"
                                                // sizes come in tenths of a millimetre and are converted to points
                                                val formatWidth = format.getAttribute("width").toInt() * 72 / 254
                                                val formatHeight = format.getAttribute("height").toInt() * 72 / 254
                                                val formatMarginLeft = format.getAttribute("area-x").ifEmpty { "0" }.toInt() * 72 / 254
                                                val formatMarginTop = format.getAttribute("area-y").ifEmpty { "0" }.toInt() * 72 / 254
                                                val formatPrintableWidth = format.getAttribute("area-width").ifEmpty { "0" }.toInt() * 72 / 254
                                                val formatPrintableHeight = format.getAttribute("area-height").ifEmpty { "0" }.toInt() * 72 / 254
                                                paperFormats += PrinterInfo2.PaperFormat(
                                                    formatId,
                                                    formatName,
                                                    width = formatWidth,
                                                    height = formatHeight,
                                                    marginLeft = formatMarginLeft,
                                                    marginTop = formatMarginTop,
                                                    marginRight = formatWidth - formatMarginLeft - formatPrintableWidth,
                                                    marginBottom = formatHeight - formatMarginTop - formatPrintableHeight,
                                                    custom = formatCustom
                                                )
                                            }
                                        }
                                    }
                                }
                                continue
                            }
                        }
                        if (id.isNotEmpty() && title.isNotEmpty()) {
                            listResult += PrinterInfo2(
                                host = host,
                                id = id,
                                title = title,
                                stripes = stripes,
                                color = color,
                                duplex = duplex,
                                bins = bins,
                                defaultBin = defaultBin,
                                paperFormats = paperFormats,
                                defaultPaperFormat = defaultPaperFormat
                            )
                        }
                    }
                }
            }
            return@use listResult.toList()
        }
    }

    @JvmStatic
    fun uploadPageBlocking(hostAddress: String, jobId: String, pageNumber: Int, pageMax: Int, file: File) = runBlocking {
        uploadPage(hostAddress, jobId, pageNumber, pageMax, file)
    }

    suspend fun uploadPage(hostAddress: String, jobId: String, pageNumber: Int, pageMax: Int, file: File) = withContext(Dispatchers.IO) {
        val requestHttp = Request.Builder()
            .url("$hostAddress/post")
            .header("PA-Job", jobId)
            .header("PA-Page", "${pageNumber + 1}/$pageMax")
        val request = requestHttp
            .post(file.asRequestBody(octetMediaType))
            .build()
        val response = httpClient.newCall(request).execute()
        response.use {
            if (!response.isSuccessful) {
                throw Exception("Response http ${response.code} :: ${response.message}")
            }
        }
    }

    class PrinterHost(
        val serverName: String,
        val serviceName: String,
        val ip: String,
        val port: Int
    ) {
        val baseUrl = "http://$ip:$port"
    }

    class PrinterInfo2(
        val host: PrinterHost,
        val id: String,
        val title: String,
        val stripes: Boolean,
        val color: Boolean,
        val duplex: Boolean,
        val bins: List<PrinterBin>,
        val defaultBin: String,
        val paperFormats: List<PaperFormat>,
        val defaultPaperFormat: String
    ) {
        class PrinterBin(
            val id: String,
            val name: String
        )

        class PaperFormat(
            val id: String,
            val name: String,
            val width: Int,
            val height: Int,
            val marginLeft: Int,
            val marginTop: Int,
            val marginRight: Int,
            val marginBottom: Int,
            val custom: Boolean,
        )
    }
}

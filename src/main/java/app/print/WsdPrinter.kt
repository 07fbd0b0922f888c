/*
 * Sends a print job to a printer over WSD SOAP in two HTTP calls. A CreatePrintJob request returns
 * a job id, and a multipart SendDocument request then carries that id together with the document
 * bytes. print wraps the suspending sendPrintJob in runBlocking for blocking callers. sendPrintJob
 * builds a client from the host, port and path, gets the target URL from getIpv6Address, and
 * writes the caller's data to a temp file in the given directory. It then uploads that file and
 * deletes it whether the job succeeds or fails.
 */
package app.print

import app.net.getIpv6Address
import app.net.withScopedAddress
import app.net.withTimeouts
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * WSD协议打印类
 */
object WsdPrinter {
    /**
     * 新建请求对象
     *
     * @param url   打印机地址
     * @return      请求对象
     */
    private fun request(url: String): Request.Builder {
        // Both SOAP calls start from this builder, so they share the same User-Agent header.
        return Request.Builder()
            .url(url)
            .header("User-Agent", "WSDAPI")
    }

    /**
     * 发送SOAP请求
     *
     * @param client        网络请求客户端对象
     * @param printerUrl    打印机地址
     * @param soap          SOAP数据
     * @return              Response内容
     */
    @Throws(IOException::class)
    private fun sendSoapRequest(client: OkHttpClient, printerUrl: String, soap: String): String {
        // The envelope is posted as a plain string body with the SOAP 1.2 media type.
        val request = request(printerUrl)
            .post(soap.toRequestBody("application/soap+xml".toMediaType()))
            .build()
        // execute blocks the thread, so it is only reached inside the Dispatchers.IO block of
        // sendPrintJob.
        val response = client.newCall(request).execute()
        // use closes the response on every path, including the throws below.
        response.use {
            // Any non-2xx status becomes an IOException that carries the HTTP code and message.
            if (!it.isSuccessful) {
                throw IOException("Response http ${it.code} :: ${it.message}")
            }
            // Reads the whole body as text, and a missing body counts as failure.
            return it.body?.string() ?: throw IOException("Response body is null")
        }
    }

    /**
     * 阻塞发送打印任务
     *
     * @param address           IP地址
     * @param communicateInfo   端口及路径信息
     * @param timeout           超时时长
     * @param cacheDir          缓存文件夹路径
     * @param communication     打印数据写入接口
     */
    @JvmStatic
    fun print(
        address: String,
        communicateInfo: PortInfo,
        timeout: Int,
        cacheDir: File,
        communication: Communication
    ) {
        // Blocks the calling thread until both requests finish, and exceptions from sendPrintJob
        // propagate to the caller. The Communication is adapted to the lambda that sendPrintJob
        // expects.
        runBlocking {
            sendPrintJob(address, communicateInfo, timeout, cacheDir) { communication.write(it) }
        }
    }

    /**
     * 发送打印任务
     *
     * @param hostAddress       IP地址
     * @param portAndPath       端口及路径信息
     * @param timeout           超时时长
     * @param dir               缓存文件夹路径
     * @param contentWriter     打印数据写入方法
     */
    suspend fun sendPrintJob(
        hostAddress: String,
        portAndPath: PortInfo,
        timeout: Int,
        dir: File,
        contentWriter: (OutputStream) -> Unit
    ) {
        // All blocking network and file work runs on the IO dispatcher while the suspending caller
        // waits.
        withContext(Dispatchers.IO) {
            //根据打印机信息创建请求客户端对象
            val client = OkHttpClient.Builder()
                .withScopedAddress("http://$hostAddress:${portAndPath.port}/${portAndPath.path}")
                .withTimeouts(timeout)
                .build()

            //获取Ipv6打印地址
            val printerUrl = client.getIpv6Address()

            //生成UUID
            val uuid = UUID.randomUUID().toString()

            //创建打印任务
            val response = sendSoapRequest(
                client,
                printerUrl,
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<soap:Envelope " +
                        "xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" " +
                        "xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" " +
                        "xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\">" +
                        "<soap:Header>" +
                        "<wsa:To>$printerUrl</wsa:To>" +
                        "<wsa:Action>http://schemas.microsoft.com/windows/2006/08/wdp/print/CreatePrintJob</wsa:Action>" +
                        "<wsa:MessageID>uuid:$uuid</wsa:MessageID>" +
                        "</soap:Header>" +
                        "<soap:Body>" +
                        "<wprt:CreatePrintJobRequest>" +
                        "<wprt:PrintTicket>" +
                        "<wprt:JobDescription>" +
                        "<wprt:JobName>Android Job</wprt:JobName>" +
                        "<wprt:JobOriginatingUserName>android</wprt:JobOriginatingUserName>" +
                        "</wprt:JobDescription>" +
                        "</wprt:PrintTicket>" +
                        "</wprt:CreatePrintJobRequest>" +
                        "</soap:Body>" +
                        "</soap:Envelope>"
            )
            //获取jobId
            val jobId = response.substringAfter(":JobId>", "").substringBefore("</").trim()
            // Parsing works on the raw text, not XML. For example, "<wprt:JobId> 42 </wprt:JobId>"
            // becomes " 42 </wprt:JobId>…" after substringAfter, " 42 " after substringBefore, and
            // "42" after trim. If no ":JobId>" appears, the empty default yields an empty id, and
            // the whole response goes into the error.
            if (jobId.isEmpty()) throw IOException("Failed get jobId: $response")

            //将打印数据写入缓存文件
            val file = File(dir, "wprt_printing.tmp")
            // The try starts before the file is written, so finally deletes it whether the write,
            // the upload or the status check fails.
            try {
                // use closes the stream before the upload, so the file is complete when
                // asRequestBody reads it.
                file.outputStream().use {
                    contentWriter(it)
                }

                // Builds an XOP Multipart/Related body. The first part's Content-ID
                // <OperationRequest> matches the start parameter. Its xop:Include href
                // "cid:000001" points to the second part, whose Content-ID <000001> carries the
                // file bytes. The jobId from the first call ties this document to the created job,
                // and the MessageID gets a fresh UUID.
                val response2 = client.newCall(
                    request(printerUrl)
                        .header("MIME-version", "1.0")
                        .header("Content-Description", "WSDAPI MIME multipart")
                        .post(MultipartBody.Builder()
                            .setType("Multipart/Related; type=\"application/xop+xml\"; start=\"<OperationRequest>\"; start-info=\"application/soap+xml\"".toMediaType())
                            .addPart(
                                Headers.Builder()
                                    .add("Content-Transfer-Encoding", "binary")
                                    .add("Content-ID", "<OperationRequest>")
                                    .build(),
                                ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                                        "<soap:Envelope " +
                                        "xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" " +
                                        "xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" " +
                                        "xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\"" +
                                        " xmlns:xop=\"http://www.w3.org/2004/08/xop/include\">" +
                                        "<soap:Header>" +
                                        "<wsa:To>$printerUrl</wsa:To>" +
                                        "<wsa:Action>http://schemas.microsoft.com/windows/2006/08/wdp/print/SendDocument</wsa:Action>" +
                                        "<wsa:MessageID>uuid:${UUID.randomUUID()}</wsa:MessageID>" +
                                        "</soap:Header>" +
                                        "<soap:Body>" +
                                        "<wprt:SendDocumentRequest>" +
                                        "<wprt:JobId>${jobId}</wprt:JobId>" +
                                        "<wprt:DocumentDescription>" +
                                        "<wprt:DocumentId>1</wprt:DocumentId>" +
                                        "<wprt:Compression>None</wprt:Compression>" +
                                        "<wprt:Format>unknown</wprt:Format>" +
                                        "<wprt:DocumentName>example.xml</wprt:DocumentName>" +
                                        "</wprt:DocumentDescription>" +
                                        "<wprt:LastDocument>true</wprt:LastDocument>" +
                                        "<wprt:DocumentData>" +
                                        "<xop:Include href=\"cid:000001\"/>" +
                                        "</wprt:DocumentData>" +
                                        "</wprt:SendDocumentRequest>" +
                                        "</soap:Body>" +
                                        "</soap:Envelope>")
                                    .toRequestBody("application/xop+xml; type=\"application/soap+xml\"".toMediaType())
                            )
                            .addPart(
                                Headers.Builder()
                                    .add("Content-Transfer-Encoding", "binary")
                                    .add("Content-ID", "<000001>")
                                    .build(),
                                file.asRequestBody("application/octet-stream".toMediaType())
                            )
                            .build())
                        .build()
                ).execute()
                // Only the status is checked, and the SendDocument reply body is never read.
                response2.use {
                    if (!it.isSuccessful) {
                        // Failure is thrown inside use so the response is closed first, and the
                        // finally still removes the temp file.
                        throw IOException("Response http ${it.code} :: ${it.message}")
                    }
                }
            } finally {
                //删除打印数据缓存文件
                file.delete()
            }
        }
    }

    /**
     * 打印端口及路径信息类
     *
     * @property port   端口号
     * @property path   打印路径
     */
    class PortInfo(val port: Int, val path: String)

    /**
     * 打印数据写入接口
     *
     * @property write  写入方法
     */
    fun interface Communication {
        /**
         * 写入
         *
         * @param out   写入目标
         */
        fun write(out: OutputStream)
    }
}

/*
 * Finds Windows hosts and their shared printers over SMB, and asks a host's print spooler for a
 * printer's driver name, each through a suspending call that returns a result class with room for
 * the error. The spooler messages form one sequence. SpoolOpenRequest fills in a handle,
 * SpoolOpenResponse queries the printer through that handle, and SpoolClosePacket closes the same
 * handle. The DOM helpers after the object walk SOAP replies by local name, and createContext
 * builds the SMB context that connections use.
 */
package app.printer.discovery

import java.io.OutputStream
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import jcifs.CIFSContext
import jcifs.DialectVersion
import jcifs.context.BaseContext
import jcifs.dcerpc.DcerpcConstants
import jcifs.dcerpc.DcerpcMessage
import jcifs.dcerpc.ndr.NdrBuffer
import jcifs.dcerpc.rpc
import jcifs.smb.NtlmPasswordAuthenticator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.w3c.dom.Element
import org.w3c.dom.Node

/** Windows hosts and their shared printers, over SMB (jcifs-ng). */
object PrinterDiscovery {
    /** The credentials to use for a host; null means anonymous. */
    fun interface CredentialsProvider {
        fun credentialsFor(host: String): NtlmPasswordAuthenticator?
    }

    /**
     * model is mutable and starts null, so a printer can be listed before its driver name is
     * known.
     */
    class SharedPrinter(val host: String, val name: String, var model: String? = null)

    /**
     * isAuthError lets a caller tell a sign-in failure apart from other errors, with the exception
     * kept in error.
     */
    class ShareListResult(val printers: Set<SharedPrinter>?, val isAuthError: Boolean, val error: Exception?)

    /** Computer names found by browsing and by WS-Discovery; null when neither search ran. */
    class DiscoveryResult(val foundPrinters: Set<String>?, val errors: List<Exception>)

    fun interface StreamConsumer {
        fun accept(os: OutputStream)
    }

    /** The Windows hosts on the network. */
    suspend fun listPrinters(): DiscoveryResult = coroutineScope { discoverPrinters() }

    /** The printer shares of [host]. */
    suspend fun listPrintersForHost(host: String, credentials: CredentialsProvider): ShareListResult =
        withContext(Dispatchers.IO) { enumerateSharedPrinters(host, credentials) }

    class DetailsResult(val model: String?, val error: Exception?)

    /** The driver (model) name of a shared printer, as the host's print spooler reports it. */
    suspend fun printerDetails(host: String, name: String, credentials: CredentialsProvider): DetailsResult =
        withContext(Dispatchers.IO) { queryPrintServer(host, name, credentials) }

    /*
     * The print spooler's RPC (MS-RPRN, interface spoolss on the \PIPE\spoolss pipe), written on
     * jcifs-ng's DCE/RPC messages the way its own jcifs.dcerpc.msrpc ones are: the three calls
     * queryPrintServer makes.
     */

    /** RpcOpenPrinterEx (opnum 69): a handle on [printerName], opened for printing use. */
    class SpoolOpenRequest(private val printerName: String) : DcerpcMessage() {
        /** The call's result (a Windows error code, 0 when opened). */
        var retval = 0
        /**
         * Filled by decode_out from the reply; the get and close messages then encode this same
         * object.
         */
        val handle = rpc.policy_handle()

        init {
            // ptype 0 marks a DCE/RPC request PDU, and setting both fragment flags sends each call
            // as a single fragment; the other two messages do the same.
            ptype = 0
            flags = DcerpcConstants.DCERPC_FIRST_FRAG or DcerpcConstants.DCERPC_LAST_FRAG
        }

        /**
         * The operation number tells the spooler which call to run, and the parameters in
         * encode_in must be laid out for exactly that call.
         */
        override fun getOpnum() = 69

        override fun encode_in(dst: NdrBuffer) {
            // A non-null unique pointer to a string goes out as its referent followed by the
            // string itself; all parameters must be written in the call's wire order.
            dst.enc_ndr_referent(printerName, 1)
            dst.enc_ndr_string(printerName)
            // pDatatype: the printer's default
            dst.enc_ndr_referent(null, 1)
            // DEVMODE_CONTAINER: no device mode (cbBuf 0, pDevMode null)
            dst.enc_ndr_long(0)
            dst.enc_ndr_referent(null, 1)
            // AccessRequired: PRINTER_ACCESS_USE
            dst.enc_ndr_long(0x00000008)
            // SPLCLIENT_CONTAINER: Level 1, the union's discriminant, the pointer to SPLCLIENT_INFO_1
            dst.enc_ndr_long(1)
            dst.enc_ndr_long(1)
            dst.enc_ndr_long(0x00020000)
            // SPLCLIENT_INFO_1: dwSize, pMachineName, pUserName, dwBuildNum, dwMajorVersion,
            // dwMinorVersion, wProcessorArchitecture; then the two strings (empty) it points to
            dst.enc_ndr_long(28)
            dst.enc_ndr_long(0x00020004)
            dst.enc_ndr_long(0x00020008)
            dst.enc_ndr_long(7601)
            dst.enc_ndr_long(6)
            dst.enc_ndr_long(1)
            dst.enc_ndr_short(0)
            dst.enc_ndr_string("")
            dst.enc_ndr_string("")
        }

        /**
         * The reply holds the handle first and the return code last, and is read in that order.
         */
        override fun decode_out(src: NdrBuffer) {
            handle.decode(src)
            retval = src.dec_ndr_long()
        }
    }

    /**
     * RpcGetPrinter (opnum 8) at level 2 (PRINTER_INFO_2) into a buffer of [size] bytes: with too
     * small a buffer the call ends in ERROR_INSUFFICIENT_BUFFER (122) and [needed] tells the size.
     */
    class SpoolOpenResponse(private val handle: rpc.policy_handle, private val size: Int) : DcerpcMessage() {
        var retval = 0
        var needed = 0
        /** PRINTER_INFO_2's pDriverName: the printer's driver (model) name. */
        var driverName: String? = null

        init {
            ptype = 0
            flags = DcerpcConstants.DCERPC_FIRST_FRAG or DcerpcConstants.DCERPC_LAST_FRAG
        }

        override fun getOpnum() = 8

        override fun encode_in(dst: NdrBuffer) {
            handle.encode(dst)
            dst.enc_ndr_long(2)
            // pPrinter: [size_is(cbBuf), unique] BYTE*
            if (size > 0) {
                val buffer = ByteArray(size)
                dst.enc_ndr_referent(buffer, 1)
                dst.enc_ndr_long(size)
                dst.writeOctetArray(buffer, 0, size)
            } else {
                dst.enc_ndr_referent(null, 1)
            }
            // cbBuf goes out even when the pointer is null, so the server always sees the offered
            // size.
            dst.enc_ndr_long(size)
        }

        override fun decode_out(src: NdrBuffer) {
            var info: ByteArray? = null
            // A zero referent means no buffer came back; otherwise a length prefix and that many
            // bytes follow.
            if (src.dec_ndr_long() != 0) {
                val count = src.dec_ndr_long()
                info = ByteArray(count)
                src.readOctetArray(info, 0, count)
            }
            needed = src.dec_ndr_long()
            retval = src.dec_ndr_long()
            // driverName stays null unless the call succeeded and a buffer came back.
            if (retval == 0 && info != null) {
                // pDriverName is read as the offset stored 16 bytes into the buffer.
                driverName = readString(info, 16)
            }
        }

        /**
         * The string a PRINTER_INFO_2 member at [field] points to: the members are offsets from the
         * start of the buffer (0 for none) to NUL-terminated UTF-16LE strings.
         */
        private fun readString(info: ByteArray, field: Int): String? {
            // A buffer too short to hold the four offset bytes gives null.
            if (info.size < field + 4) return null
            // Assembles a little-endian 32-bit offset; e.g. the bytes 40 00 00 00 give 64.
            val offset = (info[field].toInt() and 0xff) or ((info[field + 1].toInt() and 0xff) shl 8) or
                ((info[field + 2].toInt() and 0xff) shl 16) or ((info[field + 3].toInt() and 0xff) shl 24)
            // A zero offset, a negative one (top bit set) or one past the end gives null.
            if (offset <= 0 || offset >= info.size) return null
            var end = offset
            // Steps two bytes at a time until a 00 00 pair or the end of the buffer, so a missing
            // terminator reads up to the last whole character; e.g. 48 00 50 00 00 00 at offset 64
            // stops at 68 and gives "HP".
            while (end + 1 < info.size && (info[end].toInt() != 0 || info[end + 1].toInt() != 0)) end += 2
            return String(info, offset, end - offset, Charsets.UTF_16LE)
        }
    }

    /** RpcClosePrinter (opnum 29): closes a handle SpoolOpenRequest opened. */
    class SpoolClosePacket(private val handle: rpc.policy_handle) : DcerpcMessage() {
        var retval = 0

        init {
            ptype = 0
            flags = DcerpcConstants.DCERPC_FIRST_FRAG or DcerpcConstants.DCERPC_LAST_FRAG
        }

        override fun getOpnum() = 29

        override fun encode_in(dst: NdrBuffer) {
            handle.encode(dst)
        }

        override fun decode_out(src: NdrBuffer) {
            // The reply's handle is decoded into the object that was passed in, so the caller's
            // handle is overwritten by what the server returns.
            handle.decode(src)
            retval = src.dec_ndr_long()
        }
    }
}

/** SOAP replies are read by local name, so the parser is namespace aware. */
internal fun documentBuilder(): DocumentBuilder =
    DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()

/** The first child element with the local name [name]. */
internal fun Node.getChildElement(name: String): Element? {
    var child = firstChild
    while (child != null) {
        // localName is null for nodes built without namespace support, so the qualified name is
        // the fallback; only direct children are checked.
        if (child is Element && (child.localName ?: child.nodeName) == name) return child
        child = child.nextSibling
    }
    return null
}

internal fun Node.forEachElement(action: (Element) -> Unit) {
    var child = firstChild
    while (child != null) {
        // Visits direct children only, skipping text, comment and other non-element nodes.
        if (child is Element) action(child)
        child = child.nextSibling
    }
}

/** An SMB context limited to [dialect] at most, signed in with [credentials] or anonymously. */
internal fun createContext(dialect: DialectVersion, credentials: NtlmPasswordAuthenticator?): CIFSContext {
    // Each call builds a fresh context whose configuration caps the dialect at the one given.
    val context = BaseContext(PrintHandAndroidConfig(dialect))
    return if (credentials != null) context.withCredentials(credentials) else context.withAnonymousCredentials()
}

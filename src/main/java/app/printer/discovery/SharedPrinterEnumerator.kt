/*
 * Connects to the host's srvsvc pipe over SMB 3.1.1 with that host's credentials, enumerates its
 * shares and returns those whose type is 32 as SharedPrinter entries. Any failure yields null
 * printers plus the exception.
 */
package app.printer.discovery

import app.printer.discovery.PrinterDiscovery.CredentialsProvider
import app.printer.discovery.PrinterDiscovery.ShareListResult
import app.printer.discovery.PrinterDiscovery.SharedPrinter
import jcifs.DialectVersion
import jcifs.dcerpc.DcerpcHandle
import jcifs.dcerpc.msrpc.MsrpcShareEnum
import jcifs.smb.SmbAuthException
import jcifs.smb.SmbException

/**
 * Lists printer shares available for a given host
 * @param host hostname or address of host to query
 * @param credentials import credentials from a provider
 */
fun enumerateSharedPrinters(host:String,credentials:CredentialsProvider): ShareListResult {
    return try {
        DcerpcHandle.getHandle("ncacn_np:$host[\\PIPE\\srvsvc]",
            createContext(DialectVersion.SMB311,
                credentials.credentialsFor(host))).use { de->
            val et = MsrpcShareEnum(de.server)
            de.sendrecv(et)
            // A nonzero status from the enumeration becomes an SmbException, so it reaches the
            // same catch as transport errors.
            if (et.retval != 0) throw SmbException(et.retval, true)
            val results= et.entries.filter { r->
                (r.type == 32)
            }.map{ r->
                SharedPrinter(host = host,name = r.name)
            }.toSet()
            ShareListResult(printers = results,isAuthError = false, error = null)
        }
    }catch(e:Exception){

        // isAuthError lets callers tell a credential rejection apart from other failures.
        ShareListResult(printers = null,isAuthError = e is SmbAuthException,error=e)
    }
}

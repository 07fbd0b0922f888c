package app.printer.discovery

import app.printer.discovery.PrinterDiscovery.CredentialsProvider
import app.printer.discovery.PrinterDiscovery.ShareEnumRequest
import app.printer.discovery.PrinterDiscovery.ShareListResult
import app.printer.discovery.PrinterDiscovery.SharedPrinter
import jcifs.dcerpc.c_2
import jcifs.smb.SmbAuthException
import jcifs.smb.SmbException

/**
 * Lists printer shares available for a given host
 * @param host hostname or address of host to query
 * @param credentials import credentials from a provider
 */
fun enumerateSharedPrinters(host:String,credentials:CredentialsProvider): ShareListResult {
    return try {
        c_2.z("ncacn_np:$host[\\PIPE\\srvsvc]",
            createContext(l5.k_2.SMB311,
                credentials.credentialsFor(host))).use { de->
            val et = ShareEnumRequest(de.J())
            de.Y(et)
            // A nonzero status from the share enumeration is raised as an error.
            if (et.g != 0) throw SmbException(et.g, true)
            val results= et.H().filter { r->
                ((r as ShareEnumRequest.ShareInfo).getType() == 32)
            }.map{ r->
                SharedPrinter(host = host,name = (r as ShareEnumRequest.ShareInfo).getName())
            }.toSet()
            ShareListResult(printers = results,isAuthError = false, error = null)
        }
    }catch(e:Exception){

        // An authentication failure is flagged separately so callers can ask for new credentials.
        ShareListResult(printers = null,isAuthError = e is SmbAuthException,error=e)
    }
}

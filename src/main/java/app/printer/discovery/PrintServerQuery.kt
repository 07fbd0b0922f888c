package app.printer.discovery

import app.printer.discovery.PrinterDiscovery.CredentialsProvider
import app.printer.discovery.PrinterDiscovery.QueryResult
import app.printer.discovery.PrinterDiscovery.SpoolClosePacket
import app.printer.discovery.PrinterDiscovery.SpoolOpenRequest
import app.printer.discovery.PrinterDiscovery.SpoolOpenResponse
import jcifs.dcerpc.c_2
import jcifs.smb.SmbException

/**
 * Opens a printer over the spoolss pipe, reads its data and closes it again.
 * @param host the SMB printer server address
 * @param printerName the printer/share name to query
 * @param credentials import credentials from a credentials provider
 */
fun queryPrintServer(host:String,printerName:String,credentials:CredentialsProvider): QueryResult {
    return try {
        // Registers the spoolss interface UUID and version so that the binding below can resolve
        // it.
        jcifs.dcerpc.b_2.a("spoolss","12345678-1234-ABCD-EF00-0123456789AB:1.0");
        val binding = "ncacn_np:$host[\\PIPE\\spoolss]"
        c_2.z(binding,
            createContext(
                l5.k_2.SMB311,
                credentials.credentialsFor(host)
            )).use { de->
            var openRq = SpoolOpenRequest(printerName)
            de.Y(openRq)
            // A nonzero status from the open call ends the query with that status as an
            // SmbException.
            if (openRq.J() != 0){
                throw SmbException(openRq.J(),true)
            }
            var openResponse=SpoolOpenResponse(openRq.H(), 0)
            de.Y(openResponse)
            // status 122: repeat the call with the size reported by the first one
            if(openResponse.K()==122){
                // Uses the size reported by the first response as the buffer size for the second
                // call.
                openResponse = SpoolOpenResponse(openRq.H(),
                    openResponse.J())
                de.Y(openResponse)
            }

            if(openResponse.K()!=0){
                throw SmbException(openResponse.K(),true)
            }
            // The printer is always closed after a successful open, before the result is built; an
            // earlier failure skips this.
            var closeRq = SpoolClosePacket(openRq.H())
            de.Y(closeRq)
            if(closeRq.H()!=0){
                throw SmbException(closeRq.H(), true)
            }
            QueryResult(openResponse.H(), null)
        }
    }catch(e:Exception){
        // Any failure, including those thrown above, is returned as a result, so callers never see
        // an exception from here.
        QueryResult(null,e)
    }
}

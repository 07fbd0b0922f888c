package app.printer.discovery

import app.printer.discovery.PrinterDiscovery.CredentialsProvider
import app.printer.discovery.PrinterDiscovery.DetailsResult
import app.printer.discovery.PrinterDiscovery.SpoolClosePacket
import app.printer.discovery.PrinterDiscovery.SpoolOpenRequest
import app.printer.discovery.PrinterDiscovery.SpoolOpenResponse
import jcifs.DialectVersion
import jcifs.dcerpc.DcerpcHandle
import jcifs.smb.SmbException

/**
 * Opens a printer over the spoolss pipe, reads its data and closes it again.
 * @param host the SMB printer server address
 * @param printerName the printer/share name to query
 * @param credentials import credentials from a credentials provider
 */
fun queryPrintServer(host:String,printerName:String,credentials:CredentialsProvider): DetailsResult {
    return try {
        // Registers the spoolss interface UUID and version so that the binding below can resolve
        // it.
        jcifs.dcerpc.DcerpcBinding.addInterface("spoolss","12345678-1234-ABCD-EF00-0123456789AB:1.0");
        val binding = "ncacn_np:$host[\\PIPE\\spoolss]"
        DcerpcHandle.getHandle(binding,
            createContext(
                DialectVersion.SMB311,
                credentials.credentialsFor(host)
            )).use { de->
            var openRq = SpoolOpenRequest(printerName)
            de.sendrecv(openRq)
            // A nonzero status from the open call ends the query with that status as an
            // SmbException.
            if (openRq.retval != 0){
                throw SmbException(openRq.retval,true)
            }
            var openResponse=SpoolOpenResponse(openRq.handle, 0)
            de.sendrecv(openResponse)
            // status 122: repeat the call with the size reported by the first one
            if(openResponse.retval==122){
                // Uses the size reported by the first response as the buffer size for the second
                // call.
                openResponse = SpoolOpenResponse(openRq.handle,
                    openResponse.needed)
                de.sendrecv(openResponse)
            }

            if(openResponse.retval!=0){
                throw SmbException(openResponse.retval,true)
            }
            // The printer is always closed after a successful open, before the result is built; an
            // earlier failure skips this.
            var closeRq = SpoolClosePacket(openRq.handle)
            de.sendrecv(closeRq)
            if(closeRq.retval!=0){
                throw SmbException(closeRq.retval, true)
            }
            DetailsResult(openResponse.driverName, null)
        }
    }catch(e:Exception){
        // Any failure, including those thrown above, is returned as a result, so callers never see
        // an exception from here.
        DetailsResult(null,e)
    }
}

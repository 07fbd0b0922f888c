/*
 * Opens an output stream on an SMB share root with the host's credentials, hands it to block, then
 * closes both, also when block throws.
 */
package app.printer.discovery

import java.io.OutputStream
import jcifs.DialectVersion
import jcifs.smb.SmbFile

internal suspend fun probeSmbShare(
    host: String,
    share:String,
    credentials:PrinterDiscovery.CredentialsProvider,
    block:suspend (OutputStream)->Unit,
){
    val path="smb://$host/$share/"
    SmbFile(path, createContext(
        DialectVersion.SMB311
,credentials.credentialsFor(host))).use { fileOrDir ->
        fileOrDir.openOutputStream().use { folder ->
            block(folder)
        }
    }
}

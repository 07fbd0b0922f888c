package app.printer.discovery

import jcifs.smb.k_2
import jcifs.smb.n_2

internal suspend fun probeSmbShare(
    host: String,
    share:String,
    credentials:PrinterDiscovery.CredentialsProvider,
    block:suspend (n_2)->Unit,
){
    // The trailing slash marks the path as a directory, which the listing of the share depends on.
    val path="smb://$host/$share/"
    k_2(path, createContext(
        l5.k_2.SMB311
,credentials.credentialsFor(host))).use { fileOrDir ->
        fileOrDir.L().use { folder ->
            block(folder)
        }
    }
}

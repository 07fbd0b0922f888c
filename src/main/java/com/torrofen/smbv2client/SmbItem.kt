/*
 * Describes a serializable SMB entry with a type, an optional parent, a URI and credentials that
 * can be replaced; equality and hashing depend on the URI alone.
 */
package com.torrofen.smbv2client

import java.io.Serializable
import java.net.URI
import java.net.URLDecoder

class SmbItem(
    val type: String,
    val parent: SmbItem?,
    val uri: String,
    var auth: SmbAuth
) : Serializable {

    // Host for servers and workgroups, decoded path for printers, null otherwise
    fun resolveName(): String? = when (type) {
        "server", "workgroup" -> URI(uri).host
        "printer" -> URLDecoder.decode(URI(uri).path.trimStart('/'), "UTF-8")
        else -> null
    }

    /**
     * Items with the same uri are equal even when type, parent or auth differ, which keeps this
     * consistent with hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as SmbItem
        if (uri != other.uri) return false
        return true
    }

    override fun hashCode(): Int {
        return uri.hashCode()
    }

    companion object
}

/*
 * Holds serializable SMB credentials; EMPTY gives a null domain with blank login and password.
 */
package com.torrofen.smbv2client

import java.io.Serializable

class SmbAuth(
    val domain: String?,
    val login: String,
    val password: String
) : Serializable {

    companion object {
        @JvmField
        val EMPTY = SmbAuth(null, "", "")
    }
}

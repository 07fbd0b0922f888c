/*
 * Credentials are saved and loaded per host, and the store also serves as the credentials provider
 * of SMB discovery.
 */
package discovery

import app.printer.discovery.PrinterDiscovery
import jcifs.smb.NtlmPasswordAuthenticator

/**
 * Sign-in for Windows (SMB) shared printers, kept per host.
 */
object WindowsAuth {
    data class Credentials(val domain: String, val username: String, val password: String)

    interface WindowsAuthStore : PrinterDiscovery.CredentialsProvider {
        fun load(host: String): Credentials
        fun save(host: String, domain: String, username: String, password: String)

        /**
         * An empty user name means no sign-in and gives null. Otherwise the saved domain, user
         * name and password become an NTLM authenticator.
         */
        override fun credentialsFor(host: String): NtlmPasswordAuthenticator? =
            load(host).takeIf { it.username.isNotEmpty() }?.let { NtlmPasswordAuthenticator(it.domain, it.username, it.password) }
    }
}

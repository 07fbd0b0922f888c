package discovery

/**
 * Sign-in for Windows (SMB) shared printers, kept per host.
 */
object WindowsAuth {
    data class Credentials(val domain: String, val username: String, val password: String)

    interface WindowsAuthStore {
        fun load(host: String): Credentials
        fun save(host: String, domain: String, username: String, password: String)
    }
}

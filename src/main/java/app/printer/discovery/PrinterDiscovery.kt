package app.printer.discovery

import java.io.OutputStream
import jcifs.CIFSContext
import jcifs.DialectVersion
import jcifs.context.BaseContext
import jcifs.smb.NtlmPasswordAuthenticator

/** Windows hosts and their shared printers, over SMB (jcifs-ng). */
object PrinterDiscovery {
    /** The credentials to use for a host; null means anonymous. */
    fun interface CredentialsProvider {
        fun credentialsFor(host: String): NtlmPasswordAuthenticator?
    }

    class SharedPrinter(val host: String, val name: String)

    class ShareListResult(val printers: Set<SharedPrinter>?, val isAuthError: Boolean, val error: Exception?)

    fun interface StreamConsumer {
        fun accept(os: OutputStream)
    }
}

/** An SMB context limited to [dialect] at most, signed in with [credentials] or anonymously. */
internal fun createContext(dialect: DialectVersion, credentials: NtlmPasswordAuthenticator?): CIFSContext {
    val context = BaseContext(PrintHandAndroidConfig(dialect))
    return if (credentials != null) context.withCredentials(credentials) else context.withAnonymousCredentials()
}

package app.printer.discovery

import jcifs.DialectVersion
import jcifs.config.BaseConfiguration
import jcifs.util.Hexdump

/**
 * Provides Config details for JCIFS library
 * @property connection highest SMB dialect, returned by [getMaximumVersion]
 */
class PrintHandAndroidConfig(private val connection:DialectVersion):
    BaseConfiguration(true){
    override fun getMaximumVersion():DialectVersion {
        return connection
    }
    /**
     * Each call adds a random two-digit suffix from 0 to 254, so the name may differ between
     * connections.
     */
    override fun getNetbiosHostname():String {
        return "PRINTHAND_ANDROID_"+Hexdump.toHexString((Math.random() * 255).toInt(), 2)
    }
}

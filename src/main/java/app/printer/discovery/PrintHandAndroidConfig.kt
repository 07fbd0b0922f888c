package app.printer.discovery

import P5.e_2
import l5.k_2

/**
 * Provides Config details for JCIFS library
 * @property connection SMB dialect version returned by [I]
 */
class PrintHandAndroidConfig(private val connection:k_2):
    m5.a_2(true){
    override fun I():k_2 {
        return connection
    }
    /**
     * Each call adds a random two-digit suffix from 0 to 254, so the name may differ between
     * connections.
     */
    override fun K():String {
        return "PRINTHAND_ANDROID_"+e_2.b((Math.random() * 255).toInt(), 2)
    }
}

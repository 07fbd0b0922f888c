/*
 * Tests how PrinterDiscovery merges records from its IPP, SNMP and LPR sources into one printer
 * per device. merge calls the private collectDevices by reflection with the three lists and a null
 * fourth argument, and captures the merged list from its callback. The test builds records that
 * share addresses or models and checks which fields each merged printer takes from which record.
 */
package printer.discovery

import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import print.discovery2.SnmpDiscovery
import printer.net.LprDiscovery
import socket.SocketExchange
import app.discovery.PrinterDiscovery as IppDiscovery

@RunWith(RobolectricTestRunner::class)
class PrinterDiscoveryTest {
    private val v4 = InetAddress.getByName("127.0.0.1")
    private val v6 = InetAddress.getByName("::1")

    /** Runs the merge as a source's report does (discovery itself would leave loopback). */
    private fun merge(ipp: List<Any>?, snmp: List<Any>?, bjnp: List<Any>?): List<PrinterDiscovery.PrinterInfo2> {
        var merged: List<PrinterDiscovery.PrinterInfo2>? = null
        // The method is found by name alone, and isAccessible opens the private method to the
        // call.
        val method = PrinterDiscovery::class.java.declaredMethods.first { it.name == "collectDevices" }
        method.isAccessible = true
        // The object itself is the receiver; the callback stores the list and ignores the
        // exception.
        method.invoke(PrinterDiscovery, ipp, snmp, bjnp, null,
            { list: List<PrinterDiscovery.PrinterInfo2>?, _: Exception? -> merged = list })
        // merged!! fails if the callback did not run during the call.
        return merged!!
    }

    @Test
    fun recordsOfOnePrinterMergeByAddressAndModel() {
        val ipp = IppDiscovery.DiscoveredPrinter(IppDiscovery.ServiceKey("office", "Office Laser"), setOf(v4),
            null, null, null, null, "HP LaserJet", "PCL", null, null, null)
        val jetDirect = SocketExchange.CommunicateInfo(9100)
        val snmp = SnmpDiscovery.DiscoveredPrinter(SnmpDiscovery.PrinterToken("office", null), setOf(v4, v6),
            null, jetDirect, null, "HP LaserJet", null, null)
        // Known by its IPv6 address only, which the SNMP record brought in; another model stays apart
        val bjnp = LprDiscovery.LprRecord(LprDiscovery.LprFeatures("00bbccddeeff"), setOf(v6),
            LprDiscovery.LprInfo(8611), "HP LaserJet", null, null)
        // This record has the same address as the IPP record but a different model, so it must
        // stay a separate printer.
        val other = LprDiscovery.LprRecord(LprDiscovery.LprFeatures("001122334455"), setOf(v4),
            LprDiscovery.LprInfo(8611), "Canon PIXMA", null, null)

        val printers = merge(listOf(ipp), listOf(snmp), listOf(bjnp, other))

        // The three records of the same model collapse into one entry, and the other model makes a
        // second.
        assertEquals(listOf("HP LaserJet", "Canon PIXMA"), printers.map { it.model })
        val laser = printers[0]
        // Of the merged addresses, the IPv4 one is chosen as the communicate address.
        assertEquals("127.0.0.1", laser.communicateAddress)
        assertEquals("Office Laser", laser.name)
        // The merged printer keeps the same CommunicateInfo instance, not a copy.
        assertSame(jetDirect, laser.scanInfo)
        assertEquals("00bbccddeeff", laser.lprSource?.mac)
        assertNull(laser.protocolInfo)
        // A printer known only from an LPR record takes its MAC as its host.
        assertEquals("001122334455", printers[1].host)
    }
}

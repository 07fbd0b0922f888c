/*
 * Builds one WS-Discovery Probe asking for wsdp:Device and pub:Computer types, then sends it every
 * second to an IPv4 and an IPv6 multicast group on the given port until the scope is cancelled. It
 * runs beside receiveProbeMatches on the same socket: this side only sends. Its other effect is
 * creating the shared wsAddresses map, which the receiver needs before it can store replies. Send
 * failures go to errors, except SocketExceptions mentioning "close", which come from the socket
 * being closed at shutdown.
 */
package app.printer.discovery

import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.SocketException
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref.ObjectRef

suspend fun kotlinx.coroutines.CoroutineScope.sendProbes(
    socket: MulticastSocket,
    port:Int,
    wsAddresses: ObjectRef<MutableMap<String, String>?>,
    errors: MutableList<Exception>
) {
    // The MessageID is generated once, so every resend in the loop carries the same id.
    val header =
        "<wsa:MessageID>urn:uuid:${UUID.randomUUID()}</wsa:MessageID>"
    val buffer =
        ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope " +
                "xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" " +
                "xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" " +
                "xmlns:wsd=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" " +
                "xmlns:wsdp=\"http://schemas.xmlsoap.org/ws/2006/02/devprof\" " +
                "xmlns:pub=\"http://schemas.microsoft.com/windows/pub/2005/07\">" +
                "<soap:Header>" +
                "<wsa:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</wsa:To>" +
                "<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</wsa:Action>" +
                header +
                "</soap:Header>" +
                "<soap:Body>" +
                "<wsd:Probe><wsd:Types>wsdp:Device pub:Computer</wsd:Types>" +
                "</wsd:Probe></soap:Body></soap:Envelope>")
            .toByteArray()
    //ipv4 multicast
    val address = InetAddress.getByName("239.255.255.250")
    val addressIpv6 = InetAddress.getByName("FF02::C")

    //response will be collected by the other co-routine, this one will continually send query
    while(isActive) {
        //send DatagramPackets to answer
        try {
            val pay4=DatagramPacket(buffer, buffer.size,
                address, port
            )
            socket.send(pay4)
            // The map is created only if still null, so entries the receiver has already stored
            // are kept; if every send fails it stays null.
            wsAddresses.element=wsAddresses.element?:mutableMapOf()
        }catch(e:Exception){
            if(!(e is SocketException&&e.message?.contains("close") == true)) {
                errors.add(e)
            }
        }
        // A separate try block, so a failed IPv4 send does not skip the IPv6 one.
        try {
            val pay6=DatagramPacket(buffer, buffer.size,
                addressIpv6, port
            )
            socket.send(pay6)
            wsAddresses.element=wsAddresses.element?:mutableMapOf()
        }catch(e:Exception){
            if(!(e is SocketException&&e.message?.contains("close") == true)) {
                errors.add(e)
            }
        }
        delay(1000)
    }
}

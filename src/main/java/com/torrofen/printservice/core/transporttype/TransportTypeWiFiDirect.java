/*
 * Ties the name "WiFiDirect" to a factory that returns a new WiFiDirectTransport from the stored
 * id and connection string.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transport.WiFiDirectTransport;

public class TransportTypeWiFiDirect extends TransportType {

    public TransportTypeWiFiDirect(String id, String connectionString) {
        super(id, connectionString);
        name = "WiFiDirect";
    }

    /**
     * Sets only the name; id and connectionString keep whatever the superclass's no-argument
     * constructor leaves in them.
     */
    public TransportTypeWiFiDirect() {
        name = "WiFiDirect";
    }

    @Override
    public Transport createTransport() {
        return new WiFiDirectTransport(id, connectionString);
    }

}

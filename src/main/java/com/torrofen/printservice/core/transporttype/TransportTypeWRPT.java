/*
 * Ties the name "WRPT" to a factory: each createTransport call returns a new WrptTransport built
 * from the id and connection string held by the superclass.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transport.WrptTransport;

public class TransportTypeWRPT extends TransportType {

    public TransportTypeWRPT(String id, String connectionString) {
        super(id, connectionString);
        name = "WRPT";
    }

    @Override
    public Transport createTransport() {
        return new WrptTransport(id, connectionString);
    }

}

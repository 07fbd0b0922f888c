/*
 * Ties the name "BJNP" to a factory: each createTransport call returns a new BjnpTransport built
 * from the id and connection string held by the superclass.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.BjnpTransport;
import com.torrofen.printservice.core.transport.Transport;

public class TransportTypeBJNP extends TransportType {

    public TransportTypeBJNP(String id, String connectionString) {
        super(id, connectionString);
        name = "BJNP";
    }

    @Override
    public Transport createTransport() {
        return new BjnpTransport(id, connectionString);
    }

}

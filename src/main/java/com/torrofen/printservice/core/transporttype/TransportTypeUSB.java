/*
 * Ties the name "USB" to an Android Context; each createTransport call passes the id, the
 * connection string and that context to a new UsbTransport.
 */
package com.torrofen.printservice.core.transporttype;

import android.content.Context;

import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transport.UsbTransport;

public class TransportTypeUSB extends TransportType {

    /**
     * Transient, so Java serialization skips it, and a deserialized instance holds null here until
     * the field is set again.
     */
    public transient Context context;

    public TransportTypeUSB(Context context, String id, String connectionString) {
        super(id, connectionString);
        name = "USB";
        this.context = context;
    }

    @Override
    public Transport createTransport() {
        return new UsbTransport(id, connectionString, context);
    }

}

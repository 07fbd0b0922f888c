/*
 * Sends one SOAP request over HTTP and returns the parsed XML reply. Each attempt builds a fresh
 * transport, sets headers from the message name, writes the message's XML body to the connection
 * and, on an OK reply, wraps the parsed response in a new SoapMessage. A non-OK reply is retried
 * after a growing delay, and the connection is closed after every attempt.
 */
package com.torrofen.printservice.util;

import android.content.Context;

import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class SoapService implements Serializable {
    private String service_url;
    private String user_agent;
    private boolean disableSslValidation;

    public SoapService(String service_url, String user_agent, boolean disableSslValidation) {
        super();
        this.service_url = service_url;
        this.user_agent = user_agent;
        this.disableSslValidation = disableSslValidation;
    }

    /**
     * Only non-OK replies are retried: an exception from opening, writing or sending leaves the
     * loop at once through the finally block. With counter at 0, 1 and 2 the waits are 1, 2 and 3
     * seconds, so the fourth non-OK reply throws.
     */
    public SoapMessage call(SoapMessage soapMessage) throws Exception {
        HttpTransportBase ht = null;
        int counter = 0;
        while (true) {
            try {
                ht = HttpTransportBase.create((Context) null);
                if (disableSslValidation) {
                    ht.disableSslValidation();
                }
                ht.setTimeout(15000);
                ht.setDoOutput(true);
                ht.setDoInput(true);
                ht.setUseCaches(Boolean.valueOf(false));
                ht.setUserAgent(user_agent);
                ht.setRequestProperty("Connection", "close");
                ht.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                ht.setRequestProperty("SOAPAction", "http://www.printeranywhere.com/" + soapMessage.name);
                ht.open(service_url);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                XmlUtils.write(soapMessage.content, baos);
                String request = new String(baos.toByteArray(), "UTF-8");

                XmlUtils.write(soapMessage.content, ht.getOutputStream());

                ht.send();

                int responseCode = ht.getResponseCode();

                if (ht.isResponseOk()) {
                    // The reply is labelled with the request's name and with that name plus
                    // "Result".
                    SoapMessage response = new SoapMessage(soapMessage.name, soapMessage.name + "Result", "response", XmlUtils.parse(ht.getInputStream()));

                    baos = new ByteArrayOutputStream();
                    XmlUtils.write(response.content, baos);
                    String responseString = new String(baos.toByteArray(), "UTF-8");

                    return response;
                }

                // retry with a growing delay, at most three times
                if (counter < 3) {
                    counter++;
                    Thread.sleep(counter * 1000);
                } else {
                    throw new Exception("Can't connect to " + service_url + ". HTTP error " + responseCode);
                }
            } finally {
                // This runs after the sleep, so the failed connection stays open during the wait;
                // the next pass then assigns a new transport to ht.
                if (ht != null) {
                    ht.disconnect();
                }
            }
        }
    }

}

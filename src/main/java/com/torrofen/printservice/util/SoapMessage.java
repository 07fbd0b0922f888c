/*
 * Builds the SOAP envelope of a print-server call, or wraps a parsed reply, and finds the element
 * whose children carry the data. A new call gets its Envelope, Body, call, parameter and empty
 * data elements in the constructor; the caller then fills getDataElement() and sends content. For
 * a reply, content is the parsed document, and getDataElement() walks it by local name, first to
 * paramName and then below that to dataName.
 */
package com.torrofen.printservice.util;

import com.torrofen.printhandutils.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.Serializable;

/**
 * A SOAP call of the print server or its answer. A call named NAME is the document
 * Envelope/Body/NAME/PARAM/DATA, whose DATA element ({@link #getDataElement}) the caller fills;
 * an answer is the parsed reply, where the DATA element is looked up under the PARAM element
 * (NAME + "Result").
 */
public class SoapMessage implements Serializable {

	public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String SERVICE_NS = "http://www.printeranywhere.com/";

	public String name;
	public String paramName;
	public String dataName;
	/**
	 * Not serialized with the object, so a deserialized message has a null document until content
	 * is set again.
	 */
	public transient Document content;

	/** A new call: the envelope with an empty DATA element. */
	public SoapMessage(String name, String paramName, String dataName) {
		this.name = name;
		this.paramName = paramName;
		this.dataName = dataName;
		try {
			content = XmlUtils.newDocument();
		} catch (Exception e) {
			// A parser setup failure is rethrown unchecked, so the constructor declares no
			// exception.
			throw new IllegalStateException(e);
		}
		Element envelope = content.createElementNS(SOAP_NS, "soap:Envelope");
		content.appendChild(envelope);
		Element body = content.createElementNS(SOAP_NS, "soap:Body");
		envelope.appendChild(body);
		Element call = content.createElementNS(SERVICE_NS, name);
		body.appendChild(call);
		Element param = content.createElementNS(SERVICE_NS, paramName);
		call.appendChild(param);
		param.appendChild(content.createElementNS(SERVICE_NS, dataName));
	}

	/** A message read from {@code content}, e.g. the server's answer. */
	public SoapMessage(String name, String paramName, String dataName, Document content) {
		this.name = name;
		this.paramName = paramName;
		this.dataName = dataName;
		this.content = content;
	}

	/** The DATA element, or null when the message has none. */
	public Element getDataElement() {
		// The search goes depth-first in document order from the root and matches local names
		// only, so any prefix or namespace the reply uses still matches; when paramName equals
		// dataName, the parameter element itself is returned.
		Element param = find(content.getDocumentElement(), paramName);
		return param != null ? find(param, dataName) : null;
	}

	/** The first element below {@code from} (or itself) with this local name. */
	private static Element find(Node from, String localName) {
		if (from == null) {
			return null;
		}
		if (from instanceof Element && localName.equals(localName((Element) from))) {
			return (Element) from;
		}
		NodeList children = from.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Element found = find(children.item(i), localName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String localName(Element e) {
		String name = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
		int colon = name.indexOf(':');
		return colon >= 0 ? name.substring(colon + 1) : name;
	}
}

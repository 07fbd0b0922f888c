/*
 * Wraps the standard DOM parser and transformer with helpers for building and reading simple XML.
 * They find a direct child by name, read or add text children, parse a stream, and write a node as
 * UTF-8. Each parse, new document or write creates fresh factories, so calls share no state. The
 * methods with a second name only forward to their first-named twins.
 */
package com.torrofen.printhandutils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/** Small DOM helpers: direct children by name, their text, and reading and writing documents. */
public final class XmlUtils {

	private XmlUtils() {
	}

	/** The first direct child element named {@code name}, or null (also for a null parent). */
	public static Element getChild(Node parent, String name) {
		if (parent == null) return null;
		NodeList children = parent.getChildNodes();
		// Only direct children are searched, in document order, so the first match wins.
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// The type test skips text and comment nodes. A null name throws a
			// NullPointerException here.
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				return (Element) child;
			}
		}
		return null;
	}

	public static Element getChildElement(Node parent, String name) {
		return getChild(parent, name);
	}

	/** The text of the first direct child named {@code name}, or null when there is none. */
	public static String getChildText(Node parent, String name) {
		Element child = getChild(parent, name);
		return child == null ? null : getNodeText(child);
	}

	/** All text inside {@code node}. */
	public static String getNodeText(Node node) {
		// getTextContent joins the text of all descendants, spaces included, so <result> 100
		// </result> gives " 100 ".
		return node.getTextContent();
	}

	public static Element addChild(Element parent, String name) {
		// The element is created by the parent's own document, because DOM only lets a node be
		// appended into the document that created it.
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}

	public static Element addElement(Element parent, String name) {
		return addChild(parent, name);
	}

	/** Adds a child holding {@code text}; a null text leaves the child empty. */
	public static Element addTextChild(Element parent, String name, String text) {
		Element child = addChild(parent, name);
		if (text != null) {
			// An empty string still adds a text node; only null leaves the element without one.
			child.appendChild(parent.getOwnerDocument().createTextNode(text));
		}
		return child;
	}

	public static Element addTextElement(Element parent, String name, String text) {
		return addTextChild(parent, name, text);
	}

	public static Document newDocument() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	public static Document parse(InputStream in) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}

	public static Document parseDocument(InputStream in) throws Exception {
		return parse(in);
	}

	/** Writes {@code node} (a document or an element) as UTF-8 XML. */
	public static void write(Node node, OutputStream out) throws Exception {
		// A transformer with no stylesheet copies the node to the stream unchanged. Only the
		// encoding is set, so indentation and the XML declaration follow the transformer's
		// defaults.
		javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(node), new StreamResult(out));
	}

	public static void writeDocument(Node node, OutputStream out) throws Exception {
		write(node, out);
	}
}

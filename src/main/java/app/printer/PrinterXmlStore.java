/*
 * Maps a document name to name.xml in the app's private files folder, and parses or writes it with
 * the platform's DOM parser and transformer. It also provides helpers that read and append child
 * elements. Callers load or create a Document, build it with appendElement and appendTextElement,
 * then pass it to saveDocument, which rewrites the whole file.
 */
package app.printer;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Reads and writes the small XML documents PrinterStorage keeps in the app's files folder. */
final class PrinterXmlStore {

    private PrinterXmlStore() {
    }

    private static File file(Context context, String name) {
        return new File(context.getFilesDir(), name + ".xml");
    }

    /** Parses the stored document; a document never saved throws FileNotFoundException. */
    static Document loadDocument(Context context, String name) throws Exception {
        File f = file(context, name);
        if (!f.exists()) {
            throw new FileNotFoundException(f.getPath());
        }
        // The stream is closed whether or not parsing succeeds.
        try (InputStream in = new FileInputStream(f)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    static void saveDocument(Context context, Document document, String name) throws Exception {
        // A transformer without a stylesheet copies the DOM as it stands; only the encoding is
        // set, so the output is not indented.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        try (OutputStream out = new FileOutputStream(file(context, name))) {
            transformer.transform(new DOMSource(document), new StreamResult(out));
        }
    }

    /** The text of the first child element named [name], or "" when there is none. */
    static String readValue(Element parent, String name) {
        NodeList children = parent.getChildNodes();
        // Only direct children are searched, not deeper descendants; getTextContent joins all the
        // text inside the match, and an empty element also gives "", so it cannot be told apart
        // from a missing one.
        for (int i = 0; i < children.getLength(); ++i) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
                return child.getTextContent();
            }
        }
        return "";
    }

    static Element appendElement(Element parent, String name) {
        // The element is created by the parent's own document, as DOM requires before appending,
        // and is added after any existing children.
        Element element = parent.getOwnerDocument().createElement(name);
        parent.appendChild(element);
        return element;
    }

    /** Appends &lt;name&gt;value&lt;/name&gt;; a null value leaves the element empty. */
    static Element appendTextElement(Element parent, String name, String value) {
        Element element = appendElement(parent, name);
        if (value != null) {
            element.appendChild(parent.getOwnerDocument().createTextNode(value));
        }
        return element;
    }
}

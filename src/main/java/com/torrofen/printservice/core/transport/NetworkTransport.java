/*
 * Prints through a desktop client that shares printers over HTTP. open() fetches the shared list
 * and replaces the stored printer element with the entry whose public-id matches the address. The
 * driver then creates the job with openJobConnection() and uploads each page with
 * openPageConnection(). For each page, openOutputStream() returns that request's body stream. Only
 * one page request is held at a time: the next page or close() closes the previous one.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.secure.HttpTransportBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A printer shared by the desktop client, which takes jobs over HTTP as the app's desktop client
 * code speaks to it ({@code print.discovery.PrinterClient}): GET /printers lists the shared
 * printers, POST /newjob creates a job from its XML, POST /post takes one page (headers PA-Job and
 * PA-Page "n/count"). The driver writes the job XML into {@link #openJobConnection}'s request and
 * each page into the stream of the request {@link #openPageConnection} opened.
 * Address: {@code <public-id>@<suffix>} (the id the printer was loaded with); the server is
 * given as its base URL ({@code http://host:port}).
 */
public class NetworkTransport extends Transport {

	private final String serverUrl;
	private Element printerInfo;
	private HttpTransportBase pageConnection;

	public NetworkTransport(String id, String serverUrl, Element printerInfo) {
		super(id, id);
		this.serverUrl = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
		this.printerInfo = printerInfo;
	}

	/** The printer's element as the desktop client lists it (title, public-id, details). */
	public Element getPrinterInfo() {
		return printerInfo;
	}

	/**
	 * Takes the part before the first '@', or the whole address when there is none; abc@desk gives
	 * abc.
	 */
	private String publicId() {
		int at = address.indexOf('@');
		return at < 0 ? address : address.substring(0, at);
	}

	private HttpTransportBase request(String path) {
		HttpTransportBase http = HttpTransportBase.create(PrintersManager.context);
		http.setUrl(serverUrl + path);
		return http;
	}

	/** A request creating a job; the driver writes the job XML into its output stream and sends it. */
	public HttpTransportBase openJobConnection() {
		HttpTransportBase http = request("/newjob");
		http.setHeader("Content-Type", "text/xml; charset=utf-8");
		return http;
	}

	/** A request uploading page {@code pageIndex} of {@code pageCount}; the transport's stream writes its body. */
	public synchronized HttpTransportBase openPageConnection(String jobId, int pageIndex, int pageCount) {
		// Closes the previous page's request before replacing it, so at most one page upload stays
		// open.
		if (pageConnection != null) {
			pageConnection.close();
		}
		pageConnection = request("/post");
		pageConnection.setHeader("PA-Job", jobId);
		// Pages are sent 1-based, so pageIndex 0 of 3 is sent as 1/3.
		pageConnection.setHeader("PA-Page", (pageIndex + 1) + "/" + pageCount);
		pageConnection.setHeader("Content-Type", "application/octet-stream");
		return pageConnection;
	}

	@Override
	public synchronized OutputStream openOutputStream(boolean fast) throws Exception {
		// Fails until openPageConnection has been called, because the body belongs to a page
		// request.
		if (pageConnection == null) {
			throw new IOException("No page upload is open");
		}
		return pageConnection.getOutputStream();
	}

	/** Asks the desktop client for its printers and takes this printer's element from the list. */
	@Override
	public void open() throws Exception {
		HttpTransportBase http = request("/printers");
		try {
			http.execute();
			if (!http.isSuccessful()) {
				throw new IOException("Can't reach " + serverUrl + ": HTTP error " + http.getStatusCode());
			}
			Document list = XmlUtils.parseDocument(http.getInputStream());
			NodeList printers = list.getElementsByTagName("printer");
			for (int i = 0; i < printers.getLength(); i++) {
				Node printer = printers.item(i);
				// equals is called on this printer's id, so an entry whose public-id text is null
				// simply does not match.
				if (publicId().equals(XmlUtils.getChildText(printer, "public-id"))) {
					printerInfo = (Element) printer;
					return;
				}
			}
			throw new IOException(serverUrl + " does not share the printer " + publicId());
		} finally {
			// The listing request is closed whether the printer was found or missing, or the
			// request failed.
			http.close();
		}
	}

	@Override
	public synchronized void close() {
		if (pageConnection != null) {
			pageConnection.close();
			pageConnection = null;
		}
	}
}

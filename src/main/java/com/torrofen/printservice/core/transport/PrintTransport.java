/*
 * Represents a printer of the business print service. The driver handles the service exchange
 * itself and uses this object only for the token, the printer element and the page uploads.
 * createPostTransport() prepares one page's request, openOutputStream() returns its body stream,
 * and close() releases it. open() only checks that a token is present.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.secure.HttpTransportBase;

import org.w3c.dom.Element;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A printer of the business print service, reached with the signed-in account's token: the
 * driver talks to the service (SOAP) itself and uploads each page to the post address the service
 * gave, as the app's business service code does ({@code printapi.PrinterService}: headers PA-Job,
 * PA-Page "n/count" and PA-Token); {@link #createPostTransport} opens that upload and the
 * transport's stream writes its body. Address: {@code <public-id>@<suffix>}.
 */
public class PrintTransport extends Transport {

	/** Whether the service's certificate is accepted without validation. */
	public final boolean serviceParams;
	private final Element printerElement;
	private final String token;
	private HttpTransportBase post;

	public PrintTransport(String id, Element printerElement, String token, boolean serviceParams) {
		super(id, id);
		this.printerElement = printerElement;
		this.token = token;
		this.serviceParams = serviceParams;
	}

	/** The printer's element as the service listed it (title, public-id, details). */
	public Element getPrinterElement() {
		return printerElement;
	}

	/** The signed-in account's token. */
	public String getToken() {
		return token;
	}

	/** Opens the upload of page {@code pageIndex} of {@code pageCount}, {@code contentLength} bytes, to {@code postAddress}. */
	public synchronized HttpTransportBase createPostTransport(String jobId, int pageIndex, int pageCount, String postAddress, int contentLength) {
		// Only one page upload is held; the previous one is closed before it is replaced.
		if (post != null) {
			post.close();
		}
		post = HttpTransportBase.create(PrintersManager.context);
		if (serviceParams) {
			post.disableSslValidation();
		}
		post.setUrl(postAddress);
		post.setHeader("PA-Job", jobId);
		// Pages are numbered from 1 in the header, so pageIndex 2 of 5 becomes 3/5.
		post.setHeader("PA-Page", (pageIndex + 1) + "/" + pageCount);
		post.setHeader("PA-Token", token);
		post.setHeader("Content-Type", "application/octet-stream");
		// The length is declared before any body is written, so the driver must know the page's
		// size in bytes before it writes to openOutputStream().
		post.setContentLength(contentLength);
		return post;
	}

	@Override
	public synchronized OutputStream openOutputStream(boolean fast) throws Exception {
		if (post == null) {
			throw new IOException("No page upload is open");
		}
		return post.getOutputStream();
	}

	/** The service is reached with the account's token; without one the printer can't be used. */
	@Override
	public void open() throws Exception {
		// An empty token is rejected just like a missing one.
		if (token == null || token.length() == 0) {
			throw new IOException("Not signed in to the print service");
		}
	}

	@Override
	public synchronized void close() {
		if (post != null) {
			post.close();
			post = null;
		}
	}
}

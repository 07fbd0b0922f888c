/*
 * Carries out HTTP requests over HttpURLConnection using one mutable object per exchange. Callers
 * set the timeout, headers, form parameters or a body, then call post or get, then readResponse,
 * and only after that use the response getters. Form parameters take precedence over a raw body.
 * reset and clear drop only the body and the response, so headers and form parameters build up
 * across requests.
 */
package com.torrofen.cloudapi.http;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

public class DefaultHttpTransport implements HttpTransport {

	private enum RequestMethod {
		POST, GET, PUT, DELETE
	}

	private HttpURLConnection connection = null;
	/**
	 * Thirty seconds, used for both the connect and the read timeout.
	 */
	private int timeoutMillis = 30 * 1000;
	private Collection<Pair<String, String>> requestHeaders;
	protected ArrayList<Pair<String, String>> formParams;
	private byte[] requestBody = null;

	private int responseCode = 0;
	private String responseText = null;
	private String responseMessage = null;
	private InputStream responseStream = null;
	private int contentLength = 0;

	public DefaultHttpTransport() {
	}

	@Override
	public void setTimeout(int timeOutMillis) {
		this.timeoutMillis = timeOutMillis;
	}

	@Override
	public void addParameter(String key, String value) {
		if (null == formParams) {
			formParams = new ArrayList<Pair<String, String>>();
		}
		// Repeated keys are kept in order, and each becomes its own key=value pair.
		formParams.add(Pair.create(key, value));
	}

	@Override
	public void addHeader(String key, String value) {
		if (null == requestHeaders) {
			requestHeaders = new ArrayList<Pair<String, String>>();
		}
		Pair<String, String> header = Pair.create(key, value);
		// Pair equality compares key and value, so the same key with a new value is added as a
		// second header, and only exact repeats are skipped.
		if (false == requestHeaders.contains(header)) {
			requestHeaders.add(header);
		}
	}

	@Override
	public void setBody(byte[] body) {
		this.requestBody = body;
	}

	@Override
	public void post(String url) throws IOException {
		execute(url, RequestMethod.POST);
	}

	@Override
	public final void get(String url) throws IOException {
		execute(url, RequestMethod.GET);
	}

	@Override
	public void readResponse() throws InterruptedIOException {
		// Before the first post or get there is no connection, and this does nothing.
		if (null != connection) {
			try {
				responseCode = connection.getResponseCode();
				responseMessage = connection.getResponseMessage();
				contentLength = connection.getContentLength();
				// For error statuses such as 404, HttpURLConnection throws here, so the code,
				// message and length are set but the stream stays null and getResponseText returns
				// null.
				responseStream = connection.getInputStream();
			} catch (InterruptedIOException e) {
				// Timeouts are InterruptedIOExceptions, so they reach the caller instead of being
				// swallowed.
				throw e;
			} catch (Exception e) {
				// Only failures that happen before a status code is known are printed.
				if (0 == responseCode) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public int getResponseCode() {
		return responseCode;
	}

	@Override
	public String getResponseText() {
		// The first call consumes and closes the stream, and later calls return this cached text.
		if (null != responseText) {
			return responseText;
		}

		if (null == responseStream) {
			return null;
		}

		StringBuilder builder = new StringBuilder();
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(responseStream));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// Lines are joined without separators, so a body of "a\nb" becomes "ab".
				builder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != bufferedReader) {
					bufferedReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// After a read error the partial text is cached and returned.
		responseText = builder.toString();
		return responseText;
	}

	@Override
	public String getResponseMessage() {
		return responseMessage;
	}

	@Override
	public int getContentLength() {
		return contentLength;
	}

	@Override
	public InputStream getInputStream() {
		return responseStream;
	}

	@Override
	public void clear() {
		reset();
	}

	/**
	 * Clears only the request body and response state; headers, form parameters and the timeout
	 * carry over to the next request.
	 */
	public void reset() {
		// The connection itself is kept, and the next execute replaces it.
		requestBody = null;
		responseCode = 0;
		contentLength = 0;
		responseMessage = null;
		responseStream = null;
		responseText = null;
	}

	private void execute(String url, RequestMethod method) throws IOException {
		// Each request opens its own connection to its own URL.
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeoutMillis);
		connection.setReadTimeout(timeoutMillis);
		// Headers are applied before the method and the body.
		if (null != requestHeaders) {
			for (Pair<String, String> header : requestHeaders) {
				connection.addRequestProperty(header.first, header.second);
			}
		}
		connection.setRequestMethod(method.name());
		// When any form parameter exists, requestBody is ignored.
		if (null != formParams && formParams.size() > 0) {
			connection.setDoOutput(true);
			writeFormBody();
		} else if (null != requestBody) {
			connection.setDoOutput(true);
			// No Content-Type is set for a raw body here, so callers add one through addHeader;
			// getOutputStream already connects, which leaves connect() with nothing to do.
			connection.getOutputStream().write(requestBody);
		}
		// The response is not read here, so readResponse must follow.
		connection.connect();
	}

	private void writeFormBody() throws IOException {
		// For example, ("q","a b") and ("n","1") become "q=a+b&n=1".
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		StringBuilder sb = new StringBuilder();
		if (null != formParams) {
			boolean isFirst = true;
			for (Pair<String, String> pair : formParams) {
				if (!isFirst) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(pair.first, "UTF-8"));
				sb.append('=');
				sb.append(URLEncoder.encode(pair.second, "UTF-8"));
				isFirst = false;
			}
		}
		// URL-encoded text is all ASCII, so the byte conversion does not depend on the charset.
		connection.getOutputStream().write(sb.toString().getBytes());
	}
}

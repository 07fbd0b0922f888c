/*
 * Collects the parts of an HTTP request in fields and turns them into one OkHttp call only when
 * execute runs, either directly or from a response getter. body() chooses the body: the written
 * stream wins over setData, which wins over form parameters. Each sending execute builds its own
 * client from one shared base client with this request's timeout, certificate, redirect and host
 * settings. After that the response is kept, the status fields are filled and further sends do
 * nothing; close frees the response and deletes the body file.
 */
package com.torrofen.printservice.secure;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.net.HostSettingsKt;
import app.net.HttpClientsKt;
import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * One HTTP request, set up step by step the way the older print code does: URL, headers, then
 * a body (raw data, form parameters, or what is written to {@link #getOutputStream}, kept in a
 * temporary file until sent), then {@link #execute} and the response. A request with a body, or
 * with {@link #setDoOutput} on, is a POST, otherwise a GET. It runs on OkHttp; with a context the
 * app's host settings apply (a stand-in may be named for a host). Each step has the names its
 * callers use; the synonyms delegate.
 */
public class HttpTransportBase {

	/**
	 * Shared by all requests; each one derives a client from it with newBuilder, which shares its
	 * connection pool and dispatcher.
	 */
	private static final OkHttpClient BASE_CLIENT = new OkHttpClient();

	private final Context context;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final List<String[]> params = new ArrayList<String[]>();
	private String url;
	private int timeout = 15000;
	private boolean trustAllCertificates;
	private boolean doOutput;
	private boolean doInput = true;
	private boolean useCaches = true;
	private boolean followRedirects = true;
	private byte[] data;
	/**
	 * -1 means not set, and the body then announces the temporary file's size.
	 */
	private long contentLength = -1;
	private String tokenType;
	private File bodyFile;
	private OutputStream bodyStream;
	private Response response;
	/**
	 * Stays -1 until execute has a response, and statusMessage stays null until then.
	 */
	private int statusCode = -1;
	private String statusMessage;
	private String responseText;

	protected HttpTransportBase(Context context) {
		this.context = context;
	}

	/** A new request; {@code context} may be null (no host settings, temporary files in the system's folder). */
	public static HttpTransportBase create(Context context) {
		return new HttpTransportBase(context);
	}

	public static HttpTransportBase getInstance(Context context) { return create(context); }

	/** Accepts any certificate and host name over TLS, for servers with their own certificates. */
	public void disableSslValidation() {
		trustAllCertificates = true;
	}

	/** The connect, read and write timeout in milliseconds. */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/** Sends the request as a POST even when it has no body. */
	public void setDoOutput(boolean doOutput) {
		this.doOutput = doOutput;
	}

	/** With false, the response body is dropped once the status is read. */
	public void setDoInput(boolean doInput) {
		this.doInput = doInput;
	}

	/** With false, the request asks that no cached answer be used. */
	public void setUseCaches(Boolean useCaches) {
		// Null counts as true, so only an explicit false turns caching off.
		this.useCaches = useCaches == null || useCaches;
	}

	/** With false, a redirect answer is returned as it is instead of being followed. */
	public void setFollowRedirects(boolean followRedirects) {
		this.followRedirects = followRedirects;
	}

	public void setUserAgent(String userAgent) {
		setHeader("User-Agent", userAgent);
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setRequestProperty(String name, String value) { setHeader(name, value); }

	public void setUrl(String url) {
		this.url = url;
	}

	public void open(String url) { setUrl(url); }
	public void prepareGet(String url) { setUrl(url); }

	/** A POST to {@code url}, with the body given by {@link #setData} (or none). */
	public void preparePost(String url) {
		setUrl(url);
		setDoOutput(true);
	}

	/** A form parameter; a request with parameters and no other body is sent as a form. */
	public void addParam(String name, String value) {
		// Kept in order with duplicates included; a null value is sent as an empty text.
		params.add(new String[] { name, value });
	}

	/** The request body. */
	public void setData(byte[] data) {
		this.data = data;
	}

	public void setPostData(byte[] data) { setData(data); }

	/** The length of the body written to {@link #getOutputStream}, announced before it is sent. */
	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 * The kind of token the Authorization header carries ("Bearer", "GoogleLogin"); a 401 or 403
	 * answer is then reported by {@link #getErrorText} as that token being refused.
	 */
	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	/** The stream for the request body; it is sent by {@link #execute}. */
	public OutputStream getOutputStream() throws IOException {
		if (bodyStream == null) {
			// Made once per request, in the context's cache folder or, with a null context, in the
			// default temporary folder; the file stays until close deletes it.
			bodyFile = File.createTempFile("http", ".body", context != null ? context.getCacheDir() : null);
			bodyStream = new BufferedOutputStream(new FileOutputStream(bodyFile));
		}
		return bodyStream;
	}

	/** Sends the request and reads the response's status; a second call does nothing. */
	public void execute() throws IOException {
		// Everything comes from the first response, so headers or a body set after execute are
		// never sent.
		if (response != null) {
			return;
		}
		if (url == null) {
			throw new IOException("No URL for the request");
		}
		Request.Builder request = new Request.Builder().url(url);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			request.header(header.getKey(), header.getValue());
		}
		if (!useCaches) {
			request.cacheControl(CacheControl.FORCE_NETWORK);
		}
		// With a body the request is a POST; with doOutput and no body an empty POST is sent, and
		// otherwise it stays a GET.
		RequestBody body = body();
		if (body != null) {
			request.post(body);
		} else if (doOutput) {
			request.post(RequestBody.create(new byte[0], (MediaType) null));
		}
		response = client().newCall(request.build()).execute();
		statusCode = response.code();
		statusMessage = response.message();
		if (!doInput) {
			// The status is already read, so closing here only drops the body; the response object
			// is kept, so later calls do not send the request again.
			response.close();
		}
	}

	public void send() throws IOException { execute(); }
	public void sendRequest() throws IOException { execute(); }
	public void readResponse() throws IOException { execute(); }

	private RequestBody body() throws IOException {
		if (bodyStream != null) {
			// Closing flushes the buffered writes into the file before it is read; after this
			// nothing more can be written to the stream.
			bodyStream.close();
			final File file = bodyFile;
			final long length = contentLength;
			return new RequestBody() {
				@Override
				public MediaType contentType() {
					return null;
				}

				@Override
				public long contentLength() {
					// A length set with setContentLength is announced as given; otherwise it is
					// the file's size at send time.
					return length >= 0 ? length : file.length();
				}

				@Override
				public void writeTo(BufferedSink sink) throws IOException {
					// The file is opened anew on every writeTo call, so the body can be written
					// more than once.
					Source source = Okio.source(file);
					try {
						sink.writeAll(source);
					} finally {
						source.close();
					}
				}
			};
		}
		if (data != null) {
			return RequestBody.create(data, (MediaType) null);
		}
		if (!params.isEmpty()) {
			FormBody.Builder form = new FormBody.Builder();
			for (String[] param : params) {
				form.add(param[0], param[1] != null ? param[1] : "");
			}
			return form.build();
		}
		return null;
	}

	private OkHttpClient client() {
		// Built on every sending execute from the shared base, with this request's settings
		// applied; host settings are added only when there is a context.
		OkHttpClient.Builder builder = HttpClientsKt.withTimeouts(BASE_CLIENT.newBuilder(), timeout);
		HttpClientsKt.trustAllCertificates(builder, trustAllCertificates);
		builder.followRedirects(followRedirects).followSslRedirects(followRedirects);
		if (context != null) {
			HostSettingsKt.withHostSettings(builder, context);
		}
		return builder.build();
	}

	/** The response's HTTP status, or -1 before {@link #execute}. */
	public int getStatusCode() {
		return statusCode;
	}

	public int getResponseCode() { return getStatusCode(); }

	public String getStatusMessage() {
		return statusMessage;
	}

	public String getResponseMessage() { return getStatusMessage(); }

	/** Whether the response's status is 2xx. */
	public boolean isSuccessful() {
		return statusCode >= 200 && statusCode < 300;
	}

	public boolean isResponseOk() { return isSuccessful(); }

	/** Whether the server answered with a 5xx status (it failed, not the request). */
	public boolean isServerError() {
		return statusCode >= 500 && statusCode < 600;
	}

	/** The length of the response body, or -1 when the server did not tell it. */
	public int getContentLength() throws IOException {
		execute();
		ResponseBody body = response.body();
		// OkHttp's long length is cast to int; its -1 for an unknown length stays -1.
		return body != null ? (int) body.contentLength() : -1;
	}

	/** The response body; the request is sent first if it was not. */
	public InputStream getInputStream() throws IOException {
		execute();
		ResponseBody body = response.body();
		if (body == null) {
			throw new IOException("Response has no body");
		}
		return body.byteStream();
	}

	/** The response body as text. */
	public String getResponse() throws IOException {
		if (responseText == null) {
			execute();
			ResponseBody body = response.body();
			// Reads the whole body once and keeps the text, since a body can be read only once; a
			// missing body gives an empty text.
			responseText = body != null ? body.string() : "";
		}
		return responseText;
	}

	/** What a failed request tells: the response's text, else its status message. */
	public String getErrorText() {
		// Checked before the body, so a refused token is reported even when the server sent text;
		// e.g. tokenType "Bearer" with status 401 gives "Bearer token refused (401 ...)".
		if (tokenType != null && (statusCode == 401 || statusCode == 403)) {
			return tokenType + " token refused (" + statusCode + " " + statusMessage + ")";
		}
		try {
			// This sends the request if it was not sent yet. Any failure there, including a
			// missing URL, is swallowed, and the status message is returned instead, which is null
			// before a response.
			String text = getResponse();
			if (text != null && !text.trim().isEmpty()) {
				return text.trim();
			}
		} catch (Exception e) {
			// no body to read; the status message stands
		}
		return statusMessage;
	}

	public String getErrorMessage() { return getErrorText(); }

	/** Releases the response and the request's temporary file. */
	public void close() {
		if (response != null) {
			// Each part is released only if it was made, so close can be called at any stage,
			// including before execute.
			response.close();
		}
		if (bodyStream != null) {
			try {
				bodyStream.close();
			} catch (IOException e) {
				// the file is deleted below
			}
		}
		if (bodyFile != null) {
			bodyFile.delete();
		}
	}

	public void disconnect() { close(); }
	public void release() { close(); }
}

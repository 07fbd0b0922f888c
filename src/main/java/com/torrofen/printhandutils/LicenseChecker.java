/*
 * Asks the licence server about a key. It builds an XML query with the key, the device id, the
 * package name and a premium flag, posts it, and reads the result code and bound device id from
 * the XML answer. check and checkPremium differ only in that flag. Each call makes one blocking
 * network request, so it must run off the main thread. Any failure, from building the query to
 * parsing the answer, ends in null.
 */
package com.torrofen.printhandutils;

import android.content.Context;
import android.util.Pair;

import com.torrofen.printservice.PrintersManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the licence server about a licence key for this device. The answer is the server's response
 * code (100: the licence is valid for this device) and the device id the server bound it to.
 */
public class LicenseChecker {

	private static final String URL_CHECK = "https://service.example/php/CheckLicense.php";
	/**
	 * Used for both connecting and reading: 15 000 ms.
	 */
	private static final int TIMEOUT = 15 * 1000;

	private final Context context;

	public LicenseChecker(Context context) {
		this.context = context;
	}

	/** Checks the licence key; null when the server could not be asked or gave no answer. */
	public Pair<Integer, String> check(String ltid) {
		return ask(ltid, false);
	}

	/** Checks the licence key as a premium licence; null when the server could not be asked. */
	public Pair<Integer, String> checkPremium(String ltid) {
		return ask(ltid, true);
	}

	private Pair<Integer, String> ask(String ltid, boolean premium) {
		HttpURLConnection connection = null;
		try {
			Document query = XmlUtils.newDocument();
			Element data = query.createElement("data");
			query.appendChild(data);
			// A null key is sent as an empty ltid element.
			XmlUtils.addTextChild(data, "ltid", ltid != null ? ltid : "");
			XmlUtils.addTextChild(data, "dev_id", PrintersManager.getDeviceId());
			XmlUtils.addTextChild(data, "package", context.getPackageName());
			XmlUtils.addTextChild(data, "premium", premium ? "1" : "0");

			connection = (HttpURLConnection) new URL(URL_CHECK).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			// The body must be written and closed before getResponseCode, which sends the request
			// and waits for the status.
			OutputStream out = connection.getOutputStream();
			try {
				XmlUtils.write(query, out);
			} finally {
				out.close();
			}
			// Any status other than 200 gives null without reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				Element response = XmlUtils.parse(in).getDocumentElement();
				String result = XmlUtils.getChildText(response, "result");
				if (result == null) {
					return null;
				}
				// The code is trimmed before parsing, so " 100 " becomes 100. Text that is not a
				// number throws, which the catch below turns into null. A missing device_id leaves
				// the pair's second value null.
				return new Pair<Integer, String>(Integer.valueOf(result.trim()), XmlUtils.getChildText(response, "device_id"));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.logError(e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

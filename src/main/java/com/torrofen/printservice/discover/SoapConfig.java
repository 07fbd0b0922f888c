/*
 * Logs an account in to the business print server and turns its answer into printers. The
 * constructors store the credentials and filters and, as a side effect, set the static serviceUrl.
 * run builds one GetPrinters request, sends it and hands the answer to the callback in order: the
 * optional message, then the parameters map, then the printer list. Any exception, including an
 * empty answer, is logged and becomes a no-connection failure, and onFinish is called last in
 * every case.
 */
package com.torrofen.printservice.discover;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.LicenseCallback;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.util.MemoryUtils;
import com.torrofen.printservice.util.SoapMessage;
import com.torrofen.printservice.util.SoapService;
import com.torrofen.printservice.util.User;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The business print server (SOAP): its address ({@link #serviceUrl}, which the business driver
 * sends jobs to) and the search of the printers an account may use there. A search logs in with
 * the account's name and password (and the optional filters) in one "GetPrinters" call; the
 * answer's data holds an optional "message" for the user, "parameters" (settings, one child each)
 * and "printer" elements, each a business printer (type 8) with id "PUBLIC-ID@SERVER".
 */
public class SoapConfig extends DiscoverThread {

	/** The address of the business server's SOAP service. */
	public static String serviceUrl;

	private final SharedPreferences prefs;
	private final String appId;
	private final String username;
	private final String password;
	private final String server;
	private final boolean useSSL;
	private final LicenseCallback callback;
	/**
	 * Filter names mapped to values; it is a HashMap, so the order of these elements in the
	 * request is not fixed, and only the filter constructor fills it.
	 */
	private final Map<String, String> filters = new HashMap<String, String>();

	/** Sets the server; the search is not run. */
	public SoapConfig(Context context, int timeout, String server, boolean useSSL, LicenseCallback callback) {
		// Even without credentials this still sets the shared serviceUrl, which PrinterDiscover
		// reads.
		this(context, timeout, null, null, null, null, server, useSSL, callback);
	}

	/** A search of the account's printers on the server. */
	public SoapConfig(Context context, int timeout, SharedPreferences prefs, String appId, String username, String password,
			String server, boolean useSSL, LicenseCallback callback) {
		super(context, timeout, null);
		this.prefs = prefs;
		this.appId = appId;
		this.username = username;
		this.password = password;
		this.server = server;
		this.useSSL = useSSL;
		this.callback = callback;
		// Every construction overwrites the static address, so the last SoapConfig made decides
		// where later requests from either discovery class go.
		serviceUrl = urlOf(server, useSSL);
	}

	/** A search with filters: printer name, model, location, maker, client, partner, page and token. */
	public SoapConfig(Context context, int timeout, SharedPreferences prefs, String appId, String username, String password,
			String server, boolean useSSL, String printerName, String modelFilter, String locationFilter,
			String manufacturerFilter, String clientID, String partner, String model, String page, String token,
			LicenseCallback callback, boolean pppt) {
		this(context, timeout, prefs, appId, username, password, server, useSSL, callback);
		filters.put("printer-name", printerName);
		filters.put("model-filter", modelFilter);
		filters.put("location-filter", locationFilter);
		filters.put("manufacturer-filter", manufacturerFilter);
		filters.put("client-id", clientID);
		filters.put("partner", partner);
		filters.put("model", model);
		filters.put("page", page);
		filters.put("token", token);
		// Always set, so this constructor always sends a "pppt" element, as "1" or "0"; the other
		// values may be null and are then left out of the request.
		filters.put("pppt", pppt ? "1" : "0");
	}

	/** The service address of a server given as a host (and path) or as a whole URL. */
	static String urlOf(String server, boolean useSSL) {
		if (server == null) {
			return null;
		}
		return server.contains("://") ? server : (useSSL ? "https://" : "http://") + server;
	}

	@Override
	public void run() {
		super.run();
		Result result = Result.OK;
		try {
			SoapMessage request = new SoapMessage("GetPrinters", "Param", "data");
			Element data = request.getDataElement();
			XmlUtils.addTextChild(data, "app-id", appId);
			XmlUtils.addTextChild(data, "login", username);
			XmlUtils.addTextChild(data, "password", password);
			for (Map.Entry<String, String> filter : filters.entrySet()) {
				// Null filters are skipped, so the constructors without filters send only the app
				// id, login and password.
				if (filter.getValue() != null) {
					XmlUtils.addTextChild(data, filter.getKey(), filter.getValue());
				}
			}
			Element reply = new SoapService(serviceUrl, "PS4Android", false).call(request).getDataElement();
			if (reply == null) {
				throw new Exception("No answer from " + serviceUrl);
			}
			String message = XmlUtils.getChildText(reply, "message");
			if (message != null) {
				callback.onMessage(message);
			}
			Element parameters = XmlUtils.getChild(reply, "parameters");
			if (parameters != null) {
				Map<String, String> values = new HashMap<String, String>();
				NodeList children = parameters.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					Node child = children.item(i);
					// Only element children count; text and whitespace between them are skipped,
					// and a repeated name keeps its last value.
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						values.put(child.getNodeName(), child.getTextContent());
					}
				}
				callback.onParameters(values);
			}
			// One User holding the login's credentials, shared by every printer whose own data did
			// not set an owner.
			User owner = new User();
			owner.login = username;
			owner.password = password;
			List<PrinterBase> printers = new ArrayList<PrinterBase>();
			NodeList items = reply.getElementsByTagName("printer");
			// The loop stops once destroyed is set, and the printers read so far are still
			// reported below.
			for (int i = 0; i < items.getLength() && !destroyed; i++) {
				Printer printer = new Printer(8);
				// The server string as given to the constructor is passed as the suffix, not the
				// built serviceUrl.
				printer.loadWithSuffix((Element) items.item(i), server);
				if (printer.owner == null) {
					printer.owner = owner;
				}
				printers.add(printer);
			}
			callback.onPrintersFound(printers);
		} catch (Exception e) {
			MemoryUtils.log(getName(), String.valueOf(e));
			result = failure(ResultType.ERROR_NO_CONNECTION, e);
		} finally {
			callback.onFinish(result);
		}
	}

	@Override
	public void cancel() {
	}
}

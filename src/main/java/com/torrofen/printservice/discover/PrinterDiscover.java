/*
 * Asks the print server for one printer by its id and reports what comes back. run splits the
 * printer's primary id at its last '@' and sends the part before it, with the session token, in a
 * GetPrinter call to the static SoapConfig.serviceUrl, which a SoapConfig constructor sets. Each
 * returned printer element is loaded with the part after the '@' as suffix. The callback gets
 * onPrintersFound only on success, and it gets onFinish in every case, with OK or a no-connection
 * failure.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.LicenseCallback;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.util.MemoryUtils;
import com.torrofen.printservice.util.SoapMessage;
import com.torrofen.printservice.util.SoapService;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a printer of the print server again (type 13): asks the server ({@link SoapConfig#serviceUrl})
 * with the session token for the printer's id in one "GetPrinter" call; the answer's data holds
 * the "printer" element, read as in {@link SoapConfig}.
 */
public class PrinterDiscover extends DiscoverThread {

	private final PrinterBase printer;
	private final String token;
	private final LicenseCallback callback;

	public PrinterDiscover(Context context, PrinterBase printer, String token, int timeout, LicenseCallback callback) {
		super(context, timeout, null);
		this.printer = printer;
		this.token = token;
		this.callback = callback;
	}

	@Override
	public void run() {
		super.run();
		Result result = Result.OK;
		try {
			// A printer that is not a Printer throws ClassCastException here, which ends as the
			// no-connection failure below.
			String id = ((Printer) printer).getPrimaryId();
			// An '@' at index 0, or none at all, counts as no suffix; e.g. "P1@srv" asks for "P1"
			// and loads the answer with the suffix "srv".
			int at = id.lastIndexOf('@');
			SoapMessage request = new SoapMessage("GetPrinter", "Param", "data");
			Element data = request.getDataElement();
			XmlUtils.addTextChild(data, "token", token);
			XmlUtils.addTextChild(data, "printer", at > 0 ? id.substring(0, at) : id);
			Element reply = new SoapService(SoapConfig.serviceUrl, "PS4Android", false).call(request).getDataElement();
			if (reply == null) {
				throw new Exception("No answer from " + SoapConfig.serviceUrl);
			}
			List<PrinterBase> printers = new ArrayList<PrinterBase>();
			NodeList items = reply.getElementsByTagName("printer");
			for (int i = 0; i < items.getLength(); i++) {
				Printer found = new Printer(13);
				found.loadWithSuffix((Element) items.item(i), at > 0 ? id.substring(at + 1) : "");
				printers.add(found);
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

/*
 * Gives the printer drivers two memory steps and a debug log, and keeps the saved printers in the
 * app's files directory. A save puts the printer in the static current or recent slot and rewrites
 * the whole xml file from both slots, so every save writes every printer; the current printer may
 * also get a serialized copy, which loading tries first. The load methods fill the same slots, so
 * they must run before any save if the earlier printers are to be kept. Every file step needs
 * context to be set first.
 */
package com.torrofen.printservice.util;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.util.Log;

import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.Printer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Memory steps of the drivers' band loops, and the print engine's log. Drivers collect garbage
 * before each allocation, and free the app's caches once when even small bands do not fit; they
 * call both under several names.
 */
public final class MemoryUtils {

	/** The application context, set by PrintersManager. */
	public static Context context;

	private MemoryUtils() {
	}

	public static void collectGarbage() {
		System.gc();
	}

	/** Asks every component of the app that keeps a cache (images, fonts ...) to drop it. */
	public static void freeCaches() {
		// Without a context only the garbage collection runs; the context's application object
		// must be an Application for the cast.
		if (context != null) {
			((Application) context.getApplicationContext()).onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
		}
		System.gc();
	}

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	/**
	 * The names the drivers use: this group only collects garbage, and the group from
	 * releaseCaches on also drops caches.
	 */
	public static void freeMemory() { collectGarbage(); }
	public static void gc() { collectGarbage(); }
	public static void releaseMemory() { collectGarbage(); }
	public static void trimMemory() { collectGarbage(); }
	public static void freeRam() { collectGarbage(); }
	public static void reduceMemoryUsage() { collectGarbage(); }
	public static void checkMemory() { collectGarbage(); }
	public static void releaseCaches() { freeCaches(); }
	public static void clearCaches() { freeCaches(); }
	public static void warnLowMemory() { freeCaches(); }
	public static void reportLowMemory() { freeCaches(); }
	public static void showLowMemoryWarning() { freeCaches(); }
	public static void reserveMemory() { freeCaches(); }

	// Saved printers. The current printer and the recent ones are kept as xml (Printer.saveToXml) in
	// PRINTERS_FILE; a current printer with a driver is also kept serialized in CURRENT_FILE, so it
	// comes back with its driver and options (Printer.restore) before the search finds it again.

	public static final String PRINTERS_FILE = "printers.xml";
	public static final String CURRENT_FILE = "current_printer.ser";

	private static PrinterBase savedCurrent;
	private static LinkedList<PrinterBase> savedRecent = new LinkedList<PrinterBase>();

	/** Saves a printer whose options changed, wherever it is kept (current or recent). */
	public static synchronized void save(Printer printer) {
		// A printer that is neither the current one nor among the recent ones is not saved at all.
		if (printer == savedCurrent || (savedCurrent != null && printer.equals(savedCurrent))) {
			saveCurrentPrinter(printer);
		} else if (savedRecent.contains(printer)) {
			saveRecentPrinters(savedRecent);
		}
	}

	public static synchronized void saveCurrentPrinter(PrinterBase printer) {
		savedCurrent = printer;
		File serialized = new File(context.getFilesDir(), CURRENT_FILE);
		// The old copy goes first, so a printer that no longer has a driver or a transport does
		// not come back from a stale serialized copy.
		serialized.delete();
		if (printer instanceof Printer && ((Printer) printer).hasDriver() && printer.getCurrentTransportTypeName() != null) {
			try {
				ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(serialized));
				try {
					out.writeObject(printer);
				} finally {
					out.close();
				}
			} catch (Exception e) {
				// the xml copy below still keeps the printer
				serialized.delete();
				PrintersManager.logError(e);
			}
		}
		// The xml file is rewritten in every case, even when serializing failed.
		writePrinters();
	}

	public static synchronized void saveRecentPrinters(LinkedList<PrinterBase> printers) {
		savedRecent = printers;
		writePrinters();
	}

	/** The saved current printer, or null. */
	public static synchronized PrinterBase loadCurrentPrinter() {
		// Cleared first, so a failed read of both copies leaves no earlier current printer behind.
		savedCurrent = null;
		File serialized = new File(context.getFilesDir(), CURRENT_FILE);
		if (serialized.exists()) {
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(serialized));
				try {
					savedCurrent = Printer.restore(in, context);
				} finally {
					in.close();
				}
				return savedCurrent;
			} catch (Exception e) {
				// an older or broken copy: the xml one is read instead
				PrintersManager.logError(e);
			}
		}
		// Fallback: the printer element inside the current element of the xml file.
		Element root = readPrinters();
		if (root != null) {
			Element printer = XmlUtils.getChild(XmlUtils.getChild(root, "current"), "printer");
			if (printer != null) {
				savedCurrent = new Printer(printer);
			}
		}
		return savedCurrent;
	}

	/** The saved recent printers, most recent first. */
	public static synchronized LinkedList<PrinterBase> loadRecentPrinters() {
		LinkedList<PrinterBase> printers = new LinkedList<PrinterBase>();
		Element root = readPrinters();
		Element recent = root != null ? XmlUtils.getChild(root, "recent") : null;
		if (recent != null) {
			NodeList nodes = recent.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// Only direct printer children count; text nodes and other elements are skipped,
				// and a printer that fails to build is logged and left out while the rest still
				// load.
				if (node.getNodeType() == Node.ELEMENT_NODE && "printer".equals(node.getNodeName())) {
					try {
						printers.add(new Printer((Element) node));
					} catch (Exception e) {
						PrintersManager.logError(e);
					}
				}
			}
		}
		// Replaces the recent slot, so the next write of the file holds exactly these printers.
		savedRecent = printers;
		return printers;
	}

	/**
	 * Adds the printers of an older printers file (printer elements as Printer.saveToXml writes them)
	 * to the recent printers, and renames the file so it is imported once.
	 */
	public static synchronized void importPrinters(File file) {
		try {
			InputStream in = new FileInputStream(file);
			Document document;
			try {
				document = XmlUtils.parse(in);
			} finally {
				in.close();
			}
			// The imported printers go after the saved recent ones; those equal to a printer
			// already in the list are skipped, so importing the same printers twice adds nothing.
			LinkedList<PrinterBase> printers = loadRecentPrinters();
			// Finds printer elements at any depth of the file, not only under a recent element.
			NodeList nodes = document.getElementsByTagName("printer");
			for (int i = 0; i < nodes.getLength(); i++) {
				Printer printer = new Printer((Element) nodes.item(i));
				if (!printers.contains(printer)) {
					printers.add(printer);
				}
			}
			saveRecentPrinters(printers);
			// The rename runs only after the save; if it fails, the file keeps its name and the
			// failure is only logged.
			if (!file.renameTo(new File(file.getPath() + ".imported"))) {
				log("MemoryUtils", "could not rename the imported " + file);
			}
		} catch (Exception e) {
			PrintersManager.logError(e);
		}
	}

	/** An address as shown to the user: without its scheme ("socket://", "ipp://" ...) and path. */
	public static String formatAddress(String address) {
		if (address == null) {
			return null;
		}
		int scheme = address.indexOf("://");
		String result = scheme >= 0 ? address.substring(scheme + 3) : address;
		int path = result.indexOf('/');
		return path > 0 ? result.substring(0, path) : result;
	}

	private static Element readPrinters() {
		File file = new File(context.getFilesDir(), PRINTERS_FILE);
		if (!file.exists()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				return XmlUtils.parse(in).getDocumentElement();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			PrintersManager.logError(e);
			return null;
		}
	}

	/** Writes one printer; a printer that can't be written is left out, not the others. */
	private static void writePrinter(Printer printer, Element parent) {
		// Counts the children beforehand, so a failure midway removes only the nodes this printer
		// had added and none of the others.
		int before = parent.getChildNodes().getLength();
		try {
			printer.saveToXml(parent);
		} catch (Exception e) {
			while (parent.getChildNodes().getLength() > before) {
				parent.removeChild(parent.getLastChild());
			}
			PrintersManager.logError(e);
		}
	}

	private static void writePrinters() {
		try {
			Document document = XmlUtils.newDocument();
			Element root = document.createElement("printers");
			document.appendChild(root);
			Element current = XmlUtils.addChild(root, "current");
			// Only Printer instances can be written; any other PrinterBase in either slot is left
			// out of the file.
			if (savedCurrent instanceof Printer) {
				writePrinter((Printer) savedCurrent, current);
			}
			Element recent = XmlUtils.addChild(root, "recent");
			for (PrinterBase printer : savedRecent) {
				if (printer instanceof Printer) {
					writePrinter((Printer) printer, recent);
				}
			}
			File file = new File(context.getFilesDir(), PRINTERS_FILE);
			// Written to a temporary file and renamed over the real one, so a write that fails
			// midway leaves the previous file in place.
			File temp = new File(context.getFilesDir(), PRINTERS_FILE + ".tmp");
			OutputStream out = new FileOutputStream(temp);
			try {
				XmlUtils.write(document, out);
			} finally {
				out.close();
			}
			if (!temp.renameTo(file)) {
				throw new java.io.IOException("can't replace " + file);
			}
		} catch (Exception e) {
			// Failures are only logged; callers never learn that a save did not reach the file.
			PrintersManager.logError(e);
		}
	}
}

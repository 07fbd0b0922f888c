/*
 * Base for printer drivers: it holds a printer's id, name, credentials, job name and transport,
 * plus three PrinterContext settings sets keyed by ContextType. Options added by a subclass go to
 * all three contexts. The getters and setCurrentContextSize act on whichever context
 * setContextType last chose, which is DEFAULT until then. Before printing, checkPrintAllowed
 * checks stored preferences and the host package name, and reports a failed check to the
 * JobMonitor. PictureCanvas lets a Picture be replayed onto a Bitmap.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.preference.PreferenceManager;

import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterContext;
import com.torrofen.printservice.core.printerparameters.PrinterContextFiles;
import com.torrofen.printservice.core.printerparameters.PrinterContextImages;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.transport.Transport;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/** Parent class for all printer drivers
 **/

public abstract class Driver implements Serializable {

	/** Canvas that draws pictures directly onto itself **/
	public static class PictureCanvas extends Canvas {
	    /**
	     * The canvas draws into the given bitmap, so pictures replayed here end up as pixels in
	     * it.
	     */
	    public PictureCanvas(Bitmap b) {
	        super(b);
	    }

	    @Override
	    public void drawPicture(Picture picture) {
	        // Replays the picture's recorded drawing commands through this canvas itself instead
	        // of the base Canvas handling.
	        picture.draw(this);
	    }
	}

	/**	ContextType, based on which particular printer context will be returned	**/
	private ContextType contextType;

	/**	printerContexts	**/
	public Map<ContextType, PrinterContext> printerContexts = new EnumMap<ContextType, PrinterContext>(ContextType.class);

	/**	printer ID	**/
	protected String pid;

	/**	printer name	**/
	protected String printerName;

	/**	specific driver's transport	**/
	protected transient Transport transport;

	/**	specific driver's context***/
	public transient Context context;

	/** Print job name**/
	private String printJobName;

	/**	strings to transfer driver credentials**/
	protected String login;
	/**
	 * Unlike transport and context, login and password are not transient, so they are serialized
	 * with the driver as plain strings.
	 */
	protected String password;

	public String getPid() {
		return pid;
	}
	
	public String getPrinterName() {
		return printerName;
	}

	/**
	 * Return current PrinterContext
	 * @return	PrinterContext
	 */
	public PrinterContext getCurrentPrinterContext() {
		// Returns null if contextType is null or has no stored entry. For DEFAULT, FILES and
		// IMAGES the constructor has already stored a context.
		return printerContexts.get(contextType);
	}

	public PrinterContext getSettings() { return getCurrentPrinterContext(); }

	public ContextType getContextType() {
		return contextType;
	}

	public void setContextType(ContextType contextType) {
		this.contextType = contextType;
	}

	/**
	 * Return particular PrinterContext
	 * @param wc context type
	 * @return	PrinterContext
	 */
	public PrinterContext getPrinterContext(ContextType wc) {
		return printerContexts.get(wc);
	}

	public void setTransport(Transport t) {
		transport = t;
	}

	/** The transport the driver sends its jobs through (null before one is set). */
	public Transport getTransport() {
		return transport;
	}

	/**
	 * Sets printer options
	 * @param option option
	 */
	protected void applyOption(PrinterOption option) {
		// DEFAULT keeps the given instance while FILES and IMAGES get copies, so later changes to
		// one context's option stay in that context. Each get relies on the constructor's three
		// entries still being in the public map.
		printerContexts.get(ContextType.DEFAULT).addOption(option);
		printerContexts.get(ContextType.FILES).addOption(option.copy());
		printerContexts.get(ContextType.IMAGES).addOption(option.copy());
	}

	/**
	 * Constructor
	 */
	public Driver(String pid, String printerName, Transport transport, Context context) {
		this.pid = pid;
		this.printerName = printerName;
		// transport and context are transient, so both are null after deserialization until they
		// are set again. isLicensed needs context.
		this.transport = transport;
		this.context = context;
		// Starting on DEFAULT lets getCurrentPrinterContext return a context before any
		// setContextType call.
		this.contextType = ContextType.DEFAULT;
		printerContexts.put(ContextType.DEFAULT, new PrinterContext(ContextType.DEFAULT));
		printerContexts.put(ContextType.FILES, new PrinterContextFiles());
		printerContexts.put(ContextType.IMAGES, new PrinterContextImages());
	}

	/**
	 * Sets driver credentials
	 */
	public void setCredentials(String login, String password) {
		this.login = login;
		this.password = password;
	}

	/**
	 * Sets driver print job name
	 */
	public void setPrintJobName(String printJobName) {
		this.printJobName = printJobName;
	}

	/**
	 * Gets driver print job name
	 */
	public String getPrintJobName() {
		return this.printJobName;
	}

	/**
	 * Prepare job
	 * Default method has no implementation
	 */
	public void onPrepare(int step, int totalSteps, int code) {
		// no implementation
	}

	/**
	 * Checks if printing of selected document(s) is allowed.
	 * If it is not, reports {@link Result#PRINTING_ERROR} with {@link ResultType#ERROR_FREE_VERSION}
	 * to the job monitor and returns <code>false</code>.
	 * @param pageRenderers pages of the job
	 * @param done number of pages
	 * @param jobMonitor monitor that receives the error result
	 * @return allow printing
	 */
	public boolean checkPrintAllowed(Vector<PageRenderer> pageRenderers, int done, JobMonitor jobMonitor) {
		if (!isLicensed()) {
			Result res = Result.PRINTING_ERROR;
			res.setType(ResultType.ERROR_FREE_VERSION);
			// Ends the job with the error result, passing the job's page count and 0.
			jobMonitor.finish(res, pageRenderers.size(), 0);
			return false;
		}
		return true;
	}

	/**
	 * Checks whether a purchase code is stored in preferences
	 * or the host app's package name belongs to a licensed build.
	 * @return <code>true</code> if printing is allowed
	 */
	private boolean isLicensed() {
		// A missing key reads as an empty string, which matches neither accepted code, so the
		// check moves on to the package-name tests.
		String purchaseCodeStored = PreferenceManager.getDefaultSharedPreferences(context).getString("result", "");
		if (purchaseCodeStored.equals("255") || purchaseCodeStored.equals(String.valueOf(100))) {
			return true;	// results for purchase product
		} else if (context.getPackageName().contains("com.torrofen.printhand.premium")) {
				return true;
		} else if (context.getPackageName().contains("com.torrofen.printhand")) {
				return true;
		} else if (context.getPackageName().contains("com.hammermill.premium")) {
				return true;	// premium
		} else if (context.getPackageName().contains("com.happy2print.premium")) {
				return true;	// premium
		}
		return false;
	}

	/**
	 * Driver must set selected by user paper size (or other) to match current PrinterContext
	 * @param w paper size (points)
	 * @param h paper size (points)
	 */
	public void setCurrentContextSize(int w, int h) {
		// Delegates to the current context, so call setContextType first when the size should
		// apply to FILES or IMAGES.
		getCurrentPrinterContext().selectPaperForSize(w, h);
	}

	/**
	 * Returns the alternative paper format for US and Canadian locales,
	 * except for the "thermofisher" and "australian_post" vendors.
	 * @param defaultFormat paper used by default
	 * @param altFormat paper used for US and Canadian locales
	 * @return chosen paper size
	 */
	protected Paper choosePaper(Paper defaultFormat, Paper altFormat) {
		Locale locale = Locale.getDefault();
		// The vendor check runs first, so for these two vendors the default paper is used even
		// under a US locale.
		if (PrintersManager.getVendor().equals("thermofisher") || PrintersManager.getVendor().equals("australian_post")) {
			return defaultFormat;
		} else if (locale.equals(Locale.CANADA) || locale.equals(Locale.CANADA_FRENCH) || locale.equals(Locale.US)) {
			return altFormat;
		} else {
			return defaultFormat;
		}
	}


}

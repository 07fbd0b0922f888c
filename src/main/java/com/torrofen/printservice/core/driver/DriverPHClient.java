/*
 * Drives a network printer whose description arrives as XML from the transport: the constructor
 * turns that XML into paper, tray, print-mode and duplex options, and keeps the printer's
 * capability attributes in a map. Printing posts an XML job description on a job connection, reads
 * back a job id, then uploads each page as JPEG data on its own page connection. The capabilities
 * map decides which colour and duplex choices exist and whether a page goes up as a series of JPEG
 * stripes or as one JPEG. checkPrintAllowed owns the preallocated bitmaps and the job connection,
 * and sendPages does the per-page rendering, upload and retrying.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Pair;

import com.torrofen.printhandutils.DirectoryUtils;
import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.intentapi.Result;
import com.torrofen.printservice.R;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.printerparameters.Tray;
import com.torrofen.printservice.core.transport.NetworkTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.torrofen.printservice.util.CountingOutputStream;
import com.torrofen.printservice.util.MemoryUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DriverPHClient extends DriverPH {

	/**
	 * Attribute name to attribute value from the printer's capabilities element; checked later
	 * against "1" for colour and duplex and against "true" for stripes.
	 */
	private Hashtable<String,String> capabilities;

	public DriverPHClient(String id, String manufacturer, Transport transport,
			Context context) {
		super(id, manufacturer, transport, context);

		// The transport must be a NetworkTransport, otherwise this cast throws; every option below
		// is read from the "details" child of its printer info.
		Element printer = XmlUtils.getChildElement(((NetworkTransport) transport).getPrinterInfo(), "details");

		capabilities = new Hashtable<String, String>();
		// fetch printer capabilities
		Element xmlCapabilities = XmlUtils.getChildElement(printer, "capabilities");
		// Without a capabilities element the map stays empty, so the colour, duplex and stripes
		// checks all come out false.
		if (xmlCapabilities != null) {
			NamedNodeMap attrs = xmlCapabilities.getAttributes();
			for (int i=0; i<attrs.getLength(); i++) {
				Node n = attrs.item(i);
				capabilities.put(n.getNodeName(), n.getNodeValue());
			}
		}

		PrinterOption paperPO = new PrinterOption(context, "paper", R.string.parameter_paper, true);
		PrinterOption pmPO = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
		PrinterOption trayPO = new PrinterOption(context, "tray", R.string.parameter_tray, false);
		PrinterOption duplexPO = new PrinterOption(context, "duplexmode", R.string.parameter_duplexmode, false);

		Element papers = XmlUtils.getChildElement(printer, "paper-formats");
		if (papers != null) {
			String defid = papers.getAttribute("default");
			NodeList nl = papers.getElementsByTagName("paper");
			int length = nl.getLength();
			// Falls back to "paper-format" elements when the list has no "paper" elements.
			if (length == 0) {
				nl = papers.getElementsByTagName("paper-format");
				length = nl.getLength();
			}
			for (int i=0; i<length; i++) {
				Paper p = Paper.fromXml(context, (Element) nl.item(i));
				// Entries that Paper.fromXml returns as null are skipped.
				if (p != null) {
					paperPO.addValue(p);
					// Each paper whose id equals the default attribute becomes default and
					// current, so with duplicate ids the last match wins; a failing setValue is
					// only reported and parsing goes on.
					if (p.getId().equals(defid)) {
						paperPO.setDefaultValue(p);
						try {
							paperPO.setValue(p, false);
						} catch (Exception e) {
							PrintersManager.reportException(e);
						}
					}
				}
			}
			// When no parsed paper matched the default attribute, the first one parsed becomes
			// default and current.
			if (paperPO.getDefaultValue() == null && paperPO.getValuesList().size() > 0) {
				Paper defPaper = (Paper) paperPO.getValuesList().get(0);
				paperPO.setDefaultValue(defPaper);
				try {
					paperPO.setValue(defPaper, false);
				} catch (Exception e) {
					PrintersManager.reportException(e);
				}
			}
		}
		// Built-in list used when the XML gave no usable paper or had no paper-formats element;
		// each printable rectangle covers the whole sheet.
		if (paperPO.getValuesList().size() == 0) {
			Paper p = new Paper(context, "photo", R.string.paper_photo, 288, 432, new Rect(0, 0, 288, 432), "");
			paperPO.addValue(p);
			p = new Paper(context, "l", R.string.paper_l, 252, 360, new Rect(0, 0, 252, 360), "");
			paperPO.addValue(p);
			p = new Paper(context, "letter", R.string.paper_letter, 612, 792, new Rect(0, 0, 612, 792), "");
			Paper papertemp = p;
			paperPO.addValue(p);
			p = new Paper(context, "a4", R.string.paper_a4, 595, 842, new Rect(0, 0, 595, 842), "");
			Paper paperTemp2 = p;
			paperPO.addValue(p);
			p = new Paper(context, "legal", R.string.paper_legal, 612, 1008, new Rect(0, 0, 612, 1008), "");
			paperPO.addValue(p);
			p = new Paper(context, "a3", R.string.paper_a3, 842, 1190, new Rect(0, 0, 842, 1190), "");
			paperPO.addValue(p);
			p = new Paper(context, "ledger", R.string.paper_ledger, 792, 1224, new Rect(0, 0, 792, 1224), "");
			paperPO.addValue(p);
			p = new Paper(context, "b4", R.string.paper_b4, 729, 1033, new Rect(0, 0, 729, 1033), "");
			paperPO.addValue(p);
			// choosePaper, from the base class, picks between the A4 and Letter entries kept
			// above, and its pick becomes default and current.
			p = choosePaper(paperTemp2, papertemp);
			paperPO.setDefaultValue(p);
			try {
				paperPO.setValue(p, false);
			} catch (Exception e) {
				PrintersManager.reportException(e);
			}
		}
		// Sorting happens after the default is chosen, so the first-entry fallback above refers to
		// XML order, not sorted order.
		paperPO.sortValues();
		Element bins = XmlUtils.getChildElement(printer, "bins");
		if (bins != null) {
			String defbin = bins.getAttribute("default");
			NodeList bin = bins.getElementsByTagName("bin");
			int length = bin.getLength();
			for (int i=0; i<length; i++) {
				Tray t = Tray.fromXml(context, (Element) bin.item(i));
				trayPO.addValue(t);
				if (t.getId().equals(defbin)) {
					trayPO.setDefaultValue(t);
				}
			}
			trayPO.sortValues();
		}
		// A placeholder tray with an empty id; buildJobDocument leaves out the bin element for an
		// empty id.
		if (trayPO.getValuesList().size() == 0) {
			trayPO.addValue(new Tray(context, "", R.string.tray_default, ""));
		}
		if (trayPO.getDefaultValue() == null && trayPO.getValuesList().size() > 0) {
			trayPO.setDefaultValue((OptionValue) trayPO.getValuesList().get(0));
		}

		// Mode "0" is always offered and is the default; grayscale "1" and colour "2" are added
		// only when the colour capability is "1".
		PrintoutMode pm = new PrintoutMode(context, "0", R.string.printoutmode_default, "200", "");
		pmPO.addValue(pm);
		pmPO.setDefaultValue(pm);
		if ("1".equals(capabilities.get("color"))) {
			pm = new PrintoutMode(context, "1", R.string.printoutmode_grayscale, "200", "");
			pmPO.addValue(pm);
			pm = new PrintoutMode(context, "2", R.string.printoutmode_color, "200", "");
			pmPO.addValue(pm);
		}

		// Duplex "1" is offered only when the duplex capability is "1"; duplex off "0" is always
		// added and is the default.
		if ("1".equals(capabilities.get("duplex"))) {
			DuplexMode dm = new DuplexMode(context, "1", R.string.duplexmode_on, false, "");
			duplexPO.addValue(dm);
		}
		DuplexMode dm = new DuplexMode(context, "0", R.string.duplexmode_off, false, "");
		duplexPO.addValue(dm);
		duplexPO.setDefaultValue(dm);

		// Registered with the base class; checkPrintAllowed reads them back by these ids through
		// getCurrentPrinterContext.
		this.applyOption(paperPO);
		this.applyOption(pmPO);
		this.applyOption(trayPO);
		this.applyOption(duplexPO);
	}

	/**
	 * Returns false only when the base class refuses; otherwise it returns true even on failure
	 * and reports the outcome through jobMonitor.onJobFinished.
	 */
	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> pagesVector, int copies, JobMonitor jobMonitor) {
		if ( ! super.checkPrintAllowed(pagesVector, copies, jobMonitor)) return false;

		HttpTransportBase connection = null;
		Result result = Result.OK;
		jobMonitor.onStart();
		jobMonitor.onPrepare();
		int pagesPrinted = 0;
		boolean canSendStripes = capabilities != null && "true".equals(capabilities.get("stripes"));
		Bitmap bitmap = null;
		Bitmap bitmapAlt = null;
		String errorMessage = null;
		try {
			Paper paper = (Paper) getCurrentPrinterContext().getPaperOption().getValue();
			PrintoutMode pm = (PrintoutMode) getCurrentPrinterContext().getOption("printoutmode").getValue();
			Tray tray = (Tray) getCurrentPrinterContext().getOption("tray").getValue();
			DuplexMode dm = (DuplexMode) getCurrentPrinterContext().getOption("duplexmode").getValue();

			// resolution is either "N" or "XxY"
			int xResolution;
			// "200" gives x = y = 200; "300x600" gives x = 300 and y = 600. A malformed value
			// throws NumberFormatException, which the catch below turns into a job error.
			int extDelim = pm.resolution.indexOf("x");
			if (extDelim >= 0) {
				xResolution = Integer.parseInt(pm.resolution.substring(0, extDelim));
			} else {
				xResolution = Integer.parseInt(pm.resolution);
			}
			int yResolution = extDelim < 0 ? xResolution : Integer.parseInt(pm.resolution.substring(extDelim + 1));

			Pair printBitmaps;
			int[] printRects;
			// Stripe mode gets one bitmap; otherwise a pair is used, the first holding the whole
			// page and the second each rendered stripe. The int array supplies strip height,
			// offsets and page size at the indices read below.
			if (canSendStripes) {
				printBitmaps = createPageBitmap(xResolution, yResolution);
				bitmap = (Bitmap) printBitmaps.second;
				printRects = (int[]) printBitmaps.first;
			} else {
				printBitmaps = createBitmapPair(xResolution, yResolution);
				bitmap = ((Bitmap[]) printBitmaps.second)[0];
				bitmapAlt = ((Bitmap[]) printBitmaps.second)[1];
				printRects = (int[]) printBitmaps.first;
			}
			int stripHeight = printRects[0];
			int offsetLeft = printRects[1];
			int offsetTop = printRects[3];
			int pageWidth = printRects[5];
			int pageHeight = printRects[6];

			// A null bitmap ends the job with the out-of-memory message before any connection is
			// opened.
			if (bitmap == null) {
				errorMessage = context.getString(R.string.error_oom);
			} else {
				connection = ((NetworkTransport) transport).openJobConnection();

				// The job XML is written to the connection before sendRequest; the response's job
				// element carries the id that every page connection needs.
				XmlUtils.writeDocument(buildJobDocument(paper, tray, pm, dm, canSendStripes, copies), connection.getOutputStream());

				connection.sendRequest();
				int rc = connection.getResponseCode();

				if ( ! connection.isResponseOk()) {
					String errorPhrase = connection.getResponseMessage();
					throw new Exception("HTTP error " + rc + (errorPhrase != null ? ": " + errorPhrase : ""));
				}

				// The job connection is done once the response is parsed; each page opens its own
				// connection.
				Document response = XmlUtils.parseDocument(connection.getInputStream());
				if (connection != null) {
					connection.disconnect();
				}
				Element job = XmlUtils.getChildElement(response.getDocumentElement(), "job");
				String jobId = job.getAttribute("id");

				// Cancellation is checked between pages; a page already in progress stops inside
				// sendPages.
				for (int i=0; i<pagesVector.size() && ! jobMonitor.isCancelled(); i++) {
					PageRenderer page = pagesVector.elementAt(i);
					jobMonitor.onPageProgress(i, 0);

					sendPages(page, jobMonitor, bitmap, bitmapAlt, canSendStripes, stripHeight, pageHeight,
							pageWidth, offsetLeft, offsetTop, connection, jobId, i, pagesVector.size());
					pagesPrinted++;
				}

				jobMonitor.onPagesSent();
			}

		} catch (Exception e) {
			// Any exception, including a page's HTTP error rethrown by sendPages, ends the whole
			// job with its message.
			e.printStackTrace();
			errorMessage = e.getMessage();
			PrintersManager.reportException(e);
		} finally {
			if (bitmap != null) bitmap.recycle();
			if (bitmapAlt != null) bitmapAlt.recycle();

			try {
				// The connection seen here is still the job connection, because sendPages
				// reassigns only its own parameter.
				transport.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (connection != null) {
				connection.disconnect();
			}
		}

	    if (errorMessage != null) {
	    	result = Result.PRINTING_ERROR;
	    	ResultType error = ResultType.ERROR_INTERNAL;
	    	// A message such as "failed to connect" is classed as printer unreachable; any other
	    	// message is an internal error.
	    	if (errorMessage.contains("failed to connect")
	    			|| errorMessage.contains("Connection timed out")
	    			|| errorMessage.contains("Host is down")) {
	    		error = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
	    	}
	    	error.setMessage(errorMessage);
	    	result.setType(error);
	    }
	    // Cancellation overrides any error result and reports zero pages printed.
	    jobMonitor.onJobFinished(jobMonitor.isCancelled() ? Result.CANCEL : result, pagesVector.size(), jobMonitor.isCancelled() ? 0 : pagesPrinted);
	    return true;
	}

	/**
	 * Builds a document with a data root holding one job element whose text children describe the
	 * print job.
	 */
	private Document buildJobDocument(Paper paper, Tray tray,
			PrintoutMode pm, DuplexMode dm, boolean canSendStripes, int copies)
			throws Exception {
		Document doc = XmlUtils.newDocument();
		Element data = doc.createElement("data");
		doc.appendChild(data);
		data.setAttribute("xmlns", "");
		Element job = XmlUtils.addElement(data, "job");

		XmlUtils.addTextElement(job, "document", "Printed from Android Device");
		// The printer name is the transport address up to "@"; an address with no "@" makes
		// substring throw, which checkPrintAllowed reports as a job error.
		XmlUtils.addTextElement(job, "printer", transport.getAddress().substring(0, transport.getAddress().indexOf("@")));

		String paperFormat = paper.getId();
		// An empty paper id is sent as "0".
		XmlUtils.addTextElement(job, "paper-format", "".equals(paperFormat) ? "0" : paperFormat);
		XmlUtils.addTextElement(job, "paper-orientation", "1");
		// Only a drv_params of "true", in any case, adds explicit width and height.
		if (Boolean.parseBoolean(paper.drv_params)) {
			XmlUtils.addTextElement(job, "width", String.valueOf(paper.width));
			XmlUtils.addTextElement(job, "height", String.valueOf(paper.height));
		}

		if ( ! "".equals(tray.getId())) XmlUtils.addTextElement(job, "bin", tray.getId());
		if (canSendStripes)
			XmlUtils.addTextElement(job, "stripes", "1");

		// "jpg" matches the JPEG compression that sendPages uses for every page.
		XmlUtils.addTextElement(job, "transport", "jpg");
		XmlUtils.addTextElement(job, "pack", "0");
		XmlUtils.addTextElement(job, "encrypt", "0");
		XmlUtils.addTextElement(job, "copies", String.valueOf(copies));
		if ( ! "".equals(pm.getId())) XmlUtils.addTextElement(job, "color", pm.getId());
		if ( ! "".equals(dm.getId())) XmlUtils.addTextElement(job, "duplex", dm.getId());

		return doc;
	}

	/**
	 * Makes up to four attempts per page with waits of 1, 2 and 3 seconds between them; errors
	 * whose message contains "HTTP" are rethrown at once. If cancelled, it returns without
	 * throwing.
	 */
	private void sendPages(PageRenderer pr, JobMonitor progress, Bitmap stripToPrint, Bitmap alternateStripToPrint, boolean isClientStripes, int stripHeight,
			int pageHeight, int pageWidth, int offsetLeft, int offsetTop, HttpTransportBase connection, String jobId, int pageIndex, int pageCount)
			throws Exception {

		int retryCount = 0;

		while (retryCount <= 3 && ! progress.isCancelled()) {
			try {
				File tmpStripFile = null;
				try {
					// Every attempt reuses the same temp file name, and the finally block below
					// deletes it.
					tmpStripFile = new File(DirectoryUtils.getStorageDir(context, true, false), "printservice.tmp");
					FileOutputStream fos = new FileOutputStream(tmpStripFile);
					CountingOutputStream cos = new CountingOutputStream(fos);

					Vector<Integer> stripesVector = new Vector<Integer>();
					// Stripe mode appends one JPEG per stripe and then a size trailer. For
					// example, a page height of 1000 with a strip height of 300 gives stripes of
					// 300, 300, 300 and 100, followed by 4 × 4 size bytes and 4 count bytes.
					if (isClientStripes) {
						for (int s=0, lastProgress=0; s<pageHeight;) {
							int currentStripeHeight = pageHeight - s;
							if (currentStripeHeight > stripHeight) currentStripeHeight = stripHeight;

							// The previous bitmap is recycled before each render, including the
							// preallocated one on the first stripe, to leave room for the next
							// allocation.
							if (stripToPrint != null) {
								stripToPrint.recycle();
								stripToPrint = null;
								MemoryUtils.freeMemory();
							}
							try {
								stripToPrint = pr.renderArea((new Rect(offsetLeft, offsetTop + s, pageWidth + offsetLeft, offsetTop + s + currentStripeHeight)));
							} catch (OutOfMemoryError e) {
								// retry the same stripe with half the height
								MemoryUtils.freeMemory();
								// s is not advanced, so the same stripe is retried at half height,
								// e.g. 300, 150, 75, 37, 18, 9, 4, then 2 throws. The smaller
								// height stays for the rest of this call, retries included.
								stripHeight = stripHeight / 2;
								if (stripHeight < 4) {
									throw new Exception(context.getString(R.string.error_oom));
								}
								continue;
							}
							s += currentStripeHeight;

							// The counter is zeroed so the value read after compress is taken as
							// this stripe's byte size.
							cos.count = 0;
							stripToPrint.compress(Bitmap.CompressFormat.JPEG, 95, cos);
							stripesVector.add(cos.count);

							// Rendering fills the first half of page progress, e.g. s = 300 of
							// 1000 gives 15; a report is sent only when the value changes.
							int p = s * 50 / pageHeight;
							if (p != lastProgress) {
								progress.onPageProgress(pageIndex, p);
								lastProgress = p;
							}
						}
						// trailer: byte size of every stripe, then the stripe count (little endian)
						for (int i=0, il=stripesVector.size(); i<il; i++)  {
							int value = stripesVector.get(i);

							// Least significant byte first, e.g. 0x01020304 is written as 04 03 02
							// 01.
							cos.write(value & 0xFF);
							cos.write((value >> 8) & 0xFF);
							cos.write((value >> 16) & 0xFF);
							cos.write((value >> 24) & 0xFF);
						}

						int linesCount = stripesVector.size();

						cos.write(linesCount & 0xFF);
						cos.write((linesCount >> 8) & 0xFF);
						cos.write((linesCount >> 16) & 0xFF);
						cos.write((linesCount >> 24) & 0xFF);

					} else {
						// Whole-page mode draws each stripe into the preallocated page bitmap
						// through this canvas, then compresses the page once, so that bitmap must
						// be non-null and mutable.
						Canvas pageBitmapCanvas = new Canvas(stripToPrint);
						Paint pageBitmapPaint = new Paint();
						pageBitmapPaint.setFilterBitmap(true);
						pageBitmapPaint.setDither(false);

						for (int s=0, lastProgress=0; s<pageHeight;) {
							int currentStripeHeight = pageHeight - s;
							if (currentStripeHeight > stripHeight) currentStripeHeight = stripHeight;

							if (alternateStripToPrint != null) {
								alternateStripToPrint.recycle();
								alternateStripToPrint = null;
								MemoryUtils.freeMemory();
							}

							try {
								alternateStripToPrint = pr.renderArea((new Rect(offsetLeft, offsetTop + s, pageWidth + offsetLeft, offsetTop + s + currentStripeHeight)));
							} catch (OutOfMemoryError e) {
								// retry the same stripe with half the height
								MemoryUtils.freeMemory();
								stripHeight = stripHeight / 2;
								if (stripHeight < 4) {
									throw new Exception(context.getString(R.string.error_oom));
								}
								continue;
							}

							// With a null source rectangle the whole stripe is drawn into page
							// rows s up to s + currentStripeHeight.
							pageBitmapCanvas.drawBitmap(alternateStripToPrint, null, new Rect(0, s, pageWidth, s + currentStripeHeight), pageBitmapPaint);
							s += currentStripeHeight;

							int p = s * 50 / pageHeight;
							if (p != lastProgress) {
								progress.onPageProgress(pageIndex, p);
								lastProgress = p;
							}
						}

						stripToPrint.compress(Bitmap.CompressFormat.JPEG, 95, cos);
					}

					// Closing the stream before reading the file length makes the length equal the
					// bytes to send.
					cos.close();

					int send = (int) tmpStripFile.length();

					// The page connection replaces the one passed in, and the content length is
					// announced on it.
					connection = ((NetworkTransport) transport).openPageConnection(jobId, pageIndex, pageCount);
					connection.setContentLength(send);

					if (tmpStripFile != null) {
						FileInputStream is = new FileInputStream(tmpStripFile);
						// The bytes go through the transport's output stream, not through the
						// connection object itself.
						OutputStream os = transport.getOutputStream(false);
						byte[] buffer = new byte[4096];
						int count;
						int totalCount = 0;
						int p = 0, old = 50;
						while ((count = is.read(buffer)) != -1) {
							os.write(buffer, 0, count);
							totalCount += count;
							// Upload fills the second half of progress, e.g. half the file sent
							// gives 75.
							p = (int) (totalCount * 50 / tmpStripFile.length() + 50);
							if (p != old) {
								old = p;
								progress.onPageProgress(pageIndex, p);
							}
						}
						is.close();
					}
					// Pauses 800 ms after the upload, before the temp file is deleted and the
					// request is completed.
					Thread.sleep(800);
				} finally {
					if (tmpStripFile != null) {
						tmpStripFile.delete();
					}
				}

				// A non-OK response throws with "HTTP" in its message, so the catch below rethrows
				// it instead of retrying.
				connection.sendRequest();
				int rc = connection.getResponseCode();
				if ( ! connection.isResponseOk()) {
					String errorPhrase = connection.getResponseMessage();
					throw new Exception("HTTP error " + rc + (errorPhrase != null ? ": " + errorPhrase : ""));
				}
				progress.onPageProgress(pageIndex, 100);
				break;
			} catch (Exception e) {
				e.printStackTrace();
			    String message = e.getMessage();
			    // For example, an I/O error on the first attempt waits 1 second and tries again,
			    // and a failure on the fourth attempt is rethrown.
			    if ((message != null && message.contains("HTTP")) || (retryCount >= 3)) {
			  		throw e;
			    }
			    // increase delay before each next retry and wait
			    Thread.sleep((retryCount + 1) * 1000);
			    retryCount++;
			}
		}
	}

}

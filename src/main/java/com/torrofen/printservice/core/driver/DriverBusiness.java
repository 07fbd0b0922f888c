/*
 * Builds a printer driver from a printer description XML held by the transport, and prints jobs by
 * rendering each page to JPEG and uploading it to a remote print service. The constructor reads
 * capability attributes, paper formats and bins from the details element. It fills the paper,
 * tray, printoutmode and duplexmode options, using fallbacks when the XML yields nothing, and
 * registers each option through applyOption. checkPrintAllowed reads the chosen option values,
 * opens a job with a PrePostJob2 SOAP call, renders and posts each page over HTTP with retries,
 * then closes the job with UpdateJob. The capabilities table filled by the constructor decides
 * which options exist and whether pages are sent as one JPEG or as a stripe archive.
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
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.printerparameters.Tray;
import com.torrofen.printservice.core.transport.PrintTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.discover.SoapConfig;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.torrofen.printservice.util.CountingOutputStream;
import com.torrofen.printservice.util.MemoryUtils;
import com.torrofen.printservice.util.SoapMessage;
import com.torrofen.printservice.util.SoapService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DriverBusiness extends DriverPH {

	/**
	 * SOAP client for the job-level calls PrePostJob2 and UpdateJob, built in the constructor from
	 * the transport's serviceParams.
	 */
	protected SoapService psService;
	
	/**
	 * The constructor's Transport argument cast to PrintTransport; it supplies the printer
	 * element, the token and the service parameters, so a transport of any other type makes the
	 * constructor throw ClassCastException.
	 */
	private PrintTransport transport2;
	
	/**
	 * Every attribute of details/capabilities, mapping attribute name to raw string value; the
	 * constructor compares color and duplex to "1", while checkPrintAllowed compares stripes to
	 * "true".
	 */
	private Hashtable<String, String> capabilities;
	
	public DriverBusiness(String printerName, String printerUri, Transport transport2, Context ctx) {
		super(printerName, printerUri, transport2, ctx);

		// paper, printoutmode, tray, duplexmode
		PrinterOption paper = new PrinterOption(ctx, "paper", R.string.parameter_paper, true);
		PrinterOption printoutmode = new PrinterOption(ctx, "printoutmode", R.string.parameter_printoutmode, false);
		PrinterOption tray = new PrinterOption(ctx, "tray", R.string.parameter_tray, false);
		PrinterOption duplexmode = new PrinterOption(ctx, "duplexmode", R.string.parameter_duplexmode, false);

		this.transport2 = (PrintTransport) transport2;
		
		Element details = XmlUtils.getChild(this.transport2.getPrinterElement(), "details");
		
		psService = new SoapService(SoapConfig.serviceUrl, "PS4Android 10.6.7", this.transport2.serviceParams);
		
		// capabilities
		capabilities = new Hashtable<String, String>();
		Element capabilitiesXML = XmlUtils.getChild(details, "capabilities");
		// Without a capabilities element the table stays empty and every lookup returns null, so
		// only the default print mode and duplex off are offered, and pages go out as one JPEG.
		if (capabilitiesXML != null) {
			NamedNodeMap capabilitiesList = capabilitiesXML.getAttributes();
			for (int i = 0; i < capabilitiesList.getLength(); i++) {
				Node capability = capabilitiesList.item(i);
				capabilities.put(capability.getNodeName(), capability.getNodeValue());
			}
		}
		
		// paper
		Element paperXml = XmlUtils.getChild(details, "paper-formats");
		if (paperXml != null) {
			String paperSelectedType = paperXml.getAttribute("default");
			NodeList paperList = paperXml.getElementsByTagName("paper");
			int paperCount = paperList.getLength();
			// Formats are read from paper elements; only when there are none are paper-format
			// elements read instead.
			if (paperCount == 0) {
				paperList = paperXml.getElementsByTagName("paper-format");
				paperCount = paperList.getLength();
			}
			for (int i = 0; i < paperCount; i++) {
				Paper paperSize = Paper.fromXml(ctx, (Element) paperList.item(i));
				// Entries for which Paper.fromXml returns null are skipped. An entry whose id
				// equals the default attribute becomes both default and current value; if several
				// match, the last one wins.
				if (paperSize != null) {
					paper.addValue(paperSize);
					if (paperSize.getId().equals(paperSelectedType)) {
						paper.setDefaultValue(paperSize);
						try {
							paper.setValue(paperSize, false);
						} catch (Exception e) {
							PrintersManager.reportException(e);
						}
					}
				}
			}
			// When no id matched the default attribute, the first paper added becomes default and
			// current value.
			if (paper.getDefaultValue() == null) {
				if (!paper.getValuesList().isEmpty()) {
					Paper paperSize = (Paper) paper.getValuesList().get(0);
					paper.setDefaultValue(paperSize);
					try {
						paper.setValue(paperSize, false);
					} catch (Exception e) {
						PrintersManager.reportException(e);
					}
				}
			}
		}
		// Fallback list, used when the XML gave no usable paper or had no paper-formats element.
		// Sizes are in points at 72 per inch, e.g. 8.5 x 11 inch letter is 612 x 792, and each
		// printable Rect covers the whole sheet. Letter is the default.
		if (paper.getValuesList().size() == 0) {
			// 4 x 6 inch photo
			paper.addValue(new Paper(ctx, "photo", R.string.paper_photo, 288, 432, new Rect(0, 0, 288, 432), ""));
			// L size 3.5 x 5 inch photo
			paper.addValue(new Paper(ctx, "l", R.string.paper_l, 252, 360, new Rect(0, 0, 252, 360), ""));
			// letter 8.5 x 11 inch;
			Paper letter = new Paper(ctx, "letter", R.string.paper_letter, 612, 792, new Rect(0, 0, 612, 792), "");
			paper.addValue(letter);
			// A4 210 x 297 mm;
			paper.addValue(new Paper(ctx, "a4", R.string.paper_a4, 595, 842, new Rect(0, 0, 595, 842), ""));
			// legal 8.5 x 14 inch
			paper.addValue(new Paper(ctx, "legal", R.string.paper_legal, 612, 1008, new Rect(0, 0, 612, 1008), ""));
			// A3 297 x 420 mm;
			paper.addValue(new Paper(ctx, "a3", R.string.paper_a3, 842, 1190, new Rect(0, 0, 842, 1190), ""));
			// Tabloid 11 x 17 inch
			paper.addValue(new Paper(ctx, "ledger", R.string.paper_ledger, 792, 1224, new Rect(0, 0, 792, 1224), ""));
			// B4
			paper.addValue(new Paper(ctx, "b4", R.string.paper_b4, 729, 1033, new Rect(0, 0, 729, 1033), ""));
			paper.setDefaultValue(letter);
			try {
				paper.setValue(letter, false);
			} catch (Exception e) {
				PrintersManager.reportException(e);
			}
		}
		// Sorting comes after the default is chosen, so the default follows XML order, not sorted
		// order.
		paper.sortValues();
		applyOption(paper);
		
		// tray
		Element trayXml = XmlUtils.getChild(details, "bins");
		if (trayXml != null) {
			String traySelectedType = trayXml.getAttribute("default");
			NodeList trayList = trayXml.getElementsByTagName("bin");
			int trayCount = trayList.getLength();
			// As with paper, a bin whose id equals the default attribute becomes the default, and
			// the last match wins.
			for (int i = 0; i < trayCount; i++) {
				Tray trayType = Tray.fromXml(ctx, (Element) trayList.item(i));
				tray.addValue(trayType);
				if (trayType.getId().equals(traySelectedType)) {
					tray.setDefaultValue(trayType);
				}
			}
			tray.sortValues();
		}
		// With no bins, one tray with an empty id is offered; checkPrintAllowed sends no bin
		// element for an empty id.
		if (tray.getValuesList().size() == 0) {
			tray.addValue(new Tray(ctx, "", R.string.tray_default, ""));
		}
		if (tray.getDefaultValue() == null) {
			if (tray.getValuesList().size() > 0) {
				tray.setDefaultValue((OptionValue) tray.getValuesList().get(0));
			}
		}
		applyOption(tray);

		// printoutmode
		PrintoutMode printoutMode = new PrintoutMode(ctx, "0", R.string.printoutmode_default, "200", "");
		printoutmode.addValue(printoutMode);
		printoutmode.setDefaultValue(printoutMode);
		// grayscale and color (if supported)
		if ("1".equals(capabilities.get("color"))) {
			printoutmode.addValue(new PrintoutMode(ctx, "1", R.string.printoutmode_grayscale, "200", ""));
			printoutmode.addValue(new PrintoutMode(ctx, "2", R.string.printoutmode_color, "200", ""));
		}
		applyOption(printoutmode);

		// duplexmode
		if ("1".equals(capabilities.get("duplex"))) {
			duplexmode.addValue(new DuplexMode(ctx, "1", R.string.duplexmode_on, false, ""));
		}
		// Off is added after on, which exists only when the duplex capability is "1", and off is
		// the default either way.
		DuplexMode duplexmode_off = new DuplexMode(ctx, "0", R.string.duplexmode_off, false, "");
		duplexmode.addValue(duplexmode_off);
		duplexmode.setDefaultValue(duplexmode_off);
		applyOption(duplexmode);
		
	}
	
	/**
	 * Runs the whole print job and reports its outcome through jobMonitor.finish; exceptions
	 * inside the job are caught and turned into an error message, and the method returns true
	 * whenever it completes.
	 */
	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> pages, int copies, JobMonitor jobMonitor) {
		Result result = Result.OK;
		
		jobMonitor.startingPrintJob();
		
		jobMonitor.start();
		
		// Stripe mode is used only when the stripes capability is exactly "true"; each stripe is
		// then sent as its own JPEG plus a size index, instead of one composed page image.
		boolean buggyPrinting = capabilities != null && "true".equals(capabilities.get("stripes"));
		
		int donePages = 0;
		String error = null;
		
		Bitmap bigBitmap = null;
		Bitmap smallBitmap = null;
		
		try {
		
			PrintoutMode printoutmode = (PrintoutMode) getCurrentPrinterContext().getOption("printoutmode").getValue();
			// The resolution is "X" or "XxY": "300x600" gives xres 300 and yres 600, "200" gives
			// 200 for both. A non-numeric part throws NumberFormatException, which the outer catch
			// reports as the job error.
			int separator = printoutmode.resolution.indexOf("x");
			String xdpi;
			if (separator >= 0) {
				xdpi = printoutmode.resolution.substring(0, separator);
			} else {
				xdpi = printoutmode.resolution;
			}
			int xres = Integer.parseInt(xdpi);
			int yres;
			if (separator < 0) {
				yres = xres;
			} else {
				yres = Integer.parseInt(printoutmode.resolution.substring(separator + 1));
			}
			
			byte[] buf = new byte[16384];
			
			int[] params;
			
			// Stripe mode needs one bitmap, reused for each stripe; the other mode gets a
			// page-sized bitmap plus a stripe bitmap. params supplies the stripe limit, left, top,
			// width and height at the indexes read below.
			if (buggyPrinting) {
				Pair<int[], Bitmap> pair = createPageBitmap(xres, yres);
				bigBitmap = pair.second;
				params = pair.first;
			} else {
				Pair<int[], Bitmap[]> pair = createBitmapPair(xres, yres);
				bigBitmap = pair.second[0];
				smallBitmap = pair.second[1];
				params = pair.first;
			}
			
			// maximal stripe height, halved on every out of memory
			int stripeLimit = params[0];
			int left = params[1];
			int top = params[3];
			int width = params[5];
			int height = params[6];
			
			// A null page bitmap means allocation failed; the job then ends with the out-of-memory
			// error and the service is never called.
			if (bigBitmap != null) {
				SoapMessage request = new SoapMessage("PrePostJob2", "Param", "data");
				
				Element nodeXml = request.getDataElement();

				XmlUtils.addTextChild(nodeXml, "token", transport2.getToken());

				Element job = XmlUtils.addChild(nodeXml, "job");
				
				XmlUtils.addTextChild(job, "printer", transport.getPrinterId());
				Paper paper = (Paper) getCurrentPrinterContext().getPaperOption().getValue();
				String paperFormat = paper.getId();
				// An empty paper id is sent as "0".
				XmlUtils.addTextChild(job, "paper-format", "".equals(paperFormat) ? "0" : paperFormat);
				XmlUtils.addTextChild(job, "paper-orientation", "1");
				
				// Explicit width and height in points are sent only when drv_params parses as
				// true, which Boolean.parseBoolean accepts as "true" in any letter case.
				if (Boolean.parseBoolean(paper.drv_params)) {
					XmlUtils.addTextChild(job, "width", String.valueOf(paper.width));
					XmlUtils.addTextChild(job, "height", String.valueOf(paper.height));
				}
				
				Tray trayValue = (Tray) getCurrentPrinterContext().getOption("tray").getValue();
				if (!"".equals(trayValue.getId())) {
					XmlUtils.addTextChild(job, "bin", trayValue.getId());
				}
				
				if (buggyPrinting) {
					XmlUtils.addTextChild(job, "stripes", "1");
				}
				
				XmlUtils.addTextChild(job, "transport", "jpg");
				XmlUtils.addTextChild(job, "pack", "0");
				XmlUtils.addTextChild(job, "encrypt-method", "0");
				XmlUtils.addTextChild(job, "copies", String.valueOf(copies));
				
				if (!"".equals(printoutmode.getId())) {
					XmlUtils.addTextChild(job, "color", printoutmode.getId());
				}
				
				DuplexMode duplexmode = (DuplexMode) getCurrentPrinterContext().getOption("duplexmode").getValue();
				if (!"".equals(duplexmode.getId())) {
					XmlUtils.addTextChild(job, "duplex", duplexmode.getId());
				}

				XmlUtils.addTextChild(job, "document", "Printed from Android Device");
				
				Element reply = psService.call(request).getDataElement();
	
				// A reply without success="true" sets error, which skips the page upload and
				// UpdateJob.
				if (!"true".equals(reply.getAttribute("success"))) {
					error = "Error: " + XmlUtils.getChildText(reply, "message");
				}

				if (error == null) {
					// The job id and post-address from this reply address every page upload and
					// the final UpdateJob. A pass-code, if present, is kept in passCode and later
					// returned as the message of an OK result.
					String id = XmlUtils.getChild(reply, "job").getAttribute("id");
					String postAddress = XmlUtils.getChildText(reply, "post-address");
					Node jobNodes = XmlUtils.getChild(reply, "job").getElementsByTagName("pass-code").item(0);
					if (jobNodes != null) {
						passCode = XmlUtils.getChild(reply, "job").getElementsByTagName("pass-code").item(0).getTextContent();
					}
					
					if (error == null) {
						int postedPages = 0;
						// Cancellation is checked before each page and before each retry of a
						// page.
						for (int i = 0; (i < pages.size()) && !jobMonitor.isCancelled(); i++) {
							PageRenderer pageRenderer = pages.elementAt(i);
							
							jobMonitor.setProgress(i, 0);
							
							int tries = 0;
							
							while (!jobMonitor.isCancelled()) {
								HttpTransportBase postHelper = null;
								try {
									Vector<Integer> stripeSizes = new Vector<Integer>();
									
									File cacheDir = DirectoryUtils.getTempDir(context, true, false);
									File sourceFile = new File(cacheDir, "printservice.tmp");
									File tempFile2 = new File(DirectoryUtils.getTempDir(context, true, false), "printservice.tmp2");
									CountingOutputStream countingOutputStream = new CountingOutputStream(new FileOutputStream(sourceFile));
									
									if (buggyPrinting) {
										// every stripe is a separate JPEG, followed by an index of their sizes
										for (int stripeTop = 0, stripeSize, percents = 0; stripeTop < height; ) {
											stripeSize = height - stripeTop;
											if (stripeSize > stripeLimit) {
												stripeSize = stripeLimit;
											}
											
											if (bigBitmap != null) {
												bigBitmap.recycle();
												bigBitmap = null;
												MemoryUtils.freeMemory();
											}
											
											try {
												bigBitmap = pageRenderer.render(new Rect(left, top + stripeTop, left + width, top + stripeTop + stripeSize));
												stripeTop += stripeSize;
											} catch (OutOfMemoryError e) {
												MemoryUtils.freeMemory();
												stripeLimit /= 2;
												if (stripeLimit < 4) {
													throw new Exception(context.getString(R.string.error_oom));
												}
												continue;
											}

											// Resetting the counter makes count equal to this
											// stripe's JPEG size once it is copied, while the
											// source file keeps growing.
											countingOutputStream.count = 0;
											OutputStream out = new FileOutputStream(tempFile2);
											bigBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
											out.close();
											
											FileInputStream fis = new FileInputStream(tempFile2);
											
											int read;
											while ((read = fis.read(buf)) != -1) {
												countingOutputStream.write(buf, 0, read);
											}
											fis.close();
											
											stripeSizes.add(countingOutputStream.count);
											
											// stripeTop*100/height runs 0 to 100 while rendering,
											// and halving it keeps this phase at 0 to 50 of the
											// page's progress.
											int currentPartPercents = stripeTop * 100 / height;
											if (percents != currentPartPercents) {
												jobMonitor.setProgress(i, currentPartPercents / 2);
												percents = currentPartPercents;
											}
										}
										
										// Trailer: each stripe size as a 4-byte little-endian int,
										// then the stripe count in the same form. E.g. stripes of
										// 70000 and 5000 bytes append 70 11 01 00, 88 13 00 00,
										// then 02 00 00 00.
										int indexCount = stripeSizes.size();
										for (int j = 0; j < indexCount; j++) {
											int value = stripeSizes.get(j);
											countingOutputStream.write(value & 0xFF);
											countingOutputStream.write((value >> 8) & 0xFF);
											countingOutputStream.write((value >> 16) & 0xFF);
											countingOutputStream.write((value >> 24) & 0xFF);
										}
										countingOutputStream.write(indexCount & 0xFF);
										countingOutputStream.write((indexCount >> 8) & 0xFF);
										countingOutputStream.write((indexCount >> 16) & 0xFF);
										countingOutputStream.write((indexCount >> 24) & 0xFF);

									} else {
										// the stripes are drawn into the page bitmap, which is sent as one JPEG
										Canvas canvas = new Canvas(bigBitmap);

										Paint paint = new Paint();
										paint.setFilterBitmap(true);
										paint.setDither(false);
										
										// Each stripe is rendered into smallBitmap and drawn into
										// the page bitmap at its vertical offset; an
										// OutOfMemoryError halves the limit and retries the
										// stripe, because stripeTop advances only at the end of a
										// pass.
										for (int stripeTop = 0, stripeSize, percents = 0; stripeTop < height; ) {
											stripeSize = height - stripeTop;
											if (stripeSize > stripeLimit) {
												stripeSize = stripeLimit;
											}
											
											if (smallBitmap != null) {
												smallBitmap.recycle();
												smallBitmap = null;
												MemoryUtils.freeMemory();
											}
											
											try {
												smallBitmap = pageRenderer.render(new Rect(left, top + stripeTop, left + width, top + stripeTop + stripeSize));
											} catch (OutOfMemoryError e) {
												MemoryUtils.freeMemory();
												stripeLimit /= 2;
												if (stripeLimit < 4) {
													throw new Exception(context.getString(R.string.error_oom));
												}
												continue;
											}
											
											int stripeBottom = stripeTop + stripeSize;
											canvas.drawBitmap(smallBitmap, null, new Rect(0, stripeTop, width, stripeBottom), paint);
	
											// stripeBottom*50/height runs 0 to 50 and is halved,
											// so rendering reports 0 to 25; the JPEG copy below
											// then maps its 50 to 100 onto 25 to 50.
											int currentPartPercents = stripeBottom * 50 / height;
											if (percents != currentPartPercents) {
												jobMonitor.setProgress(i, currentPartPercents / 2);
												percents = currentPartPercents;
											}
											stripeTop = stripeBottom;
										}

										OutputStream out = new FileOutputStream(tempFile2);
										bigBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
										out.close();
										
										FileInputStream fis = new FileInputStream(tempFile2);

										int read;
										for (int total = 0, percents = 50; (read = fis.read(buf)) != -1; ) {
											countingOutputStream.write(buf, 0, read);
											total += read;
											int currentPartPercents = (int) (total * 50 / tempFile2.length()) + 50;
											if (percents != currentPartPercents) {
												jobMonitor.setProgress(i, currentPartPercents / 2);
												percents = currentPartPercents;
											}
										}
										fis.close();
									}
									countingOutputStream.close();
									
									if (sourceFile != null) {
										// The post transport gets the job id, the zero-based index
										// of this page among posted pages, the page count, the
										// post address and the file length; the file is then
										// written to transport.getOutputStream, reporting 75 to
										// 100 of the page's progress.
										postHelper = ((PrintTransport) transport).createPostTransport(id, postedPages, pages.size(), postAddress, (int) sourceFile.length());
										
										FileInputStream fis = new FileInputStream(sourceFile);
										
										OutputStream os = transport.getOutputStream(false);
										byte[] buffer = new byte[4096];
										int read;
										for (int total = 0, percents = 50; (read = fis.read(buffer)) != -1; ) {
											os.write(buffer, 0, read);
											total += read;
											int currentPartPercents = (int) (total * 50 / sourceFile.length()) + 50;
											if (currentPartPercents != percents) {
												jobMonitor.setProgress(i, currentPartPercents / 2 + 50);
												percents = currentPartPercents;
											}
										}
										fis.close();
										
										Thread.sleep(800);
									}
									
									// Both temporary files are removed before the response is
									// read, so each retry rebuilds them from a fresh render.
									tempFile2.delete();
									sourceFile.delete();
									
									postHelper.readResponse();
									int responseCode = postHelper.getResponseCode();
									// A failed HTTP response throws a message containing "HTTP",
									// which the handler below rethrows at once instead of
									// retrying.
									if (!postHelper.isResponseOk()) {
										String httpErrorMessage = postHelper.getResponseMessage();
										throw new Exception("HTTP error " + responseCode + (httpErrorMessage != null ? ": " + httpErrorMessage : ""));
									}
									postedPages++;
									jobMonitor.setProgress(i, 100);
									
									donePages++;
									break;
								} catch (Exception e) {
									e.printStackTrace();
									String message = e.getMessage();
									// Precedence groups this as (message contains "HTTP") or tries
									// >= 3. Other failures are retried: tries goes 1, 2, 3 with
									// waits of 1, 2 and 3 seconds, so a page gets four attempts
									// before the exception ends the job.
									if (message != null && message.indexOf("HTTP") >= 0 || tries >= 3) {
										throw e;
									}
									tries++;
									Thread.sleep(tries * 1000);
								} finally {
									// The connection is closed after every attempt, whether it
									// succeeded or failed.
									if (postHelper != null) {
										postHelper.disconnect();
									}
								}
							}
						}
						
						// UpdateJob marks the job with new-status 1 and reports pages.size() as
						// the page count; it runs once the loop ends, including after a cancel.
						SoapMessage reqPreCloseJob = new SoapMessage("UpdateJob", "Param", "data");
						Element updateRequest = reqPreCloseJob.getDataElement();
						updateRequest.setAttribute("echo", "none");
						XmlUtils.addTextChild(updateRequest, "token", transport2.getToken());
						Element updateJob = XmlUtils.addChild(updateRequest, "job");
						updateJob.setAttribute("id", id);
						updateJob.setAttribute("new-status", "1");
						updateJob.setAttribute("pages", String.valueOf(pages.size()));
						Element replyNode = psService.call(reqPreCloseJob).getDataElement();
						if (!"true".equals(replyNode.getAttribute("success"))) {
							error = "Error: " + XmlUtils.getChildText(replyNode, "message");
						}
						jobMonitor.finishingPrintJob();
					}
				}
			} else {
				error = context.getString(R.string.error_oom);
			}
		} catch (Exception e) {
			e.printStackTrace();
			error = e.getMessage();
			PrintersManager.reportException(e);
		} finally {
			if (bigBitmap != null) {
				bigBitmap.recycle();
			}
			if (smallBitmap != null) {
				smallBitmap.recycle();
			}
		}
		
		if (error != null) {
			result = Result.PRINTING_ERROR;
			ResultType resultType = ResultType.ERROR_INTERNAL;
			// Connection failures are recognised by substrings of the message and reported as
			// printer off network; every other error is reported as internal.
			if (error.contains("failed to connect") || error.contains("Connection timed out") || error.contains("Host is down")) {
				resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			resultType.setMessage(error);
			result.setType(resultType);
		}
		
		// On success the pass code becomes the OK result's message, and the field is cleared so a
		// later job cannot report it again.
		if (result.equals(Result.OK) && passCode != null) {
			ResultType resultType = ResultType.OK;
			resultType.setMessage(passCode);
			result.setType(resultType);
			passCode = null;
		}

		// A cancelled job is reported as CANCEL with zero done pages, however many were posted.
		jobMonitor.finish(jobMonitor.isCancelled() ? Result.CANCEL : result, pages.size(), jobMonitor.isCancelled() ? 0 : donePages);

		return true;
	}

	/**
	 * Pass code from the latest PrePostJob2 reply; set in checkPrintAllowed and cleared once
	 * reported with an OK result.
	 */
	private String passCode;
	
}

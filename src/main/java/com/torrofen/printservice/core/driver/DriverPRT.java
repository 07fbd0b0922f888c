/*
 * Prints on a thermal roll printer whose paper width depends on the printer name. The constructor
 * sets up the paper and printout-mode options. checkPrintAllowed first probes how tall a band
 * bitmap can be allocated, then renders each page band by band and converts each band to stripes
 * of 8 dot rows in ESC '*' image commands on the transport stream. A job rejected with "HTTP error
 * 426" over an insecure HttpTransport is sent once more over a secure one, and the outcome is
 * reported through JobMonitor.finish.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.R;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.MemoryUtils;

import java.io.OutputStream;
import java.util.Vector;

public class DriverPRT extends Driver {

	public DriverPRT(String printerId, String printerName, Transport transport, Context context) {
		super(printerId, printerName, transport, context);

		// Papers
		PrinterOption parameterPaper = new PrinterOption(context, "paper", R.string.parameter_paper, true);
		// A name ending in "III" gets the 224-wide rolls with a printable rect of 12..212 (200
		// columns), and any other name gets 164-wide rolls with 14..150 (136 columns); heights
		// rise from 230 to 792 in both cases.
		if (printerName.endsWith("III")) {
			// 3 inch paper
			parameterPaper.addValue(new Paper(context, "roll1", R.string.paper_3x3, 224, 230, new Rect(12, 0, 212, 230), ""));
			parameterPaper.addValue(new Paper(context, "roll2", R.string.paper_3x5, 224, 360, new Rect(12, 0, 212, 360), ""));
			parameterPaper.addValue(new Paper(context, "roll3", R.string.paper_3x7, 224, 504, new Rect(12, 0, 212, 504), ""));
			parameterPaper.addValue(new Paper(context, "roll4", R.string.paper_3x9, 224, 648, new Rect(12, 0, 212, 648), ""));
			parameterPaper.addValue(new Paper(context, "roll5", R.string.paper_3x11, 224, 792, new Rect(12, 0, 212, 792), ""));
		} else {
			// 2 inch paper
			parameterPaper.addValue(new Paper(context, "roll1", R.string.paper_2x3, 164, 230, new Rect(14, 0, 150, 230), ""));
			parameterPaper.addValue(new Paper(context, "roll2", R.string.paper_2x5, 164, 360, new Rect(14, 0, 150, 360), ""));
			parameterPaper.addValue(new Paper(context, "roll3", R.string.paper_2x7, 164, 504, new Rect(14, 0, 150, 504), ""));
			parameterPaper.addValue(new Paper(context, "roll4", R.string.paper_2x9, 164, 648, new Rect(14, 0, 150, 648), ""));
			parameterPaper.addValue(new Paper(context, "roll5", R.string.paper_2x11, 164, 792, new Rect(14, 0, 150, 792), ""));
		}


		// Makes "roll2" both the default and the current value; a failure from setValue is only
		// logged, so construction still completes.
		for (OptionValue paper : parameterPaper.getValuesList()) {
			if (paper.getName().equals("roll2")) {
				parameterPaper.setDefaultValue(paper);
				try {
					parameterPaper.setValue(paper, false);
				} catch (Exception e) {
					PrintersManager.logError(e);
				}
			}
		}
		applyOption(parameterPaper);

		// Printout mode
		PrinterOption parameterPrintoutMode = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
		// "normal" is the only printout mode, so it is added, set as the default and selected
		// before the option is applied.
		PrintoutMode printoutModeNormal = new PrintoutMode(context, "normal", R.string.printoutmode_normal, "203x203", "");
		parameterPrintoutMode.addValue(printoutModeNormal);
		parameterPrintoutMode.setDefaultValue(printoutModeNormal);
		try {
			parameterPrintoutMode.setValue(printoutModeNormal, false);
		} catch (Exception e) {
			PrintersManager.logError(e);
		}
		applyOption(parameterPrintoutMode);
	}

	/**
	 * Returns false only when the base class refuses the job; otherwise the job is printed here
	 * and true is returned even when it failed, with the real outcome passed to jobMonitor.finish.
	 */
	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> pageRenderers, int copies, JobMonitor jobMonitor) {
		if (!super.checkPrintAllowed(pageRenderers, copies, jobMonitor)) {
			return false;
		}

		Result result = Result.OK;
		jobMonitor.begin();

		Bitmap bitmap = null;
		int pagesPrinted = 0;
		try {
			// calculating geometry, left/right/top/bottom are margins in pixels
			int dpiX = getCurrentPrinterContext().getDpiX();
			int dpiY = getCurrentPrinterContext().getDpiY();
			// Margins are scaled by dpi/72 with integer division, e.g. a left margin of 12 at dpiX
			// 203 gives 2436 / 72 = 33.
			int left = getCurrentPrinterContext().getMargins().left * dpiX / 72;
			int right = (getCurrentPrinterContext().getWidth() - getCurrentPrinterContext().getMargins().right) * dpiX / 72;
			int top = getCurrentPrinterContext().getMargins().top * dpiY / 72;
			int bottom = (getCurrentPrinterContext().getHeight() - getCurrentPrinterContext().getMargins().bottom) * dpiY / 72;
			int width = getCurrentPrinterContext().getWidth() * dpiX / 72 - left - right;
			int height = getCurrentPrinterContext().getHeight() * dpiY / 72 - top - bottom;

			// Starting band height in rows, halved whenever memory runs short.
			int pieceHeight = 1024;

			boolean cachesFreed = false;
			// loop for reducing cache height every time of memory problem
			while (pieceHeight > 4) {
				// The probe tries 1024, 512 and so on down to 8 rows; halving 8 gives 4, which
				// ends the loop with bitmap still null if every try failed.
				MemoryUtils.collectGarbage();
				// trying to allocate memory for bitmap
				try {
					left = getCurrentPrinterContext().getMargins().left * dpiX / 72;
					right = (getCurrentPrinterContext().getWidth() - getCurrentPrinterContext().getMargins().right) * dpiX / 72;
					top = getCurrentPrinterContext().getMargins().top * dpiY / 72;
					bottom = (getCurrentPrinterContext().getHeight() - getCurrentPrinterContext().getMargins().bottom) * dpiY / 72;
					width = getCurrentPrinterContext().getWidth() * dpiX / 72 - left - right;
					height = getCurrentPrinterContext().getHeight() * dpiY / 72 - top - bottom;

					// bitmap size has to stay below 16 Mb
					if (width * 4 * pieceHeight < 16777216) {
						bitmap = Bitmap.createBitmap(width, pieceHeight, Bitmap.Config.ARGB_8888);
						// The band bitmap alone is not enough: a 1024x256 test bitmap must also
						// fit, leaving headroom for rendering, before the loop breaks with
						// pieceHeight unchanged.
						if (bitmap != null && new byte[1024 * 64] != null) {
							Bitmap testBitmap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (testBitmap != null) {
								testBitmap.recycle();
								break;
							}
						}
					}
				} catch (OutOfMemoryError e) {
					// If the band fitted but the headroom test failed, the band is released before
					// trying half the height; caches are freed only once, and only after the band
					// height has dropped below 256.
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					} else if (!cachesFreed && pieceHeight < 256) {
						MemoryUtils.freeCaches();
						cachesFreed = true;
					}
				}

				// halving the cache height
				pieceHeight = pieceHeight / 2;
			}

			MemoryUtils.collectGarbage();
			// No band height fitted, so the job fails with a page-size-too-large error and nothing
			// is sent.
			if (bitmap == null) {
				result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			if (result == Result.OK) {
				jobMonitor.startSending();

				if (transport instanceof HttpTransport) {
					((HttpTransport) transport).authenticate(login, password);
				}

				// Normally runs once; it repeats only after the secure upgrade below, which
				// resends every copy and page on a new stream.
				while (result == Result.OK) {
					OutputStream outputStream = transport.openStream(false);
					try {
					// Copies are sent by repeating every page, and each loop checks for
					// cancellation before starting the next page.
					for (int j = 0; j < copies && !jobMonitor.isCancelled(); j++) {
						for (int i = 0; i < pageRenderers.size() && !jobMonitor.isCancelled(); i++) {
							// page start: ESC '3' 0
							outputStream.write(new byte[]{0x1b, 0x33, 0x00});

							jobMonitor.setCurrentPage(i);
							PageRenderer pageRenderer = pageRenderers.elementAt(i);
							jobMonitor.setPageProgress(i, 0);
							// iterating thru horizontal bands of the page
							int y = 0;
							// Each band is min(pieceHeight, height - y) rows, e.g. height 500 with
							// pieceHeight 256 gives bands of 256 and 244.
							while (y < height && !jobMonitor.isCancelled()) {
								int bandHeight = height - y;
								if (bandHeight > pieceHeight) {
									bandHeight = pieceHeight;
								}

								// Releases the previous band (at first, the probe bitmap) before
								// rendering, so two band bitmaps are never held at once.
								if (bitmap != null) {
									bitmap.recycle();
									bitmap = null;
									MemoryUtils.collectGarbage();
								}

								// trying to render image
								try {
									bitmap = pageRenderer.render(new Rect(left, top + y, width + left, top + y + bandHeight));
								} catch (OutOfMemoryError e) {
									// reduce cache height
									MemoryUtils.collectGarbage();
									// On OutOfMemoryError the same y is retried with half the band
									// height; once it would fall below 4 the job ends through the
									// outer catch with the error_oom message.
									pieceHeight = pieceHeight / 2;
									if (pieceHeight >= 4) {
										continue;
									}
									throw new Exception(context.getString(R.string.error_oom));
								}

								int bitmapWidth = bitmap.getWidth();
								int bitmapHeight = bitmap.getHeight();
								// 8 rows per stripe, one byte per column
								for (int line = 0; line < bitmapHeight; line += 8) {
									// The last stripe of a band may hold fewer than 8 rows; its
									// unused low bits stay 0.
									int linesCount = bitmapHeight - line;
									if (linesCount > 8) {
										linesCount = 8;
									}
									// Each stripe is 5 header bytes, one byte per column and a
									// closing 0x0a, so width 200 gives 206 bytes.
									int dataLength = bitmapWidth + 6;
									byte[] data = new byte[dataLength];
									for (int n = 0; n < dataLength; n++) {
										data[n] = 0;
									}
									// ESC '*' 1 nL nH header
									data[0] = 0x1b;
									data[1] = 0x2a;
									data[2] = 1;
									// Column count as low and high byte, e.g. 300 columns give nL
									// 44 and nH 1.
									data[3] = (byte) (bitmapWidth % 256);
									data[4] = (byte) (bitmapWidth / 256);
									int offset = 5;
									for (int x = 0; x < bitmapWidth; x++) {
										int bit = 0;
										for (int row = line; row < line + linesCount; row++) {
											int color = bitmap.getPixel(x, row);
											bit++;
											// The weights 0.3, 0.59 and 0.1 apply to the low,
											// middle and high colour bytes, and alpha is ignored;
											// a luminance below 128 prints a dot, e.g. black gives
											// 0 and white gives about 252.
											if ((int) ((color & 0xff) * 0.3
													+ ((color & 0xff00) >> 8) * 0.59
													+ ((color & 0xff0000) >> 16) * 0.1) < 128) {
												// The stripe's first row sets bit 7 (1 << 7) and its
												// eighth row sets bit 0.
												data[offset] |= 1 << (8 - bit);
											}
										}
										offset++;
									}
									data[offset] = 0x0a;
									outputStream.write(data);
									jobMonitor.setPageProgress(i, (y + line) * 100 / height);
									Thread.sleep(10L);
								}
								y += bandHeight;
							}
							// page end: ESC '2'
							outputStream.write(0x1b);
							outputStream.write(0x32);
							// Counts pages across all copies, e.g. 2 copies of 3 pages give 6.
							pagesPrinted++;
						}
					}
					outputStream.flush();
					} catch (Exception e) {
						// On a write failure the transport is closed here and the exception goes
						// on to the outer catch, so the error check below is skipped.
						try {
							transport.close();
						} catch (Exception ignored) {
						}
						throw e;
					}

					boolean upgradeRequired = false;
					try {
						// The transport may report an error as a message or by throwing; indexOf >
						// 0 requires the HTTP status text to come after the first character of the
						// message.
						String transportError = transport.getErrorMessage();
						if (transportError != null) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_TRANSPORT;
							resultType.setMessage(transportError);
							result.setType(resultType);
						}
					} catch (Exception e) {
						String errorMessage = e.getMessage();
						// The upgrade runs only when the transport is not yet secure, so a second
						// 426 on the secure transport is not retried and falls through to the next
						// checks.
						if (errorMessage != null && errorMessage.indexOf("HTTP error 426") > 0
								&& transport instanceof HttpTransport && !((HttpTransport) transport).isSecure()) {
							// switch the transport and send the job again
							((HttpTransport) transport).setSecure(true);
							upgradeRequired = true;
						} else if (errorMessage != null && errorMessage.indexOf("HTTP error 401") > 0) {
							// A 401 response becomes an unauthorized result instead of an
							// exception, so the job ends without the generic internal error.
							Result errorResult = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_UNAUTHORIZED;
							resultType.setMessage(e.getMessage());
							errorResult.setType(resultType);
							// The error is reported through jobMonitor.finish. The finally
							// block still closes the transport.
							result = errorResult;
						} else {
							throw e;
						}
					} finally {
						// A failure to close overwrites any earlier result with an internal error.
						try {
							transport.close();
						} catch (Exception e) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_INTERNAL;
							resultType.setMessage(e.getMessage());
							result.setType(resultType);
						}
					}
					if (!upgradeRequired) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			result = Result.PRINTING_ERROR;
			String errorMessage = e.getMessage();
			ResultType resultType = ResultType.ERROR_INTERNAL;
			// Connection-failure messages are reported as an unreachable printer; any other
			// exception is an internal error.
			if (errorMessage != null && (errorMessage.contains("failed to connect")
					|| errorMessage.contains("Connection timed out")
					|| errorMessage.contains("Host is down"))) {
				resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			resultType.setMessage(e.getMessage());
			result.setType(resultType);

			PrintersManager.logError(e);
		} finally {
			// Releases whichever band bitmap is still held, whether the job succeeded, failed or
			// was cancelled.
			if (bitmap != null) {
				bitmap.recycle();
			}
		}

		// Cancellation overrides any other result; both the page count per copy and the pages
		// actually sent are reported.
		jobMonitor.finish(jobMonitor.isCancelled() ? Result.CANCEL : result, pageRenderers.size(), pagesPrinted);


		return true;
	}

}

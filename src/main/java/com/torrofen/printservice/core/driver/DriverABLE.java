/*
 * Defines a driver for a roll printer. The constructor registers six roll paper sizes and a single
 * printout mode, each with a default. Printing first finds a strip height whose bitmap fits in
 * memory. It then renders each page strip by strip, converts pixels to grey, error-diffusion
 * dithers them, packs them into 24-row ESC * image lines and writes them through the transport,
 * sending every page again for each copy. The outcome goes to the JobMonitor; an HTTP 426 response
 * triggers one resend after upgrading, and a 401 response ends the job early.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.R;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.MemoryUtils;

import java.io.OutputStream;
import java.util.Vector;

/**
 * Declares no fields of its own; paper geometry and resolution come from
 * getCurrentPrinterContext(), output goes through the inherited transport, login and password.
 */
public class DriverABLE extends Driver {
	
	public DriverABLE(String printerName, String printerModel, Transport transport,
			Context context) {
		
		super(printerName, printerModel, transport, context);
		
		PrinterOption option;
		
		option = new PrinterOption(context, "paper", R.string.parameter_paper, true);
		Paper paper;
		// Sizes are in 1/72-inch units, which is how the print code converts them. Every roll is
		// 164 wide with printable x range 14..150 and full height. roll1 is kept so it can also be
		// the default and current value.
		paper = new Paper(context, "roll1", R.string.paper_2x3, 164, 230, new Rect(14, 0, 150, 230), ""); 
		option.addValue(paper);
		option.addValue(new Paper(context, "roll2", R.string.paper_2x5, 164, 360, new Rect(14, 0, 150, 360), ""));
		option.addValue(new Paper(context, "roll3", R.string.paper_2x7, 164, 504, new Rect(14, 0, 150, 504), ""));
		option.addValue(new Paper(context, "roll4", R.string.paper_2x9, 164, 648, new Rect(14, 0, 150, 648), ""));
		option.addValue(new Paper(context, "roll5", R.string.paper_2x11, 164, 792, new Rect(14, 0, 150, 792), ""));
		option.addValue(new Paper(context, "roll6", R.string.paper_2x22, 164, 1584, new Rect(14, 0, 150, 1584), ""));
		option.setDefaultValue(paper);
		try {
			option.setValue(paper, false);
		} catch (Exception e) {
			// A failure is only reported; construction carries on and the option is still applied.
			PrintersManager.reportException(e);
		}
		applyOption(option);		
		
		// printout mode
		option = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
		PrintoutMode normal = new PrintoutMode(context, "normal", R.string.printoutmode_normal, "203x203", "");
		option.addValue(normal);
		option.setDefaultValue(normal);
		try {
			option.setValue(normal, false);
		} catch (Exception e) {
			PrintersManager.reportException(e);
		}
		applyOption(option);
	}

	/**
	 * Renders the pages in strips, dithers them to black and white and sends them
	 * to the printer as 24-row ESC * images.
	 */
	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> pages, int copies, JobMonitor jobMonitor) {
		// Stops before preparing when the base class refuses; apart from HTTP 401 this is the only
		// false result.
		if (!super.checkPrintAllowed(pages, copies, jobMonitor)) {
			return false;
		}

		Result currentResult = Result.OK;

		jobMonitor.startPreparing();

		// The strip height starts at 1024 rows and is halved on memory failure; the loop ends at
		// 4, so the smallest strip tried is 8 rows.
		int bitmapHeight = 1024;
		int bitmapMinHeight = 4;
		boolean isTemporaryMessage = false;

		Bitmap bitmap = null;

		int areaTop = 0;
		int areaLeft = 0;
		int areaWidth = 0;
		int areaHeight = 0;

		int pixels1[] = null;
		int pixelWidth = 0;

		int printoutPages = 0;

		try
		{
				int printerDPIX = getCurrentPrinterContext().getResolutionX();
				int printerDPIY = getCurrentPrinterContext().getResolutionY();

				// Points times dpi / 72 gives dots. At 203 dpi, left = 14*203/72 = 39, right =
				// (164-150)*203/72 = 39, full width = 164*203/72 = 462, so areaWidth = 384.
				areaLeft = getCurrentPrinterContext().getImageableArea().left * printerDPIX / 72;
				int areaRight = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageableArea().right) * printerDPIX / 72;
				areaTop = getCurrentPrinterContext().getImageableArea().top * printerDPIY / 72;
				int areaBottom = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageableArea().bottom) * printerDPIY / 72;

				areaWidth = getCurrentPrinterContext().getPaperWidth() * printerDPIX / 72 - areaLeft - areaRight;
				areaHeight = getCurrentPrinterContext().getPaperHeight() * printerDPIY / 72 - areaTop - areaBottom;

				// find a strip height that fits into memory
				while (bitmapHeight > bitmapMinHeight) {

					try
					{
						MemoryUtils.freeMemory();

						// These values replace the ones computed above the loop.
						areaLeft = getCurrentPrinterContext().getImageableArea().left * printerDPIX / 72;
					areaRight = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageableArea().right) * printerDPIX / 72;
					areaTop = getCurrentPrinterContext().getImageableArea().top * printerDPIY / 72;
					areaBottom = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageableArea().bottom) * printerDPIY / 72;

					areaWidth = getCurrentPrinterContext().getPaperWidth() * printerDPIX / 72 - areaLeft - areaRight;
					areaHeight = getCurrentPrinterContext().getPaperHeight() * printerDPIY / 72 - areaTop - areaBottom;

						// An ARGB strip takes 4 bytes per pixel and must stay under 4096*4096
						// bytes: 384 wide by 1024 rows needs 1,572,864 and passes. When it fails,
						// nothing is allocated and the height just halves.
						if ((areaWidth * 4 * bitmapHeight) < 4096 * 4096) {
							bitmap = Bitmap.createBitmap(areaWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

							if (bitmap != null)
							{
								// pixelWidth is the row stride used by all dithering index math,
								// so pixels1 rows match bitmap rows.
								pixelWidth = bitmap.getWidth();
								// up to 128 rows of a band plus the carry row
								pixels1 = new int[areaWidth * 129];
								// check that some memory is still left
								byte[] r = new byte[65536];
								if (r != null) {
									// A 1024x256 probe (1,048,576 bytes) is made and freed at
									// once. Only if it succeeds does break keep the current
									// bitmapHeight, since break skips the halving.
									Bitmap b = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
									if (b != null) {
										b.recycle();
										break;
									}
								}
							}
						}

					} catch (OutOfMemoryError e) {
						// On failure the strip bitmap is released before the next, smaller try.
						// trimMemory runs at most once, and only when no strip bitmap was made and
						// the height is below 256.
						if (bitmap != null) {
							bitmap.recycle();
							bitmap = null;
						} else if (!isTemporaryMessage && bitmapHeight < 256) {
							MemoryUtils.trimMemory();
							isTemporaryMessage = true;
						}
						pixels1 = null;
					}

					bitmapHeight /= 2;

				}

					MemoryUtils.freeMemory();

					// report
					if (bitmap == null) {
						// No strip size fit, so nothing is sent and the job ends with the
						// page-too-large result.
						currentResult = Result.PRINTING_ERROR;
						currentResult.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
					}

				if (currentResult == Result.OK) {

					jobMonitor.startSending();

					// login | password
					if (transport instanceof HttpTransport) {
						((HttpTransport)transport).setCredentials(login, password);
					} // if

					// sendAgain lets the whole job, all copies, be written again on a new output
					// stream after an HTTP 426 upgrade. It is cleared at the start of each pass.
					boolean sendAgain = true;
					while (sendAgain && currentResult == Result.OK) {
						sendAgain = false;

						OutputStream os = transport.getOutputStream(false);

						int currentCopy = 0;
						// Each copy resends every page with its setup bytes, so printoutPages
						// counts sends: 2 copies of 3 pages gives 6.
						while (currentCopy < copies && !jobMonitor.isCancelled()) {

						int currentPage = 0;

						while (currentPage < pages.size() && !jobMonitor.isCancelled()) {

							os.write(new byte[] {0x1b, 0x18}); 

							// ESC @
							os.write(0x1b); 
							os.write(64); 

							// ESC ! n
							os.write(0x1b); 
							os.write(0x21); 
							os.write(0x03); 

							jobMonitor.startPage(currentPage);
							PageRenderer pageRenderer = pages.elementAt(currentPage);
							jobMonitor.setPageProgress(currentPage, 0);

							// One 24-dot image line: 3 bytes per column, and ESC * with nL=128,
							// nH=1 gives 128+256 = 384 columns, so 1152 bytes.
							byte b1[] = new byte[1152];
							int y = 0;
							while (y < areaHeight && !jobMonitor.isCancelled()) {

								// With areaHeight 650 and bitmapHeight 512, strips are 512 then
								// 138 rows.
								int drawHeight = areaHeight - y;
								if (drawHeight > bitmapHeight) drawHeight = bitmapHeight;

								// It avoid OutOfMemory at this point
								if (bitmap != null) {
									// The previous strip is freed before rendering so two strips
									// never coexist.
									bitmap.recycle();
									bitmap = null;

									MemoryUtils.freeMemory();
								}

								try {
									Rect area = new Rect(areaLeft, areaTop + y, areaLeft + areaWidth, areaTop + y + drawHeight);
									bitmap = pageRenderer.renderArea(area);
								} catch (OutOfMemoryError e) {

									// The height halves and continue retries the same y. Below 4
									// rows the thrown exception reaches the outer catch as an
									// internal error.
									MemoryUtils.freeMemory();

									// let's try again with lower memory requirements
									bitmapHeight /= 2;
									if (bitmapHeight < bitmapMinHeight) {
										throw new Exception(context.getString(R.string.error_oom));
									}
									continue;

								}

								// error diffusion dithering in bands of up to 120 rows
								int s = 0;
								while (true) {
									int bandHeight = 120;
									// Bands cap at 120 rows so a band plus the row below it fits
									// in the 129-row buffer; drawHeight 138 gives bands of 120 and
									// 18.
									if (s + 120 > drawHeight) bandHeight = drawHeight - s;

									// The buffer now holds raw ARGB; each pixel becomes grey the
									// first time the diffusion reaches it.
									bitmap.getPixels(pixels1, 0, bitmap.getWidth(), 0, s, bitmap.getWidth(), bandHeight);

									// row 128 of the buffer is added to the first row of each band and cleared after each page
									int carryRow = pixelWidth * 128;
									int rgb = pixels1[0];
									// Grey is B*114 + G*587 + R*299, so white is 255000 and the
									// 128000 threshold sits at mid grey.
									pixels1[0] = (rgb & 0xFF) * 114 + ((rgb >> 8) & 0xFF) * 587 + ((rgb >> 16) & 0xFF) * 299 + pixels1[carryRow];

									for (int l = 0; l < bandHeight; l++) {
										for (int k = 0; k < pixelWidth; k++) {

											// grey values are scaled by 1000, dark pixels are printed
											int pixel = pixels1[l * pixelWidth + k];
											if (pixel < 128000) {
												// For absolute row r = y+s+l, byte k*3 + (r%24)/8
												// gets bit 7-(r%24)%8; row 10 sets bit 5 of byte
												// k*3+1.
												b1[(k * 3) + (((y + s + l) % 24) / 8)] |= (1 << (7 - ((y + s + l) % 24) % 8));
											} else {
												// Error is the value minus the printed level: black
												// keeps it, white subtracts 255000. Grey 100000
												// prints black and gives the right neighbour
												// 100000*7>>4 = 43750.
												pixel -= 255000;
											}

											// right: 7/16
											if (k + 1 < pixelWidth) {
												int pixelRightIndex = l * pixelWidth + k + 1;
												int pixelRGBRight = pixels1[pixelRightIndex];
												// Row-0 pixels right of the first are still raw
												// here; they are converted and get the carry row
												// added when first reached from the left.
												if (l == 0) {
													pixelRGBRight = (pixelRGBRight & 0xFF) * 114 + ((pixelRGBRight >> 8) & 0xFF) * 587
															+ ((pixelRGBRight >> 16) & 0xFF) * 299 + pixels1[carryRow + k + 1];
												}
												pixels1[pixelRightIndex] = pixelRGBRight + ((pixel * 7) >> 4);
											}

											// down-left: 3/16
											if (k - 1 >= 0) {
												pixels1[(l + 1) * pixelWidth + k - 1] += (pixel * 3) >> 4;
											}

											// down: 5/16
											int p = (l + 1) * pixelWidth + k;
											int r = pixels1[p];
											// Pixel (l+1, 0) is first touched here, so it is
											// converted now. On a band's last row, row bandHeight
											// starts from 0 and holds only diffused error.
											if (k == 0) {
												if (l + 1 < bandHeight) {
													r = ((r >> 16) & 0xFF) * 299 + ((r & 0xFF) * 114 + ((r >> 8) & 0xFF) * 587);
												} else {
													r = 0;
												}
											}
											pixels1[p] = r + ((pixel * 5) >> 4);

											// down-right: 1/16
											if (k + 1 < pixelWidth) {
												int pixelRightDownIndex = p + 1;
												int pixelRGBRightDown = pixels1[pixelRightDownIndex];
												// Same rule as the down step: convert on first
												// touch, or start from 0 below the band's last row.
												pixels1[pixelRightDownIndex] = (l + 1 < bandHeight
														? ((pixelRGBRightDown >> 16) & 0xFF) * 299 + ((pixelRGBRightDown & 0xFF) * 114
																+ ((pixelRGBRightDown >> 8) & 0xFF) * 587)
														: 0) + ((pixel * 1) >> 4);
											}
										} // k

										// ESC * with 24 rows of image data
										if ((y + s + l) % 24 == 23 || y + s + l == areaHeight - 1) {
											// Sent after every 24th absolute row or the area's
											// last row; in a partial last line the rows never
											// filled stay 0 and print blank.
											os.write(0x1b); 
											os.write(0x2a); 
											os.write(32); 
											os.write(128);
											os.write(1);
											os.write(b1);

											// Cleared so dots do not leak into the next 24-row
											// line.
											for (int i = 0; i < b1.length; i++) b1[i] = 0;
										}
									} // l

									s += bandHeight;

									// Display progress
									int pp = ((y + s) * 100);
									// (y+s)*100/areaHeight is a percentage; 240 of 480 rows gives
									// 50.
									jobMonitor.setPageProgress(currentPage, pp / (areaHeight));

									if (s >= drawHeight) {
										// y advances only after every band of the strip is
										// processed.
										y += drawHeight;
										break;
									}
								}
							} // while y<h

							// The carry row is zeroed so the next page starts with no carried
							// value.
							int wrk = 0;
							while (wrk < pixelWidth) {
								int idx = pixelWidth * 128 + wrk;
								pixels1[idx] = 0;
								wrk++;
							}

							// ESC J with 0x70 prints and feeds 112 motion units after each page.
							os.write(new byte[] { 0x1b, 0x4a, 0x70 }); 

							printoutPages++;
							currentPage++;

						} // currentPage

						currentCopy++;

						} // currentCopy

						os.flush();

						try {
							try {
								// null means the printer side reported no error; otherwise the
								// text becomes the transport error message.
								String responce = transport.readResponseError();
								if (responce != null) {
									currentResult = Result.PRINTING_ERROR;
									ResultType type = ResultType.ERROR_TRANSPORT;
									type.setMessage(responce);
									currentResult.setType(type);
								} // if
							} catch (Exception e) {
								String message = e.getMessage();
								// Applies only to an HttpTransport not yet upgraded, so the job is
								// resent at most once for 426. The text must appear after the
								// first character because indexOf must be above 0.
								if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport && !((HttpTransport)transport).isUpgraded()) {
									((HttpTransport)transport).setUpgraded(true);
									// send the job again
									sendAgain = true;
								} // error 426
								else if (message != null && message.indexOf("HTTP error 401") > 0) {
									ResultType type = ResultType.ERROR_UNAUTHORIZED;
									type.setMessage(e.getMessage());
									currentResult = Result.PRINTING_ERROR;
									currentResult.setType(type);
									// The finally block still closes the transport; the result is
									// reported to the monitor first.
									jobMonitor.finish(jobMonitor.isCancelled() ? Result.CANCEL : currentResult, pages.size(), printoutPages);
									// The outer finally still recycles the bitmap.
									return false;
								} // error 401
								else {
									// Other errors go on to the outer catch after the inner
									// finally closes the transport.
									throw e;
								}
							}
						} finally {
							try {
								transport.close();
							} catch (Exception e1) {
								// A close failure replaces the result, which also ends the resend
								// loop because currentResult is no longer OK.
								currentResult = Result.PRINTING_ERROR;
								ResultType type = ResultType.ERROR_INTERNAL;
								type.setMessage(e1.getMessage());
								currentResult.setType(type);
							}
						}

				} // while

			} // if

				if (bitmap != null) {
					bitmap.recycle();
				}

				// Cancellation takes precedence over any stored result.
				Result result = jobMonitor.isCancelled() ? Result.CANCEL : currentResult;
	    	jobMonitor.finish(result, pages.size(), printoutPages);
				// Returns true even when currentResult holds an error; errors reach the caller
				// only through the monitor.
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
	    	currentResult = Result.PRINTING_ERROR;

				String message = e.getMessage();
				ResultType result = ResultType.ERROR_INTERNAL;
				// Connection-failure messages map to the unreachable-printer error; anything else
				// stays internal.
				if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out")
						|| message.contains("Host is down"))) {
					result = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}

				result.setMessage(e.getMessage());
				currentResult.setType(result);

		PrintersManager.reportException(e);
			}
			finally {
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		
		// Reached only after an exception, since the try block returns at its end.
		Result result = jobMonitor.isCancelled() ? Result.CANCEL : currentResult;
    jobMonitor.finish(result, pages.size(), printoutPages);
		return true;
	} // checkPrintAllowed
	
}

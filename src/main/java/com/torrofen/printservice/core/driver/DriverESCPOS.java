/*
 * ESC/POS raster printing for thermal roll paper: the constructor registers four paper lengths and
 * a single printout mode, and checkPrintAllowed prints pages with them. It first finds a slice
 * height whose bitmap and buffers can be allocated. It then renders each page slice by slice and
 * turns the pixels into 1-bit dots by luminance and error diffusion. The dots are streamed as GS v
 * 0 raster images over the transport. After sending, transport errors are checked, and an HTTP 426
 * answer causes a single resend over an upgraded connection.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.OptionValue;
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

public class DriverESCPOS extends Driver {
	
	public DriverESCPOS(String login, String password, Transport transport, Context aContext) {
		super(login, password, transport, aContext);
		
		PrinterOption paper = new PrinterOption(aContext, "paper", R.string.parameter_paper, true);
		// Sizes are in points (1/72 in), and the Rect leaves an 11 pt margin on each side. The
		// "72" driver parameter is parsed later as the raster line width in bytes, so 72 bytes
		// gives 576 dots.
		Paper p1 = new Paper(aContext, "3x4in", R.string.paper_3x4, 227, 283, new Rect(11, 0, 216, 283), "72");
		Paper p2 = new Paper(aContext, "3x5in", R.string.paper_3x5, 227, 354, new Rect(11, 0, 216, 354), "72");
		Paper p3 = new Paper(aContext, "3x6in", R.string.paper_3x6, 227, 425, new Rect(11, 0, 216, 425), "72");
		Paper p4 = new Paper(aContext, "3x7in", R.string.paper_3x7, 227, 510, new Rect(11, 0, 216, 510), "72");
		
		paper.addValue(p1);
		paper.addValue(p2);
		paper.addValue(p3);
		paper.addValue(p4);
		paper.sortValues();
		paper.setDefaultValue(p1);
		// A failure to select the default is only reported, so the driver is still built with the
		// option applied.
		try {
			paper.setValue(p1, false);
		} catch (Exception e) {
			PrintersManager.reportException(e);
		}
		
		applyOption(paper);
		
		PrinterOption printoutMode = new PrinterOption(aContext, "printoutmode", R.string.parameter_printoutmode, false);
		printoutMode.addValue(new PrintoutMode(aContext, "normal", R.string.printoutmode_normal, "203x203"));
		
		// Only one value exists, so this loop selects "normal" as both the default and the current
		// value.
		for (OptionValue v : printoutMode.getValuesList()) {
			if (v.getId().equals("normal")) {
				printoutMode.setDefaultValue(v);
				try {
					printoutMode.setValue(v, false);
				} catch (Exception e) {
					PrintersManager.reportException(e);
				}
			}
		}
		
		applyOption(printoutMode);
		
	}
	
	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> pages, int copies, JobMonitor jobMonitor) {
		
		// The base class can refuse the job, and in that case no monitor callbacks are made here.
		if (!super.checkPrintAllowed(pages, copies, jobMonitor)) {
			return false;
		}
		
		Result result = Result.OK;
		int pagesPrinted = 0;
		
		jobMonitor.preparing();
		
		int sliceSize = 1024;
		Bitmap bm = null;
		int memCleared = 0;
		int originalWidth = 0;
		int originalHeight = 0;
		int[] data = null;
		try {
			
			int dotsPerInchX = this.getCurrentPrinterContext().getHorizontalResolution();
			int dotsPerInchY = this.getCurrentPrinterContext().getVerticalResolution();
			
			// Points are converted to dots with the printer resolution. At 144 dpi on 3x4in paper,
			// barX = 11*144/72 = 22 and barXEnd = (227-216)*144/72 = 22, so the width is 454-22-22
			// = 410. The Rect spans the full height, so barY and barYEnd are 0.
			int barX = (int)((this.getCurrentPrinterContext().getImageArea().left) * dotsPerInchX / 72);
			int barXEnd = (int)((this.getCurrentPrinterContext().getPaperWidth() - this.getCurrentPrinterContext().getImageArea().right) * dotsPerInchX / 72);
			int barY = (int)((this.getCurrentPrinterContext().getImageArea().top) * dotsPerInchY / 72);
			int barYEnd = (int)((this.getCurrentPrinterContext().getPaperHeight() - this.getCurrentPrinterContext().getImageArea().bottom) * dotsPerInchY / 72);
			
			originalWidth = (int)((this.getCurrentPrinterContext().getPaperWidth()) * dotsPerInchX / 72) - barX - barXEnd;
			originalHeight = (int)((this.getCurrentPrinterContext().getPaperHeight()) * dotsPerInchY / 72) - barY - barYEnd;
			
			// Probes memory by halving the slice from 1024 rows. It stops once the slice bitmap,
			// the dither array, a 64 KiB buffer and a 1024x256 test bitmap can all be allocated.
			// If no size works, the loop ends with bm still null.
			while (sliceSize > 4) {
				try {
					MemoryUtils.collectGarbage();

					barX = (int)((this.getCurrentPrinterContext().getImageArea().left) * dotsPerInchX / 72);
					barXEnd = (int)((this.getCurrentPrinterContext().getPaperWidth() - this.getCurrentPrinterContext().getImageArea().right) * dotsPerInchX / 72);
					barY = (int)((this.getCurrentPrinterContext().getImageArea().top) * dotsPerInchY / 72);
					barYEnd = (int)((this.getCurrentPrinterContext().getPaperHeight() - this.getCurrentPrinterContext().getImageArea().bottom) * dotsPerInchY / 72);
					originalWidth = (int)((this.getCurrentPrinterContext().getPaperWidth()) * dotsPerInchX / 72) - barX - barXEnd;
					originalHeight = (int)((this.getCurrentPrinterContext().getPaperHeight()) * dotsPerInchY / 72) - barY - barYEnd;
					
					// An ARGB pixel takes 4 bytes, so the slice must stay under 16 MiB. At width
					// 410, 410*4*1024 = 1,679,360 passes on the first try.
					if (originalWidth * 4 * sliceSize < 16777216) {
						bm = Bitmap.createBitmap(originalWidth, sliceSize, Bitmap.Config.ARGB_8888);
						if (bm != null) {
							// 128 pixel rows plus one row of dithering errors
							data = new int[originalWidth * 129];
							byte[] buffer = new byte[65536];
							if (buffer != null) {
								Bitmap bmTmp = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
								if (bmTmp != null) {
									bmTmp.recycle();
									break;
								}
							}
						}
					}
					
				} catch (OutOfMemoryError e) {
					// On failure, a bitmap that was created is released before the next smaller
					// attempt. Otherwise freeMemory is called at most once, and only when the
					// slice is below 256 rows.
					if (bm != null) {
						bm.recycle();
						bm = null;
					} else if (memCleared == 0 && sliceSize < 256) {
						memCleared = 1;
						MemoryUtils.freeMemory();
					}
					data = null;
				}
				sliceSize /= 2;
			}
			
			MemoryUtils.collectGarbage();
			
			// A null bitmap means no slice size fitted, so the job fails before anything is sent.
			if (bm == null) {
				result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			
			if (result == Result.OK) {

				jobMonitor.sending();

				OutputStream os;

				if (transport instanceof HttpTransport) {
					HttpTransport ht = (HttpTransport) transport;
					ht.setCredentials(login, password);
				}
				
				// Runs once, and repeats only through the 426 continue below.
				while (result == Result.OK) {

					// Each attempt opens a new stream, and the finally block closes it.
					os = transport.getOutputStream(false);
					try {

					for (int sheet = 0; (sheet < copies) && !jobMonitor.isCancelled(); sheet++) {

						for (int i = 0; (i < pages.size()) && !jobMonitor.isCancelled(); i++) {

							// Paper
							String drvParams = ((Paper) this.getCurrentPrinterContext().getPaperOption().getValue()).drv_params;
							// A value that is not numeric throws here and is reported by the outer
							// catch as an internal error.
							int paperWidth = Integer.parseInt(drvParams);

							/* initialize printer */
							os.write(new byte[] {0x1b, 0x40});

							jobMonitor.startingPage(i);
							
							PageRenderer page = pages.elementAt(i);
							// GS v 0: raster bit image, width in bytes and height in dots
							os.write(new byte[] {0x1d, 0x76, 0x30, 0x00,
									(byte) (paperWidth & 0xff),
									(byte) ((paperWidth >> 8) & 0xff),
									(byte) (originalHeight & 0xff),
									(byte) ((originalHeight >> 8) & 0xff)});

							// j advances only after a slice renders. On OutOfMemoryError the same
							// rows are retried with half the slice height, and the job fails once
							// the height drops below 4.
							jobMonitor.pageProgress(i, 0);
							int j = 0;
							for (j = 0; (j < originalHeight) && !jobMonitor.isCancelled(); ) {

								int k = sliceSize;
								if (k > originalHeight - j) {
									k = originalHeight - j;
								}
								// The previous slice is released before rendering, so at most one
								// slice bitmap is alive.
								if (bm != null) {
									bm.recycle();
									bm = null;
									MemoryUtils.collectGarbage();
								}
								// render lines
								try {
									bm = page.render(new Rect(barX, barY + j, barX + originalWidth, barY + j + k));
								} catch (OutOfMemoryError e) {
									MemoryUtils.collectGarbage();
									sliceSize /= 2;
									if (sliceSize < 4) {
										throw new Exception(context.getString(R.string.error_oom));
									} else {
										continue;
									}
								}
								int y = 0;

								// Splits the slice into chunks of at most 128 rows to fit the
								// pixel area of data. For example, k = 300 gives chunks of 128,
								// 128 and 44 rows.
								do {
									int l = 128;
									if (y + 128 > k) {
										l = k - y;
									}
									bm.getPixels(data, 0, bm.getWidth(), 0, y, bm.getWidth(), l);
									
									// process line
									// take in mind maximum dots across: disable rest of pixels
									int threshold = 255 * 1000;
									int x;
									int j1 = 0;
									int err[] = new int[3];
									int offsetLine = originalWidth * 128;
									for (int y1 = 0; y1 < l; y1++) {
										// A new array per row starts all white. Bit 7 of byte 0 is
										// column 0, columns past originalWidth stay blank, and
										// columns past paperWidth*8 are dropped.
										byte prnt[] = new byte[paperWidth];
										// The row at offsetLine holds errors. yError already holds
										// this row's error for x-1, while yCurrent and yOffsetLine
										// still hold the previous row's errors for x and x+1.
										// Because data is never cleared, these errors carry over
										// chunk and slice boundaries.
										int yError = offsetLine - 1;
										int yCurrent = offsetLine;
										int yOffsetLine = offsetLine + 1;
										for (x = 0; (x < originalWidth) && (x < paperWidth * 8); x++) {
											int color = 0;
											color = (data[j1 + x] & 0x0000FF) * 114 + ((data[j1 + x] >> 8) & 0x0000FF) * 587 + ((data[j1 + x] >> 16) & 0x0000FF) * 299;
											// floyd-steinberg dithering
											color += (err[0] + data[yCurrent] * 5 + ((x + 1 < originalWidth) ? (data[yOffsetLine] * 3) : 0) + ((x - 1 >= 0) ? (data[yError] * 7) : 0)) / 16;
											if (color < 0) {
												color = 0;
											}
											if (color > threshold) {
												color = threshold;
											}
											// Grey 0x808080 gives 128000, which is not below the
											// cut. It prints no dot and passes on an error of
											// 128000-255000 = -127000.
											if (color < 128000) {
												prnt[x / 8] |= (1 << (7 - x % 8));
											} else {
												color -= threshold;
											}
											// The old value is saved before it is overwritten, so
											// the next pixel still gets its diagonal share with
											// weight 1.
											err[0] = data[yCurrent];
											data[yCurrent] = color;
											yError++;
											yCurrent++;
											yOffsetLine++;
										}
										os.write(prnt);
										j1 += originalWidth;
									}

									y += l;

									// Progress is reported as a percentage of the whole page
									// height.
									jobMonitor.pageProgress(i, (y + j) * 100 / originalHeight);
									
								} while (y < k);

								j += k;
								
							}
							
							os.flush();
							pagesPrinted++;
							
						}
						
					}
					} catch (Exception e) {
						// The transport is closed on a send failure, and the exception goes to the
						// outer catch.
						try {
							transport.close();
						} catch (Exception ignored) {
						}
						throw e;
					}

					try {
						// A non-null message after sending marks a transport error. Exceptions
						// raised here are checked for HTTP status text, which must not start the
						// message because indexOf must be > 0.
						String errorMessage = transport.getErrorMessage();
						if (errorMessage != null) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_TRANSPORT;
							resultType.setMessage(errorMessage);
							result.setType(resultType);
						}
					} catch (Exception e) {
						String message = e.getMessage();
						if (message != null) {
							// The isUpgraded guard limits the resend to one attempt. The finally
							// block still closes the transport before the retry.
							if (
							(message.indexOf("HTTP error 426") > 0) &&
							(transport instanceof HttpTransport) &&
							(!((HttpTransport) transport).isUpgraded())) {
								((HttpTransport) transport).setUpgraded(true);
								// send the job again over the upgraded connection
								continue;
							} else if (message.indexOf("HTTP error 401") > 0) {
								result = Result.PRINTING_ERROR;
								ResultType restultType = ResultType.ERROR_UNAUTHORIZED;
								restultType.setMessage(e.getMessage());
								result.setType(restultType);
							} else {
								throw e;
							}
						} else {
							throw e;
						}
						if (bm != null) {
							bm.recycle();
						}
						// A 401 ends the loop, so the job is still reported as finished.
						break;
					} finally {
						// A failure to close replaces any earlier result with an internal error.
						try {
							transport.close();
						} catch (Exception e) {
							result = Result.PRINTING_ERROR;
							ResultType restultType = ResultType.ERROR_INTERNAL;
							restultType.setMessage(e.getMessage());
							result.setType(restultType);
						}
					}
					// A pass that reaches here has sent every copy, so the loop ends.
					break;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			result = Result.PRINTING_ERROR;
			ResultType resultType = ResultType.ERROR_INTERNAL;
			String message = e.getMessage();
			// These connection messages are mapped to an unreachable printer, and every other
			// exception becomes an internal error.
			if ((message != null) && (
					(message.contains("failed to connect")) || 
					(message.contains("Connection timed out")) ||
					(message.contains("Host is down")))) {
				resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			resultType.setMessage(e.getMessage());
			result.setType(resultType);
			PrintersManager.reportException(e);
		} finally {
			if (bm != null) {
				bm.recycle();
			}
		}
		
		// Cancellation overrides any result, errors included.
		if (jobMonitor.isCancelled()) {
			result = Result.CANCEL;
		}
		
		// pagesPrinted counts every page of every copy, so it can exceed pages.size().
		jobMonitor.finishing(result, pages.size(), pagesPrinted);
		
		// Once the base check passes, the outcome is reported only through finishing, and true is
		// returned even after an error.
		return true;
	}
	
}

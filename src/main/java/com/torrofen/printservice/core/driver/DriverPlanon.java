/*
 * Prints by streaming one-bit raster rows over a Transport2 connection. The constructor registers
 * letter and legal paper and a single 200x200 printout mode. checkPrintAllowed runs the whole job:
 * it scales the resolution down, probes memory to choose a band height, and then renders every
 * page of every copy band by band through PageRenderer. Each pixel is thresholded to one bit, each
 * row is padded to 1728 dots, and the data goes out in 864-byte blocks with pauses between them.
 * Transport failures become Result types, and the outcome is passed to monitor.finish.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.R;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transport.Transport2;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.util.MemoryUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class DriverPlanon extends Driver {
	
	public DriverPlanon(String name, String port, Transport transport, Context context) {
		super(name, port, transport, context);

		// paper parameter
		PrinterOption optionPaper = new PrinterOption(context, "paper", R.string.parameter_paper, true);
		// Sizes are in 1/72 inch, since checkPrintAllowed converts them with resolution / 72. The
		// print area covers the whole sheet, so every computed margin is zero.
		Paper paper = new Paper(context, "letter", R.string.paper_letter, 622, 792, new Rect(0, 0, 622, 792), "1700x2200");
		optionPaper.addValue(paper);
		optionPaper.addValue(new Paper(context, "legal", R.string.paper_legal, 622, 1008, new Rect(0, 0, 622, 1008), "1700x2800"));
		optionPaper.setDefaultValue(paper);
		try {
			// A failure here is only logged, and the option is applied anyway.
			optionPaper.setValue(paper, false);
		} catch (Exception e) {
			PrintersManager.logError(e);
		}
		optionPaper.sortValues();
		applyOption(optionPaper);

		// printout mode parameter
		PrinterOption optionPrintoutMode = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
		PrintoutMode printoutModeNormal = new PrintoutMode(context, "normal", R.string.printoutmode_normal, "200x200", "");
		optionPrintoutMode.addValue(printoutModeNormal);
		optionPrintoutMode.setDefaultValue(printoutModeNormal);
		try {
			optionPrintoutMode.setValue(printoutModeNormal, false);
		} catch (Exception e) {
			PrintersManager.logError(e);
		}
		applyOption(optionPrintoutMode);
	}

	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> renderers, int copies, JobMonitor monitor) {
		// When the base checks refuse, the method returns false before the monitor begins.
		// Otherwise it returns true and reports errors only through monitor.finish.
		if (!super.checkPrintAllowed(renderers, copies, monitor)) return false;
		Result result = Result.OK;
		monitor.begin();
		Bitmap bitmap = null;
		int pagesCount = 0;
		try {
			int horzres = getCurrentPrinterContext().getHorizontalResolution();
			int vertres = getCurrentPrinterContext().getVerticalResolution();

			// Both axes are halved together until neither exceeds 600, so 1200x1200 becomes
			// 600x600 while 200x200 is unchanged.
			while (horzres > 600 || vertres > 600) {
				horzres /= 2;
				vertres /= 2;
			}

			int margin_left = 0;
			int margin_right = 0;
			int margin_top = 0;
			int margin_bottom = 0;
			int width = 0;
			int height = 0;

			int bandHeight = 1024;
			boolean lowMemoryMode = false;

			// Probes memory by trying band heights 1024, 512 and so on down to 8. It keeps the
			// first height whose band bitmap fits.
			while (bandHeight > 4) {
				try {
					MemoryUtils.collectGarbage();
					margin_left = getCurrentPrinterContext().getPrintArea().left * horzres / 72;
					margin_right = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getPrintArea().right) * horzres / 72;
					margin_top = getCurrentPrinterContext().getPrintArea().top * vertres / 72;
					margin_bottom = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getPrintArea().bottom) * vertres / 72;

					width = getCurrentPrinterContext().getPaperWidth() * horzres / 72 - margin_left - margin_right;
					height = getCurrentPrinterContext().getPaperHeight() * vertres / 72 - margin_top - margin_bottom;

					Bitmap testBitmap;
					// The band must stay under the byte cap, and a 64 KB array plus a 1024x256
					// test bitmap must also fit as headroom. For letter at 200 dpi the width is
					// 1727 and 1727*4*1024 = 7073792, so 1024 is tried first.
					if ((width * 4 * bandHeight < 47775744) && ((bitmap = Bitmap.createBitmap(width, bandHeight, Bitmap.Config.ARGB_8888)) != null) && (new byte[65536] != null) && ((testBitmap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888)) != null)) {
						testBitmap.recycle();
						break;
					}
				} catch (OutOfMemoryError ex) {
					// A partly successful probe releases its band bitmap. Otherwise, below a
					// height of 256, freeMemory is tried once.
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					} else if (!lowMemoryMode && bandHeight < 256) {
						MemoryUtils.freeMemory();
						lowMemoryMode = true;
					}
				}

				bandHeight /= 2;
			} // for decrease rendering bands height 
			MemoryUtils.collectGarbage();

			// A null bitmap means no height down to 8 could be allocated.
			if (bitmap == null) {
				result = Result.PRINTING_ERROR;
				result.setResultType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			} 

			if (result == Result.OK) {
				monitor.startSending();

				// repeated when the HTTP transport asks for a retry
				while (result == Result.OK) {

					// One row is 1728 dots, or 216 bytes, so one 864-byte block holds exactly four
					// rows.
					int horzSize = 1728;
					int bufferSize = 864;
					byte[] ack = new byte[6];
					byte[] buffer = new byte[bufferSize];

					// The cast requires a Transport2. A ClassCastException reaches the outer catch
					// as an internal error.
					OutputStream enqueueStream = ((Transport2) transport).openOutput(false);
					try {
					InputStream dequeueStream = ((Transport2) transport).openInput();

					for (int i = 0; i < copies; i++) {

						if (monitor.isCancelled()) {
							break;
						}

						for (int page = 0; page < renderers.size(); page++) {

							if (monitor.isCancelled()) {
								break;
							}

							monitor.setCurrentPage(page);


							PageRenderer renderer = renderers.elementAt(page);
							Rect rect;
							int linesRendered = 0;
							int linesToRender;
							// The width is read from the probe bitmap, which is recycled before
							// the first band is rendered.
							int bitmapWidth = bitmap.getWidth();
							monitor.setPageProgress(page, 0);

							while (linesRendered < height) {

								if (monitor.isCancelled()) {
									break;
								}

								linesToRender = height - linesRendered;
								if (linesToRender > bandHeight) {
									linesToRender = bandHeight;
								}

								// Only one band bitmap is kept alive at a time.
								if (bitmap != null) {
									bitmap.recycle();
									bitmap = null;
									MemoryUtils.collectGarbage();
								}

								int ytop = margin_top + linesRendered;
								int xright = width + margin_left;
								int ybottom = ytop + linesToRender;
								try {
									rect = new Rect(margin_left, ytop, xright, ybottom);
									bitmap = renderer.render(rect);
								} catch (OutOfMemoryError ex) {
									// retry the band with a smaller height
									MemoryUtils.collectGarbage();
									// The same lines are retried at half the height, and the
									// smaller height stays for the rest of the job.
									bandHeight /= 2;
									if (bandHeight < 4) {
										throw new Exception(context.getString(R.string.error_oom));
									}
									continue;
								}

								// bit position
								int bits = 0;
								// Bits fill each byte from the most significant bit down.
								int bitmask = 7;

								// bytes counter
								int bytesCount = 0;

								// colors
								int color;
								int red;
								int green;
								int blue;

								for (int y1 = 0; y1 < linesToRender; y1++) {

									if (monitor.isCancelled()) {
										break;
									}

									for (int x1 = 0; x1 < bitmapWidth; x1++) {

										if (monitor.isCancelled()) {
											break;
										}

										// get current pixel color
										color = bitmap.getPixel(x1, y1);

										// separate colors
										red   = ((color & 0x000000ff) >>  0);
										// Weights 0.3, 0.59 and 0.1 are applied to the low, middle
										// and third bytes. White 0xFFFFFFFF gives 252 and stays 0,
										// while black 0xFF000000 gives 0 and sets the bit.
										green = ((color & 0x0000ff00) >>  8);
										blue  = ((color & 0x00ff0000) >> 16);

										// calculate grey
										int grey = (int) ((red * 0.3) + (green * 0.59) + (blue * 0.1));

										// bitwise controlling
										if (grey < 128) {
											bits |= 1 << bitmask;
										}
										if (bitmask > 0) {
											bitmask--;
										} else {
											buffer[bytesCount++] = (byte) bits;
											bitmask = 7;
											bits = 0;
										}

										// A block that fills in the middle of a row is written
										// without waiting for an acknowledgement.
										if (bytesCount == bufferSize) {
											enqueueStream.write(buffer);
											int bit_sum = 0;

											// count set bits in the buffer
											for (int i3 = 0; i3 < bufferSize; i3++) {
												bit_sum += countBits(buffer[i3]);
											}

											// wait in proportion to the number of set bits
											Thread.sleep(bit_sum + 0x32 == 0 ? 0x64 : (bit_sum * 0x64) / bufferSize);

											bytesCount = 0;
										}

									}

									// Narrower rows are padded with zero bits up to 1728 dots, so
									// a 1727-dot row gets one padding bit and ends on a byte
									// boundary.
									if (bitmapWidth < horzSize) {
										for (int i2 = 0; i2 < horzSize - bitmapWidth; i2++) {
											if (bitmask > 0) {
												bitmask--;
											} else {
												buffer[bytesCount++] = (byte) bits;
												bitmask = 7;
												bits = 0;
											}
										}
									}

									// A block completed at a row end is written, then a 6-byte
									// acknowledgement is read, followed by a further 100 ms pause.
									if (bytesCount == bufferSize) {
										enqueueStream.write(buffer);

										int bit_sum = 0;
										for (int i3 = 0; i3 < bufferSize; i3++) {
											bit_sum += countBits(buffer[i3]);
										}

										Thread.sleep(bit_sum + 0x32 == 0 ? 0x64 : (bit_sum * 0x64) / bufferSize);

										dequeueStream.read(ack);
										Thread.sleep(0x64);

										bytesCount = 0;
									}

									// Gives a percentage: with height 2200, linesRendered 1024 and
									// y1 76, the result is 110000/2200 = 50.
									int j1 = 100 * (linesRendered + y1);
									monitor.setPageProgress(page, j1 / height);

								}

								linesRendered += linesToRender;

							} // rendering one band of image

							// Counts pages across all copies, so 2 copies of 3 pages give 6.
							pagesCount++;
						}
					}

					enqueueStream.flush();
					} catch (Exception e) {
						// The transport is reset before the error is rethrown to the outer catch.
						try {
							transport.reset();
						} catch (Exception ignored) {
						}
						throw e;
					}

					try {
						// Any error the transport has recorded turns the result into a transport
						// error.
						String transportError = transport.getErrorMessage();
						if (transportError != null) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_TRANSPORT;
							resultType.setMessage(transportError);
							result.setResultType(resultType);
						} 
					} catch (Exception e) {
						String message = e.getMessage();
						// The match needs text before "HTTP error 426". The finally block resets
						// the transport before the whole job is sent again, and only while the
						// HTTP transport is not already retrying.
						if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport && !((HttpTransport) transport).isRetrying()) {
							((HttpTransport) transport).setRetrying(true);
							continue;
						}
						// A 401 reply is reported as unauthorized and ends the job loop, so the
						// result reaches monitor.finish.
						if (message != null && message.indexOf("HTTP error 401") > 0) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_UNAUTHORIZED;
							resultType.setMessage(e.getMessage());
							result.setResultType(resultType);
							break;
						}
						throw e;
					} finally {
						// Runs on every path out of this try, including the retry continue.
						try {
							transport.reset();
						} catch (Exception e2) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_INTERNAL;
							resultType.setMessage(e2.getMessage());
							result.setResultType(resultType);
						}
					}
					// Without a retry, the send loop runs once.
					break;
				}
			}
		} catch (Exception e) {  
			e.printStackTrace();
			result = Result.PRINTING_ERROR;
			String errorMessage = e.getMessage();
			ResultType resultType = ResultType.ERROR_INTERNAL;
			// These three connection messages are reported as the printer being unreachable. Any
			// other exception becomes an internal error.
			if (errorMessage != null && (errorMessage.contains("failed to connect") || errorMessage.contains("Connection timed out") || errorMessage.contains("Host is down"))) {
				resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			resultType.setMessage(e.getMessage());
			result.setResultType(resultType);
			PrintersManager.logError(e);
		} 
		finally { 
			if (bitmap != null) {
				bitmap.recycle();
			} 
		}
		// A cancelled job reports CANCEL whatever error occurred.
		monitor.finish(monitor.isCancelled() ? Result.CANCEL : result, renderers.size(), pagesCount);
		return true;
	}
	/**
	 * Counts set bits in 32 bits by summing pairs, then nibbles, then bytes, and the multiply adds
	 * all four bytes into the top byte. For example, 0x0F becomes 10, then 4, then 4. A negative
	 * byte argument is sign-extended, so its upper 24 bits are counted too.
	 */
	private int countBits(int x) {
		x -= (x >> 1) & 0x55555555;
		x = ((x >> 2) & 0x33333333) + (x & 0x33333333);
		x = (((x >> 4) + x) & 0x0f0f0f0f);
		return (x * 0x01010101) >> 24;
	}
}

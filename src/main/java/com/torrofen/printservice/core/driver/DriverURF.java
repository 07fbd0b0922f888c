/*
 * Builds the paper, printout-mode and duplex options for a printer from its capability text, then
 * streams jobs to it as a run-length-encoded raster stream. The constructor reads the text after
 * the last '|' of the host string and turns its MT, RS, PQ, W8, SRGB24 and DM tokens into options
 * passed to applyOption. checkPrintAllowed reads the chosen paper and mode back through
 * getCurrentPrinterContext. It then sizes one reusable strip bitmap and byte buffer to the memory
 * available, and renders every page strip by strip. Each strip is encoded straight into the
 * transport's output stream before the printer's response is checked.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.R;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.MemoryUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Vector;

public class DriverURF extends Driver {

	public DriverURF(String host, String printerName, Transport transport, Context context) {

		super(host, printerName, transport, context);

		// With no '|' in host, lastIndexOf gives -1, so the whole host string is read as the
		// feature list.
		String features = host.substring(host.lastIndexOf("|") + 1);

		PrinterOption po;

		// Paper sizes are in points (1/72 inch), so 612x792 is 8.5x11 in and 288x432 is 4x6 in;
		// each image area covers the whole sheet, which makes every margin in checkPrintAllowed
		// zero.
		po = new PrinterOption(context, "paper", R.string.parameter_paper, true);
		// "letter"
		Paper paperLetter = new Paper(context, "letter", R.string.paper_letter, 612, 792, new Rect(0, 0, 612, 792),
				"na_letter_8.5x11in");
		po.addValue(paperLetter);
		// "a4"
		Paper paperA4 = new Paper(context, "a4", R.string.paper_a4, 595, 842, new Rect(0, 0, 595, 842), "iso_a4_210x297mm");
		po.addValue(paperA4);
		// "Photo"
		int index = features.indexOf("MT");
		if (index >= 0) {
			int next = features.indexOf(",", index);
			String mediums;
			if (next < 0) {
				mediums = features.substring(index + 2);
			} else {
				mediums = features.substring(index + 2, next);
			}
			String[] mediumsArr = mediums.split("-");
			for (int i = 0; i < mediumsArr.length; i++) {
				if ("10".equals(mediumsArr[i])) {
					// photo medium supported
					Paper paperPhoto = new Paper(context, "photo", R.string.paper_photo, 288, 432, new Rect(0, 0, 288, 432),
							"na_index-4x6_4x6in");
					po.addValue(paperPhoto);
					break;
				}
			}
		}
		po.sortValues();
		// The default is chosen between A4 and letter only, so the photo size is never the
		// default.
		Paper chosenPaper = choosePaper(paperA4, paperLetter);
		po.setDefaultValue(chosenPaper);
		try {
			po.setValue(chosenPaper, false);
		} catch (Exception e) {
			PrintersManager.reportException(e);
		}
		applyOption(po);

		// parse resolutions
		int rx = 300, maxDpi = -1;
		// rx becomes the normal-mode dpi, maxDpi the high-mode dpi (-1 means no high mode), and mx
		// below the draft dpi.
		index = features.indexOf("RS");
		if (index >= 0) {
			int next = features.indexOf(",", index);
			String rss;
			if (next < 0) {
				rss = features.substring(index + 2);
			} else {
				rss = features.substring(index + 2, next);
			}
			String[] rssArr = rss.split("-");
			int[] rs = new int[rssArr.length];
			for (int i = 0; i < rssArr.length; i++) {
				try {
					rs[i] = Integer.parseInt(rssArr[i]);
				} catch (NumberFormatException nfe) {
					// NOP
				}
			}
			// An item that fails to parse stays 0. The first two values are put in ascending
			// order. A lowest value above 400 is halved for normal and kept for high, so RS600
			// gives rx 300 and maxDpi 600. A single value of 400 or less leaves maxDpi at -1.
			if (rs.length > 1 && rs[1] < rs[0]) {
				int tmp = rs[0];
				rs[0] = rs[1];
				rs[1] = tmp;
			}
			if (rs[0] > 400) {
				rx = rs[0] / 2;
				maxDpi = rs[0];
			} else {
				rx = rs[0];
				if (rs.length > 1) {
					maxDpi = rs[1];
				}
			}
		}
		// Draft runs at half the normal resolution and only when normal is at least 300 dpi, e.g.
		// 300 gives 150x150.
		int mx = -1;
		if (rx >= 300) {
			mx = rx / 2;
		}
		// parse printquality
		boolean allowNormal = false, allowHigh = false;
		// PQ only gates tiers: a 3 anywhere in its value allows draft, a 5 allows high.
		index = features.indexOf("PQ");
		if (index >= 0) {
			int next = features.indexOf(",", index);
			String pqs;
			if (next < 0) {
				pqs = features.substring(index + 2);
			} else {
				pqs = features.substring(index + 2, next);
			}
			allowNormal = pqs.indexOf("3") >= 0;
			allowHigh = pqs.indexOf("5") >= 0;
		}

		po = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
		PrintoutMode pm = null;
		// In each tier the gray mode needs W8, and the color mode needs SRGB24 or pm still null.
		// pm carries over between tiers, so that fallback only adds a color mode while nothing has
		// been added yet.
		if (allowNormal && mx != -1) {
			// check grayscale support
			if (features.indexOf("W8") >= 0) {
				// grayscale support
				pm = new PrintoutMode(context, "Draft.Gray", R.string.draft_grayscale, mx + "x" + mx, "");
				po.addValue(pm);
			}
			// color support
			if (pm == null || features.indexOf("SRGB24") >= 0) {
				// color support
				pm = new PrintoutMode(context, "Draft", R.string.draft, mx + "x" + mx, "");
				po.addValue(pm);
			}
		}

		// check grayscale support
		if (features.indexOf("W8") >= 0) {
			pm = new PrintoutMode(context, "Normal.Gray", R.string.normal_grayscale, rx + "x" + rx, "");
			po.addValue(pm);
		}
		// color support
		if (pm == null || features.indexOf("SRGB24") >= 0) {
			// color support
			pm = new PrintoutMode(context, "Normal", R.string.printoutmode_normal, rx + "x" + rx, "");
			po.addValue(pm);
		}

		// The default is the last mode added by the draft and normal tiers; high modes come after
		// this point and are never the default.
		po.setDefaultValue(pm);
		try {
			po.setValue(pm, false);
		} catch (Exception e) {
			PrintersManager.reportException(e);
		}

		if (allowHigh && maxDpi != -1) {
			// check grayscale support
			if (features.indexOf("W8") >= 0) {
				// grayscale support
				pm = new PrintoutMode(context, "High.Gray", R.string.high_quality_grayscale, maxDpi + "x" + maxDpi, "");
				po.addValue(pm);
			}
			// color support
			if (pm == null || features.indexOf("SRGB24") >= 0) {
				// color support
				pm = new PrintoutMode(context, "High", R.string.high_quality, maxDpi + "x" + maxDpi, "");
				po.addValue(pm);
			}
		}
		applyOption(po);

		// None is always offered and is the default; long-edge duplex is added when DM1, DM3 or
		// DM4 appears.
		po = new PrinterOption(context, "duplexmode", R.string.parameter_duplexmode, false);

		DuplexMode dm = new DuplexMode(context, "None", R.string.duplexmode_off);
		po.addValue(dm);
		po.setDefaultValue(dm);
		try {
			po.setValue(dm, false);
		} catch (Exception e) {
			PrintersManager.reportException(e);
		}

		if (features.indexOf("DM1") >= 0 || features.indexOf("DM3") >= 0 || features.indexOf("DM4") >= 0) {
			dm = new DuplexMode(context, "DuplexNoTumble", R.string.duplexmode_on);
			po.addValue(dm);
		}
		applyOption(po);
	}

	/**
	 * Returns false only when the base check refuses; after that it always returns true and
	 * reports the outcome through jobCallback.onFinish, whose total is pdfArr.size() while
	 * pagesPrinted counts pages sent across all copies.
	 */
	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> pdfArr, int copies, JobMonitor jobCallback) {

		if (!super.checkPrintAllowed(pdfArr, copies, jobCallback)) {
			return false;
		}

		Result printResult = Result.OK;

		Bitmap pageBitmap = null;
		int pagesPrinted = 0;
		jobCallback.onStart();
		try {

			// With pid null nothing is sent and the job ends with an unsupported-printer result.
			if (pid == null) {
				printResult = Result.PRINTING_ERROR;
				ResultType.ERROR_PRINTER_UNSUPPORTED.setMessage(printerName);
				printResult.setType(ResultType.ERROR_PRINTER_UNSUPPORTED);
			} else {

				int topMargin = 0, bottomMargin = 0, leftMargin = 0, fullX = 0, fullY = 0;

				int xRes = getCurrentPrinterContext().getHorizontalResolution();
				int yRes = getCurrentPrinterContext().getVerticalResolution();

				// cannot print at resolutions greater than 600
				while (xRes > 600 || yRes > 600) {
					// Halving both together keeps their ratio: 1200x1200 ends as 600x600.
					xRes /= 2;
					yRes /= 2;
				}

				byte[] dataBuffer = null;
				int rowBytes = 0;

				// strip is the number of pixel rows rendered and encoded at once; it halves on
				// each failed try, and the loop ends once it is 4 or less.
				int strip = 1024;
				boolean isGray;
				boolean recycle = false;
				while (strip > 4) {
					int rightMargin = 0;
					try {
						MemoryUtils.collectGarbage();
						// Points convert to pixels as points * dpi / 72 with integer division; an
						// A4 width of 595 at 300 dpi gives 2479 pixels.
						leftMargin = getCurrentPrinterContext().getImageArea().left * xRes / 72;
						rightMargin = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) * xRes / 72;
						topMargin = getCurrentPrinterContext().getImageArea().top * yRes / 72;
						bottomMargin = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) * yRes / 72;
						fullX = getCurrentPrinterContext().getPaperWidth() * xRes / 72 - leftMargin - rightMargin;
						fullY = getCurrentPrinterContext().getPaperHeight() * yRes / 72 - topMargin - bottomMargin;
						// one strip of the page must stay below 16 MB
						if (fullX * 4 * strip < 1024 * 1024 * 16) {
							// At 300 dpi, 2479 pixels * 4 bytes * 1024 rows is about 10.2 MB and
							// fits; at 600 dpi 4958 pixels needs about 20.3 MB, so strip halves to
							// 512.
							pageBitmap = Bitmap.createBitmap(fullX, strip, Bitmap.Config.ARGB_8888);
						} else {
							pageBitmap = null;
						}
						if (pageBitmap == null) {
							strip /= 2;
							continue;
						}

						rowBytes = pageBitmap.getRowBytes();
						// dataBuffer holds one strip at the bitmap's row stride and is reused for
						// every strip; rowBytes stays fixed while strip may shrink later.
						dataBuffer = new byte[rowBytes * strip];

						// make sure some memory is still left
						byte[] data = new byte[65536];
						if (data == null) {
							strip /= 2;
							continue;
						}
						// The 64 KB array and this bitmap only probe for headroom; the bitmap is
						// freed at once, and an OutOfMemoryError from either goes to the retry
						// path below.
						Bitmap bmp = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
						if (bmp == null) {
							strip /= 2;
							continue;
						}
						bmp.recycle();
						break;
					} catch (OutOfMemoryError e) {
						// out of memory
					}
					// After out-of-memory the strip bitmap is freed; if none was held and strip is
					// below 256, MemoryUtils.releaseMemory is tried once, guarded by recycle.
					if (pageBitmap != null) {
						pageBitmap.recycle();
						pageBitmap = null;
					} else if (!recycle && strip < 256) {
						MemoryUtils.releaseMemory();
						recycle = true;
					}
					dataBuffer = null;
					strip /= 2;
				}

				MemoryUtils.collectGarbage();

				// A null bitmap here means no strip size fit, so the page is reported as too large
				// for memory.
				if (pageBitmap == null) {
					printResult = Result.PRINTING_ERROR;
					printResult.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				}

				if (printResult == Result.OK) {

					jobCallback.onSending();

					if (transport instanceof HttpTransport) {
						((HttpTransport) transport).setCredentials(login, password);
					}

					pagesPrinted = 0;

					while (printResult == Result.OK) {

						// Each pass sends the whole job on a fresh output stream; a second pass
						// happens only through the 426 branch below.
						OutputStream out = transport.getOutputStream(false);
						// UNIRAST signature and total pages
						int totalPages = pdfArr.size() * copies;
						// The count is pages times copies, written big-endian after the signature:
						// 3 pages and 2 copies give 00 00 00 06.
						out.write(new byte[] { 0x55, 0x4e, 0x49, 0x52, 0x41, 0x53, 0x54, 0x00, (byte) ((totalPages >> 24) & 0xff),
								(byte) ((totalPages >> 16) & 0xff), (byte) ((totalPages >> 8) & 0xff),
								(byte) (totalPages & 0xff) });
						out.flush();

						for (int copy = 0; copy < copies; copy++) {

							if (jobCallback.isCancelled()) {
								break;
							}

							// Cancellation is checked before each copy and page, not inside a
							// page, so a started page is sent in full and the stream is still
							// closed below.
							for (int i = 0; i < pdfArr.size() && !jobCallback.isCancelled(); i++) {

								jobCallback.onPageStart(i);

								PageRenderer pdf = pdfArr.elementAt(i);

								// The mode is read for every page; its id prefix sets the quality
								// byte (Draft 3, High 5, otherwise 4) and a .Gray suffix means one
								// byte per pixel instead of three.
								PrintoutMode pm = (PrintoutMode) getCurrentPrinterContext().getOption("printoutmode").getValue();
								isGray = pm.getId().endsWith(".Gray");

								byte quality = 0x00;

								byte build = 0x00;

								if (pm.getId().startsWith("Draft")) {
									build = 0x03;
								} else if (pm.getId().startsWith("High")) {
									build = 0x05;
								} else {
									build = 0x04;
								}

								int bands = 0x00;

								// The header's first byte is 8 times the bytes written per pixel,
								// the second is 0 for gray and 1 for color, and fullX, fullY and
								// xRes follow as big-endian 32-bit values.
								out.write(new byte[] { (byte) (isGray ? 0x08 : 0x18), (byte) (isGray ? 0x00 : 0x01), 0x00,
										build, 0x00, 0x00, 0x00, (byte) 0x01, (byte) (bands >> 24),
										(byte) ((bands >> 16) & 0xff), (byte) ((bands >> 8) & 0xff),
										(byte) (bands & 0xff), (byte) ((fullX >> 24) & 0xff), (byte) ((fullX >> 16) & 0xff),
										(byte) ((fullX >> 8) & 0xff), (byte) (fullX & 0xff), (byte) ((fullY >> 24) & 0xff),
										(byte) ((fullY >> 16) & 0xff), (byte) ((fullY >> 8) & 0xff), (byte) (fullY & 0xff),
										(byte) ((xRes >> 24) & 0xff), (byte) ((xRes >> 16) & 0xff),
										(byte) ((xRes >> 8) & 0xff), (byte) (xRes & 0xff),
										0x00, 0x00, 0x00, 0x00, quality, 0x00,
										0x00, 0x00 });
								out.flush();

								jobCallback.onPageProgress(i, 0);

								int total = fullY, printed = 0;

								while (printed < total) {

									int height = total - printed;
									if (height > strip) {
										height = strip;
									}

									// The previous bitmap, first the one from sizing, is freed
									// before rendering, so at most one strip bitmap is held.
									if (pageBitmap != null) {
										pageBitmap.recycle();
										pageBitmap = null;
										MemoryUtils.collectGarbage();
									}

									try {
										pageBitmap = pdf.renderBitmap(new Rect(leftMargin, topMargin + printed, leftMargin
												+ fullX, topMargin + printed + height));
									} catch (OutOfMemoryError e) {
										// The same rows are retried with half the strip height:
										// printed is unchanged and the buffer is reallocated at
										// the same stride. Below 4 rows the job fails with an
										// out-of-memory message.
										MemoryUtils.collectGarbage();
										strip /= 2;
										if (strip < 4) {
											throw new Exception(context.getString(R.string.error_oom));
										} else {
											dataBuffer = new byte[rowBytes * strip];
											continue;
										}
									}

									pageBitmap.copyPixelsToBuffer(ByteBuffer.wrap(dataBuffer));

									int w = pageBitmap.getWidth();

									int stride = pageBitmap.getRowBytes();

									// Each encoded line follows a byte counting how many following
									// lines are identical, capped at 255 and never crossing a
									// strip. With rows 0 to 2 equal and row 3 different, rows 0
									// and 1 are skipped and row 2 is written after the byte 2.
									int bandCount = 0;
									for (int row = 0; row < height;) {

										if (row + 1 < height && bandCount < 255) {
											// compare all 4 bytes of every pixel with the next line
											int lineBytes = w * 4;
											// Only w*4 bytes are compared, alpha included and
											// stride padding ignored; colCount1 stays lineBytes
											// only when the lines match.
											int colCount1 = lineBytes;
											int offset1 = stride * row;
											int offset2 = stride * (row + 1);
											for (int col = 0; col < lineBytes; col++) {
												if (dataBuffer[offset1++] != dataBuffer[offset2++]) {
													colCount1 = col;
													break;
												}
											}

											if (colCount1 == lineBytes) {
												// line is repeated
												bandCount++;
												row++;
												continue;
											}
										}
										out.write(bandCount);
										bandCount = 0;

										// Each pass of the column loop measures a run from ptr,
										// writes it, then moves ptr to ptr2, the first pixel after
										// it.
										int ptr = row * stride;
										for (int col = 0; col < w;) {

											int ptr2 = ptr;
											int rle = 0;
											// run of equal pixels
											do {
												rle++;
												col++;
												ptr2 += 4;
											} while (col < w && dataBuffer[ptr2] == dataBuffer[ptr2 - 4]
													&& dataBuffer[ptr2 + 1] == dataBuffer[ptr2 - 3]
													&& dataBuffer[ptr2 + 2] == dataBuffer[ptr2 - 2]
													&& dataBuffer[ptr2 + 3] == dataBuffer[ptr2 - 1]);

											// A one-pixel repeat becomes a literal run instead,
											// which grows while all four bytes of the next pixel
											// differ from the previous pixel; a pixel sharing any
											// byte with its neighbour ends it.
											boolean repeated = true;
											if (rle == 1 && col < w) {
												// run of changing pixels
												do {
													rle++;
													col++;
													ptr2 += 4;
												} while (col < w && dataBuffer[ptr2] != dataBuffer[ptr2 - 4]
														&& dataBuffer[ptr2 + 1] != dataBuffer[ptr2 - 3]
														&& dataBuffer[ptr2 + 2] != dataBuffer[ptr2 - 2]
														&& dataBuffer[ptr2 + 3] != dataBuffer[ptr2 - 1]);
												repeated = false;
											}

											if (repeated) {
												// rest of the line is white
												if (col == w && (dataBuffer[ptr] & 0xff) == 0xff
														&& (dataBuffer[ptr + 1] & 0xff) == 0xff
														&& (dataBuffer[ptr + 2] & 0xff) == 0xff) {
													// 0x80 stands for the rest of the line, and break
													// ends the column loop so nothing more is written
													// for this line.
													out.write(0x80);
													break;
												}

												if (isGray) {
													// The weights 306, 601 and 117 add up to 1024 before
													// the shift by 10, so white gives 255*1024>>10 =
													// 255; the gray value overwrites the run's first
													// byte.
													dataBuffer[ptr] = (byte) (((dataBuffer[ptr] & 0xff)
															* 306
															+ (dataBuffer[ptr + 1] & 0xff) * 601
															+ (dataBuffer[ptr + 2] & 0xff) * 117 >> 10) & 0xff);
												}

												// once each 128 pixels
												for (int x = 0; x < rle / 128; x++) {
													// The count byte is the run length minus one, at
													// most 0x7f for 128. A 300-pixel run writes two 0x7f
													// groups, then 43 for the last 44, each followed by
													// the one pixel value.
													out.write(0x7f);
													out.write(dataBuffer, ptr, isGray ? 1 : 3);
												}
												// other pixels
												int x = rle % 128;
												if (x > 0) {
													x--;
													out.write(x);
													out.write(dataBuffer, ptr, isGray ? 1 : 3);
												}

											} else {
												// pack the pixels of the run to its start
												int src = ptr;
												// Pixels are packed in place to 1 or 3 bytes each
												// from ptr; v never passes src, so no unread byte is
												// overwritten, and v ends one past the last packed
												// byte.
												int v = ptr;
												while (src < ptr2) {
													if (isGray) {
														dataBuffer[v] = (byte) (((dataBuffer[src] & 0xff) * 306
																+ (dataBuffer[src + 1] & 0xff) * 601
																+ (dataBuffer[src + 2] & 0xff) * 117 >> 10) & 0xff);
														src += 4;
														v++;
													} else {
														dataBuffer[v++] = dataBuffer[src++];
														dataBuffer[v++] = dataBuffer[src++];
														dataBuffer[v++] = dataBuffer[src++];
														src++;
													}
												}

												// unique once each 128
												// pixels
												for (int x = 0; x < rle / 128; x++) {
													// Full literal blocks of 128 pixels use 0x81, which
													// as a signed byte is 1 - 128.
													out.write(0x81);
													out.write(dataBuffer, ptr + x * 128 * (isGray ? 1 : 3),
															128 * (isGray ? 1 : 3));
												}
												// unique other pixels
												int x = rle % 128;
												if (x > 0) {
													if (x == 1) { // 0x00
														out.write(0);
													} else {
														// OutputStream.write keeps the low 8 bits, so 5
														// pixels write -4 as 0xfc; a single pixel writes 0,
														// the same as a one-pixel repeat.
														int val = 1 - x;
														out.write(val);
													}
													// The remainder is the last x packed pixels, read
													// back from v.
													out.write(dataBuffer, v - x * (isGray ? 1 : 3), x
															* (isGray ? 1 : 3));
												}
											}
											ptr = ptr2;
										}
										row++;
									}

									printed += height;
									// Progress is percent of rows sent, e.g. 512 of 3508 rows
									// gives 14.
									jobCallback.onPageProgress(i, printed * 100 / total);
								}
								pagesPrinted++;
							}
						}

						jobCallback.onSendingDone();
						out.flush();

						try {
							// A non-null response text becomes a transport error carrying that
							// text.
							String response = transport.checkResponse();
							if (response != null) {
								printResult = Result.PRINTING_ERROR;
								ResultType type = ResultType.ERROR_TRANSPORT;
								type.setMessage(response);
								printResult.setType(type);
							}
						} catch (Exception e) {
							String msg = e.getMessage();
							// The 426 text must not be at position 0 of the message, and setting
							// upgraded first limits the resend to one; the finally block closes
							// the transport before the loop restarts.
							if (msg != null && msg.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport
									&& !((HttpTransport) transport).isUpgraded()) {
								// send the job again over the upgraded connection
								((HttpTransport) transport).setUpgraded(true);
								continue;
							}
							// Only HTTP 401 is turned into an unauthorized result, and that path
							// ends the loop. Any other exception goes to the outer handler. The
							// match must not be at position 0 of the message.
							if (msg == null || msg.indexOf("HTTP error 401") <= 0) {
								throw e;
							}
							printResult = Result.PRINTING_ERROR;
							ResultType type = ResultType.ERROR_UNAUTHORIZED;
							type.setMessage(e.getMessage());
							printResult.setType(type);
							break;
						} finally {
							try {
								// Closing runs on every exit from the try, including the resend
								// and the 401 break; a close failure turns the result into an
								// internal error.
								transport.close();
							} catch (Exception e) {
								printResult = Result.PRINTING_ERROR;
								ResultType type = ResultType.ERROR_INTERNAL;
								type.setMessage(e.getMessage());
								printResult.setType(type);
							}
						}
						// Without a 426 resend the job is sent exactly once.
						break;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			printResult = Result.PRINTING_ERROR;
			String msg = e.getMessage();
			ResultType type = ResultType.ERROR_INTERNAL;
			// Connection failures are recognised only by these message texts; any other exception
			// becomes an internal error.
			if (msg != null && (msg.contains("failed to connect") || msg.contains("Connection timed out") || msg.contains("Host is down"))) {
				type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			type.setMessage(e.getMessage());
			printResult.setType(type);
			PrintersManager.reportException(e);
		} finally {
			// The strip bitmap is freed whether the job finished, failed or was cancelled.
			if (pageBitmap != null) {
				pageBitmap.recycle();
			}
		}

		// A cancelled job reports CANCEL even when printResult holds an error.
		jobCallback.onFinish(jobCallback.isCancelled() ? Result.CANCEL : printResult, pdfArr.size(), pagesPrinted);

		return true;
	}

}

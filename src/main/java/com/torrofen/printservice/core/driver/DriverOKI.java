/*
 * Sets up paper sizes and printout modes for a printer driver, then prints each page as dithered
 * black-and-white bit-image bands written as raw command bytes to the transport. checkPrintAllowed
 * runs printPages on the caller's thread after the base check. printPages gets the largest strip
 * bitmap that fits in memory from createPrintBitmap. For each copy and page it draws the picture
 * strip by strip, dithers each 128-row portion and packs rows into column bytes of 8 rows each.
 * One bitmap and one int buffer serve every strip, page and copy; errors after sending are mapped
 * to result types, and an HTTP 426 reply resends the job once.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.util.Pair;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterContext;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.R;
import com.torrofen.printservice.util.MemoryUtils;

import java.io.OutputStream;
import java.util.Vector;

public class DriverOKI extends Driver {

	public DriverOKI(String printerName, String shortName, Transport transport, Context context) {
		super(printerName, shortName, transport, context);

		PrinterOption paper = new PrinterOption(context, "paper", R.string.parameter_paper, true);
		// Sizes are in points, 72 per inch as the /72 scaling in createPrintBitmap assumes: Letter
		// 612x792 is 8.5x11 inches, and each Rect is the printable area, leaving 18 points at
		// left, right and bottom and 36 at top.
		Paper paperL = new Paper(context, "letter", R.string.paper_letter, 612, 792, new Rect(18, 36, 594, 774), "");
		paper.addValue(paperL);
		Paper paperA4 = new Paper(context, "a4", R.string.paper_a4, 595, 842, new Rect(18, 36, 577, 824), "");
		paper.addValue(paperA4);
		// 288x432 points is a 4x6 inch sheet with the same margins.
		Paper paperPhoto = new Paper(context, "photo", R.string.paper_photo, 288, 432, new Rect(18, 36, 270, 414), "");
		paper.addValue(paperPhoto);
		paper.sortValues();
		// The paper choosePaper returns becomes both default and current value; if setting it
		// throws, the exception is reported and construction goes on.
		Paper curPaper = choosePaper(paperA4, paperL);
		paper.setDefaultValue(curPaper);
		try {
			paper.setValue(curPaper, false);
		} catch (Exception e) {
			PrintersManager.reportException(e);
		}
		applyOption(paper);

		PrinterOption pom = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
		pom.addValue(new PrintoutMode(context, "draft", R.string.printoutmode_draft, "60x72", ""));
		pom.addValue(new PrintoutMode(context, "normal", R.string.printoutmode_normal, "120x72", ""));
		pom.addValue(new PrintoutMode(context, "high", R.string.printoutmode_high, "240x144", ""));
		// Only the value whose id is normal becomes default and current.
		for (OptionValue ov : pom.getValuesList()) {
			if (ov.getId().equals("normal")) {
				pom.setDefaultValue(ov);
				try {
					pom.setValue(ov, false);
				} catch (Exception e) {
					PrintersManager.reportException(e);
				}
			}
		}
		applyOption(pom);

	}

	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> printPages, int copies, JobMonitor jobMonitor) {

		// Once the base check passes, the whole job is sent before this returns, and the result is
		// true even if printing fails, since failures reach jobMonitor instead.
		if (!super.checkPrintAllowed(printPages, copies, jobMonitor)) {
			return false;
		}

		printPages(printPages, copies, jobMonitor);

		return true;
	}

	public void printPages(Vector<PageRenderer> printPages, int copies,
			JobMonitor jobMonitor) {

		Result result = Result.OK;

		jobMonitor.jobStarted();

		int completedCopies = 0;

		// A null printerName skips all output and ends with an unsupported-printer result.
		if (printerName != null) {

			Bitmap bitmap = null;

			try {

				// resolution (values)
				int horizontalResolution = getCurrentPrinterContext()
						.getHorizontalResolution();
				int verticalResolution = getCurrentPrinterContext()
						.getVerticalResolution();

				// limit resolution to 600
				while (horizontalResolution > 600 || verticalResolution > 600) {
					horizontalResolution /= 2;
					verticalResolution /= 2;
				}

				// The seven ints come in a fixed order, all in device pixels, and these indexes
				// must stay in step with the return statement of createPrintBitmap.
				Pair<int[], Pair<Bitmap, int[]>> cpb = createPrintBitmap(horizontalResolution,
						verticalResolution);
				int stripHeight = cpb.first[0];
				int marginLeft = cpb.first[1];
				int marginRight = cpb.first[2];
				int marginBottom = cpb.first[3];
				int marginTop = cpb.first[4];
				int paperWidth = cpb.first[5];
				int paperHeight = cpb.first[6];
				bitmap = cpb.second.first;
				int[] pixelsRaw = cpb.second.second;

				MemoryUtils.collectGarbage();

				// A null bitmap means no strip height down to 8 rows could be allocated.
				if (bitmap == null) {
					result = Result.PRINTING_ERROR;
					result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				}

				if (result == Result.OK) {

					jobMonitor.sendingStarted();

					if (transport instanceof HttpTransport) {
						((HttpTransport) transport).setCredentials(login, password);
					}

					// The loop body runs once and ends at the break below; only the continue after
					// an HTTP 426 repeats it, sending every copy and page again over a new output
					// stream.
					while (result == Result.OK) {
						OutputStream out = transport.getOutputStream(false);
						try {

						for (int i = 0; i < copies; i++) {

							if (jobMonitor.isCancelled()) {
								break;
							}

							for (int j = 0; j < printPages.size(); j++) {

								if (jobMonitor.isCancelled()) {
									break;
								}

								PrinterContext pc = getCurrentPrinterContext();

								PrintoutMode pom = (PrintoutMode) pc.getOption(
										"printoutmode").getCurrentValue();
								// printPages maps draft, normal and high to the command bytes K, L
								// and Z, with L for any other id; mode 90 also turns on the
								// interleaved band layout below.
								int mode = 76; // 'L'
								if ("draft".equals(pom.getId())) {
									mode = 75; // 'K'
								}
								if ("high".equals(pom.getId())) {
									mode = 90; // 'Z'
								}

								// printer reset
								out.write(new byte[] { 0x1b, 0x40, 0x18 });
								out.write(new byte[] { 0x1b, 'U',
										(byte) (mode == 90 ? 1 : 0) });
								out.flush();

								jobMonitor.pageStarted(j);

								Picture page = printPages.elementAt(j).getPicture();

								// A picture wider than tall is treated as landscape and drawn
								// rotated by 270 degrees.
								boolean isLandscape = page.getWidth() > page
										.getHeight();

								int bitmapWidth = bitmap.getWidth();
								jobMonitor.pageProgress(j, 0);
								// The bitmap holds only stripHeight rows, so each page is drawn
								// several times, each pass shifted to show the next strip.
								for (int strip = 0; strip < paperHeight; strip += stripHeight) {

									Canvas canvas = new PictureCanvas(bitmap);

									// apply page orientation
									if (isLandscape) {
										canvas.rotate(270f, 0, 0);
										canvas.translate(-paperHeight, 0);
									}

									if (isLandscape) {
										canvas.translate(strip, 0);
									} else {
										canvas.translate(0, -strip);
									}

									// strip height (last strip can be shorter)
									int _stripHeight = paperHeight - strip > stripHeight ? stripHeight
											: paperHeight - strip;
									// clip strip
									canvas.drawColor(Color.argb(255, 255, 255, 255));
									Rect stripRect;
									if (!isLandscape) {
										stripRect = new Rect(0, strip, paperWidth,
												strip + _stripHeight);
									} else {
										stripRect = new Rect(
												paperHeight - strip,
												0,
												paperHeight - (strip + _stripHeight),
												paperWidth);
									}
									canvas.clipRect(stripRect);

									// draw page fragment
									Rect pageRect;
									// The target rect reaches past the printable area by the
									// margins, so the picture is scaled to the whole sheet and the
									// printable area's corner lands at the bitmap origin.
									if (!isLandscape) {
										pageRect = new Rect(-marginLeft,
												-marginTop, paperWidth
														+ marginRight,
												paperHeight + marginBottom);
									} else {
										pageRect = new Rect(-marginBottom,
												-marginLeft, paperHeight
														+ marginTop, paperWidth
														+ marginRight);
									}
									canvas.drawPicture(page, pageRect);

									// read pixels
									int[] pixels = pixelsRaw;
									// read >> compress >> print original image
									// (128 lines in each portion)
									for (int p = 0; p < _stripHeight; p += 128) {

										// current count
										int sc = 128;
										if (p + 128 > _stripHeight) {
											sc = _stripHeight - p;
										}

										bitmap.getPixels(pixels, 0, bitmapWidth,
												0, p, bitmapWidth, sc);

										// error diffusion dithering, the error row follows the 128 pixel rows
										int err[] = new int[3];
										int pos = paperWidth * 128;
										byte[] line = new byte[2 * paperWidth];
										for (int k = 0; k < sc; k++) {
											int current = k * paperWidth;
											int curPos = pos;
											int curPosl = pos - 1;
											int curPosr = pos + 1;

											// second half of the line buffer collects the rows of the second pass
											int lineOffset;
											// In draft and normal mode rows 0-7 of each 16-row
											// band go to the first half and rows 8-15 to the
											// second; in high mode even rows go to the first half
											// and odd rows to the second, so each half still holds
											// 8 rows.
											if (mode == 90) {
												lineOffset = k % 2 == 1 ? paperWidth : 0;
											} else {
												lineOffset = k % 16 > 7 ? paperWidth : 0;
											}

											byte bitMask;
											if (mode == 90) {
												// The first row of each group is the high bit: for
												// k=5 high mode sets 0x20 in the second half, while
												// the other modes set 0x04 in the first half.
												bitMask = (byte) (1 << (7 - (k % 16) / 2));
											} else {
												bitMask = (byte) (1 << (7 - k % 8));
											}

											for (int x = 0; x < paperWidth; x++, current++) {

												// Get color
												int argbColor = pixels[current];
												// The weights 299, 587 and 114 for red, green and
												// blue sum to 1000, so the luminance runs from 0 to
												// 255000.
												int rgb = (((argbColor >>  0) & 0xFF) * 114 +
														   ((argbColor >>  8) & 0xFF) * 587 +
														   ((argbColor >> 16) & 0xFF) * 299);

												// Floyd-Steinberg in pull form: the left neighbour's
												// residual on this row counts 7, and from the row
												// above this column counts 5, the right column 3 and
												// the left column 1 via err[0]. The weights sum to
												// 16, hence the division.
												int error = err[0] + pixels[curPos] * 5;
												if ((x < paperWidth - 1)) {
													error += pixels[curPosr] * 3;
												}
												if ((x - 1 >= 0)) {
													error += pixels[curPosl] * 7;
												}
												rgb += error / 16;

												if (rgb < 0) {
													rgb = 0;
												}
												if (rgb > (255 * 1000)) {
													rgb = (255 * 1000);
												}

												// Below 128000 a dot is set and the whole luminance
												// passes on as error; otherwise 255000 is taken off,
												// e.g. 200000 prints white and passes on -55000.
												if (rgb < (128 * 1000)) {
													line[x + lineOffset] |= bitMask;
													pixels[current] = Color
															.argb(255, 0, 0, 0);
												} else {
													rgb -= 255 * 1000;
													pixels[current] = Color.argb(
															255, 255, 255, 255);
												}

												// The old error-row value must be saved in err[0]
												// before it is replaced, because the next column
												// reads it with weight 1.
												err[0] = pixels[curPos];
												pixels[curPos] = rgb;

												curPos++;
												curPosl++;
												curPosr++;
											}

											// last line of a 16-line band or of the portion
											if (k % 16 == 15
													|| k == sc - 1) {

												// Trailing zero bytes of each half are dropped;
												// outside high mode both passes are then sent with
												// the longer of the two lengths.
												int rl = paperWidth;
												while (rl > 0) {
													if (line[rl - 1] == 0) {
														rl--;
													} else {
														break;
													}
												}
												int rli = paperWidth;
												while (rli > 0) {
													if (line[rli + paperWidth - 1] == 0) {
														rli--;
													} else {
														break;
													}
												}

												if (mode != 90) {
													rl = (rl > rli ? rl : rli);
													rli = rl;
												}

												// An empty band gets a single feed of 32, or 16 in
												// high mode, the same as the two feeds of a printed
												// band (16+16 or 1+15), so blank and printed bands
												// move by equal totals.
												if (rl <= 0 && rli <= 0) {
													out.write(new byte[] { 0x1b,
															'%',
															'9',
															(byte) (mode == 90 ? 16
																	: 32), 10 });
												} else {

													if (rl > 0) {

														// The column count follows as low byte then high
														// byte, e.g. 700 becomes 188, 2, then the data and a
														// carriage return.
														out.write(new byte[] {
																0x1b,
																(byte) mode,
																(byte) (rl % 256),
																(byte) (rl / 256) });
														out.write(line, 0, rl);
														out.write(13);

													}

													// The feed between the passes is 1 in high mode,
													// where the second half holds the odd rows, and 16
													// otherwise.
													out.write(new byte[] { 0x1b,
															'%',
															'9',
															(byte) (mode == 90 ? 1
																	: 16), 10 });

													if (rli > 0) {

														out.write(new byte[] {
																0x1b,
																(byte) mode,
																(byte) (rli % 256),
																(byte) (rli / 256) });
														out.write(line, paperWidth, rli);
														out.write(13);

													}

													out.write(new byte[] { 0x1b,
															'%',
															'9',
															(byte) (mode == 90 ? 15
																	: 16), 10 });

												}

												// Bits are ORed in, so each band needs a fresh
												// all-zero buffer.
												line = new byte[2 * paperWidth];

											}

										}

										jobMonitor.pageProgress(j, (100 * (strip + p + sc))
												/ paperHeight);

									}

								}

								// A form feed ends each page; completedCopies grows once per page
								// of every copy.
								out.write(12);
								out.flush();

								completedCopies++;

							}

						}

						out.flush();
						} catch (Exception e) {
							try {
								transport.close();
							} catch (Exception ignored) {
							}
							throw e;
						}

						try {

							// The transport error is read only after the whole job has been
							// written and flushed.
							String transportError = transport.getError();
							if (transportError != null) {
								result = Result.PRINTING_ERROR;
								ResultType resultType = ResultType.ERROR_TRANSPORT;
								resultType.setMessage(transportError);
								result.setType(resultType);
							}

						} catch (Exception e) {

							// indexOf must be above 0, so the text cannot open the message; the
							// upgraded flag limits the resend to one.
							if (e.getMessage() != null
									&& e.getMessage().indexOf("HTTP error 426") > 0
									&& transport instanceof HttpTransport
									&& !((HttpTransport) transport).isUpgraded()) {

								((HttpTransport) transport).setUpgraded(true);

								// send the whole job again over a new stream
								continue;

							}

							if (e.getMessage() != null
									&& e.getMessage().indexOf("HTTP error 401") > 0) {
								result = Result.PRINTING_ERROR;
								ResultType resultType = ResultType.ERROR_UNAUTHORIZED;
								resultType.setMessage(e.getMessage());
								result.setType(resultType);
								break;
							} else {

								throw e;

							}

						} finally {

							// The transport is closed here even before the 426 resend continues.
							try {
								transport.close();
							} catch (Exception e) {
								result = Result.PRINTING_ERROR;
								ResultType resultType = ResultType.ERROR_INTERNAL;
								resultType.setMessage(e.getMessage());
								result.setType(resultType);
							}

						}

						break;

					}

				}

			} catch (Exception e) {
				e.printStackTrace();
				result = Result.PRINTING_ERROR;
				String message = e.getMessage();
				ResultType resultType = ResultType.ERROR_INTERNAL;
				// Messages about failed connects, timeouts or a down host are reported as an
				// unreachable printer instead of an internal error.
				if (message != null
						&& (message.contains("failed to connect")
								|| message.contains("Connection timed out") || message
									.contains("Host is down"))) {
					resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				resultType.setMessage(e.getMessage());
				result.setType(resultType);
				PrintersManager.reportException(e);
			} finally {

				if (bitmap != null) {
					bitmap.recycle();
				}

			}

		} else {
			result = Result.PRINTING_ERROR;
			ResultType resultType = ResultType.ERROR_PRINTER_UNSUPPORTED;
			resultType.setMessage(printerName);
			result.setType(resultType);
		}

		// Cancellation replaces any other result, errors included.
		if (jobMonitor.isCancelled()) {
			result = Result.CANCEL;
		}

		jobMonitor.jobFinished(result, printPages.size(), completedCopies);

	}

	/**
	 * Finds the largest strip height from 1024 down whose buffers fit in memory, converting the
	 * printable area from points to device pixels for the caller.
	 */
	private Pair<int[], Pair<Bitmap, int[]>> createPrintBitmap(int horizontalResolution,
			int verticalResolution) {

		Bitmap bitmap = null;
		int[] pixelsRaw = null;
		int stripHeight = 1024;
		int paperWidth = 0;
		int paperHeight = 0;
		int marginLeft = 0;
		int marginRight = 0;
		int marginBottom = 0;
		int marginTop = 0;
		boolean memoryMessageShown = false;
		// Tries 1024, 512 and so on down to 8 rows, halving after each failed attempt.
		while (stripHeight > 4) {
			MemoryUtils.collectGarbage();
			try {
				// E.g. A4 at 120x72: left and right margins 30, top 36, bottom 18, width
				// 595*120/72 - 60 = 931, height 842 - 54 = 788.
				marginLeft = getCurrentPrinterContext().getPrintableArea().left
						* horizontalResolution / 72;
				marginRight = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext()
						.getPrintableArea().right)
						* horizontalResolution / 72;
				marginBottom = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext()
						.getPrintableArea().bottom)
						* verticalResolution / 72;
				marginTop = getCurrentPrinterContext().getPrintableArea().top
						* verticalResolution / 72;
				paperWidth = getCurrentPrinterContext().getPaperWidth()
						* horizontalResolution / 72 - marginLeft - marginRight;
				paperHeight = getCurrentPrinterContext().getPaperHeight()
						* verticalResolution / 72 - marginBottom - marginTop;
				// strip size estimation
				if (paperWidth * 4 * stripHeight < 16 * 1024 * 1024) {
					// trying create bitmap
					bitmap = Bitmap.createBitmap(paperWidth, stripHeight,
							android.graphics.Bitmap.Config.ARGB_8888);
					if (bitmap != null) {
						// trying allocate pixels array
						pixelsRaw = new int[paperWidth * 128 + paperWidth];

						// allocate some memory
						byte[] memory = new byte[64 * 1024];
						if (memory != null) {
							Bitmap bm = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (bm != null) {
								bm.recycle();
								break;
							}
						}
					}
				}
			} catch (OutOfMemoryError e) {
				// After an OutOfMemoryError the strip bitmap is freed for the next try; the
				// low-memory warning appears at most once, only when the strip bitmap itself
				// failed below 256 rows.
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				} else {
					// memory warning
					if (!memoryMessageShown && stripHeight < 256) {
						MemoryUtils.showLowMemoryWarning();
						memoryMessageShown = true;
					}
				}
			}
			stripHeight = stripHeight / 2;
		}

		// If every attempt failed, stripHeight ends at 4 and the bitmap is null.
		return Pair.create(new int[] { stripHeight, marginLeft, marginRight,
				marginBottom, marginTop, paperWidth, paperHeight }, Pair.create(bitmap, pixelsRaw));

	}

}

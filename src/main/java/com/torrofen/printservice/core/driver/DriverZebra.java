/*
 * Drives label printers by rendering each page into horizontal bands, dithering them to one bit
 * per pixel and streaming either CPCL or ZPL commands through the transport. The constructor
 * registers the paper sizes the model name allows and a single print mode, whose resolution string
 * later picks the CPCL header values and feed length. checkPrintAllowed first searches for a band
 * height that fits in memory. It then sends every page for each copy and checks the transport for
 * errors, resending once after an HTTP 426 upgrade, and reports the outcome through the job
 * monitor.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;

import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.R;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterContext;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.MemoryUtils;

import java.io.OutputStream;
import java.util.Vector;

// Driver for Zebra Label printers

public class DriverZebra extends Driver {
	
	public DriverZebra(String id, String name, Transport transport, Context context) {
		super(id, name, transport, context);
		

		// paper parameter
		PrinterOption option = new PrinterOption(context, "paper", R.string.parameter_paper, true);
		// For a name that matches only one of the model lists, the other size stays null and the
		// default chosen below picks the one that was built.
		Paper paper3by4=null;
		Paper paper2by3 = null;

				boolean threeByFourOnly = name.contains("XT4131A") || name.contains("HDM322A");
                boolean twoByThreeOnly = name.contains("HDT312A") || name.contains("HDT322");

				if (threeByFourOnly) {
			             // Sizes are in points (72 per inch), so 216x288 is 3x4 in. The image area
			             // insets 6 points at each side and 12 at top and bottom. The last
			             // argument is the row width in bytes parsed by the print path, e.g. 72
			             // bytes hold 576 dots.
			             paper3by4 = new Paper(context, "3x4in", R.string.paper_3x4, 216, 288, new Rect(6, 12, 216 - 6, 288 - 12), "72");
			             option.addValue(paper3by4);
				} else if (twoByThreeOnly) {
			             paper2by3 = new Paper(context, "2x3in", R.string.paper_2x3, 144, 216, new Rect(6, 12, 144 - 6, 216 - 12), "48");
			             option.addValue(paper2by3);
				} else {
                     paper2by3 = new Paper(context, "2x3in", R.string.paper_2x3, 144, 216, new Rect(6, 12, 144 - 6, 216 - 12), "48");
                     paper3by4 = new Paper(context, "3x4in", R.string.paper_3x4, 216, 288, new Rect(6, 12, 216 - 6, 288 - 12), "72");

                     option.addValue(paper2by3);
					 option.addValue(paper3by4);
					 option.addValue(new Paper(context, "4x6in", R.string.paper_4x6, 288, 432, new Rect(6, 12, 288 - 6, 432 - 12), "104"));
					 option.addValue(new Paper(context, "4x9in", R.string.paper_4x9, 288, 648, new Rect(6, 12, 288 - 6, 648 - 12), "104"));
					 option.addValue(new Paper(context, "4x12in", R.string.paper_4x12, 288, 864, new Rect(6, 12, 288 - 6, 864 - 12), "104"));
					 // The 102x56 mm size is offered only when the lower-cased name contains
					 // qln420, and it uses a 5 point vertical inset instead of 12.
					 if (name.toLowerCase().contains("qln420"))
					 option.addValue(new Paper(context, "102x56mm", "102x56 mm", 288, 167, new Rect(6, 5, 288 - 6, 167 - 5), "104"));
					 option.addValue(new Paper(context, "3x11in", R.string.paper_3x11, 216, 792, new Rect(6, 12, 216 - 6, 792 - 12), "72"));
					 									}

		// A failure of setValue is only reported, and the option is still applied.
		option.sortValues();
		option.setDefaultValue(twoByThreeOnly ? paper2by3 : paper3by4);
		try {
			option.setValue(twoByThreeOnly ? paper2by3 : paper3by4, false);
		} catch (Exception e) {
			PrintersManager.reportException(e);
		}
		applyOption(option);

		// printoutmode parameter
		String quality;
		// The id decides the resolution string: CPCL prints at 203x200, which the print path
		// compares against to pick the CPCL header, and 203x203 picks the feed length.
		if (id.contains("zpl")) {
			quality = "203x203";
		} else {
			quality = "203x200";
		}
		option = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
		option.addValue(new PrintoutMode(context, "normal", R.string.printoutmode_normal, quality, ""));
		// With a single value, this loop makes "normal" both the default and the current value.
		for (OptionValue value : option.getValuesList()) {
			if (value.getId().equals("normal")) {
				option.setDefaultValue(value);
				try {
					option.setValue(value, false);
				} catch (Exception e) {
					PrintersManager.reportException(e);
				}
			}
		}
		applyOption(option);
		
	}
	
	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> pages, int startPosition, JobMonitor jobMonitor) {
		// Returns false only when the base check refuses; past this point the method ends by
		// returning true and reports success or failure through jobMonitor.finish.
		if (!super.checkPrintAllowed(pages, startPosition, jobMonitor)) return false;
	
		Result res = Result.OK;
		jobMonitor.start();
		int printedPages = 0;
		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;
		int right = 0;
		int bottom = 0;
		// step is the band height in device lines. It only ever halves, both in the memory probe
		// and when rendering a band runs out of memory.
		int step = 1024;
		Bitmap b = null;
		int[] pixels = null;
		boolean memoryReleased = false;
		
		try {
			int dpiHorizontal = getCurrentPrinterContext().getHorizontalDpi();
			int dpiVertical = getCurrentPrinterContext().getVerticalDpi();
			// Margins are converted from points to dots with truncation. Example at 203 dpi on 3x4
			// in paper: x = 203*6/72 = 16, right = 16, width = 203*216/72 - 32 = 577.
			x = dpiHorizontal * getCurrentPrinterContext().getImageArea().left / 72;
			right = dpiHorizontal * (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) / 72;
			y = dpiVertical * getCurrentPrinterContext().getImageArea().top / 72;
			bottom = dpiVertical * (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) / 72;
			width = dpiHorizontal * getCurrentPrinterContext().getPaperWidth() / 72 - x - right;  
			height = dpiVertical * getCurrentPrinterContext().getPaperHeight() / 72 - y - bottom;
			
			// find a band height for which the band bitmap and the working buffers fit into memory
			while (step > 4) {
				MemoryUtils.collectGarbage();
				try {
					x = dpiHorizontal * getCurrentPrinterContext().getImageArea().left / 72;
					right = dpiHorizontal * (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) / 72;
					y = dpiVertical * getCurrentPrinterContext().getImageArea().top / 72;
					bottom = dpiVertical * (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) / 72;
					width = dpiHorizontal * getCurrentPrinterContext().getPaperWidth() / 72 - x - right;  
					height = dpiVertical * getCurrentPrinterContext().getPaperHeight() / 72 - y - bottom;
					// A band whose ARGB bitmap would reach 16 MiB (4 bytes per dot) is skipped
					// without allocating. With width 577, 577*4*1024 is about 2.4 million, so the
					// first attempt at 1024 lines passes.
					if (width * 4 * step < 16777216) {
						b = Bitmap.createBitmap(width, step, Bitmap.Config.ARGB_8888);
						if (b != null) {
							// 128 lines of pixels plus one line of dithering errors
							pixels = new int[width * 129];
							byte[] imageByte = new byte[64 * 1024];
							if (imageByte != null) {
								// A spare 1024x256 bitmap is allocated and freed at once as a
								// headroom test. On success the loop breaks, keeping b as the band
								// bitmap and step unchanged.
								Bitmap b2 = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
								if (b2 != null) {
									b2.recycle();
									break;
								}
							}
						}
					}
				} catch (OutOfMemoryError e) {
					// On failure the band bitmap is freed first. Caches are released only when
					// nothing was allocated and step is below 256, and at most once.
					if (b != null) {
						b.recycle();
						b = null;
					} else if (!memoryReleased && step < 256) {
						MemoryUtils.releaseCaches();
						memoryReleased = true;
					}
					pixels = null;
				}
				step /= 2;
			}
			MemoryUtils.collectGarbage();
			// If every step from 1024 down to 8 failed, b is null and the job ends with a
			// page-size out-of-memory error without opening the transport.
			if (b == null) {
				res = Result.PRINTING_ERROR;
				res.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			
			if (res == Result.OK) {
				jobMonitor.startSending();
				if (transport instanceof HttpTransport) {
					((HttpTransport) transport).setCredentials(login, password);
				}
				// Normally runs once; the only repeat is the continue after an HTTP 426 upgrade,
				// which resends the whole job.
				while (res == Result.OK) {
					OutputStream stream = transport.getOutputStream(false);
					try {
					Paper paper = (Paper) getCurrentPrinterContext().getPaperOption().getValue();
					PrinterContext printerContext = getCurrentPrinterContext();
					PrintoutMode mode = (PrintoutMode) printerContext.getOption("printoutmode").getValue();
					// startPosition serves as the copy count in both the CPCL and ZPL loops.
					if (!pid.contains("zpl")) {
						// CPCL
						for (int copy = 0; copy < startPosition && !jobMonitor.isCancelled(); copy++) {
							for (int pageIndex = 0; pageIndex < pages.size() && !jobMonitor.isCancelled(); pageIndex++) {
								int bytesPerLine = Integer.parseInt(paper.drv_params);
								// With 203x203 the header says 300 300 and 40 feed lines are
								// added; with 203x200 it says 200 200 and 60 lines. labelHeight =
								// height + feedLines matches the dot rows actually sent.
								int feedLines = "203x203".equals(mode.resolution) ? 40 : 60;
								int labelHeight = height + feedLines;
								stream.write(("! 0 " + ("203x200".equals(mode.resolution) ? "200 200" : "300 300") + " " + labelHeight + " 1\r\n").getBytes());
								stream.write("NO-PACE\r\n".getBytes());
								// CG takes the row width in bytes, the height in dots and an x,y
								// origin, followed by bytesPerLine*labelHeight raw bytes in which
								// a set bit is a dark dot.
								stream.write(("CG " + bytesPerLine + " " + labelHeight + " 0 0 ").getBytes());
								jobMonitor.startPage(pageIndex);
								PageRenderer renderer = pages.elementAt(pageIndex);
								jobMonitor.setPageProgress(pageIndex, 0);
								int row = 0;
								while (row < height) {
									if (jobMonitor.isCancelled()) {
										break;
									}
									int bandHeight = height - row;
									if (bandHeight > step) {
										bandHeight = step;
									}
									// The previous band bitmap, including the probe bitmap on the
									// first band, is freed before rendering, so only one band is
									// held at a time.
									if (b != null) {
										b.recycle();
										b = null;
										MemoryUtils.collectGarbage();
									}
									try {
										b = renderer.renderBitmap(new Rect(x, row + y, width + x, row + y + bandHeight));
									} catch (OutOfMemoryError e) {
										// Row is not advanced here, so the same band is retried at
										// half the height; once step drops below 4 the page fails.
										MemoryUtils.collectGarbage();
										step /= 2;
										if (step < 4) {
											throw new Exception(context.getString(R.string.error_oom));
										}
										continue;
									}
									int bandRow = 0;
									while (true) {
										// Bands are read back 128 lines at a time because pixels
										// holds only 128 lines plus the error row; e.g. a 300-line
										// band is read as 128, 128 and 44.
										int lines = bandRow + 128 > bandHeight ? bandHeight - bandRow : 128;
										b.getPixels(pixels, 0, b.getWidth(), 0, bandRow, b.getWidth(), lines);
										int[] lastError = new int[3];
										// The error row at index width*128 carries each column's
										// residual from line to line. It is never cleared between
										// chunks, bands, pages or copies, so diffusion continues
										// across band edges.
										int errorRow = width * 128;
										int lineOffset = 0;
										for (int line = 0; line < lines; line++) {
											int prevPos = errorRow - 1;
											int nextPos = errorRow + 1;
											byte[] lineBytes = new byte[bytesPerLine];
											int pos = errorRow;
											// error diffusion dithering to one bit per pixel
											for (int px = 0; px < width && px < bytesPerLine * 8; px++) {
												int color = pixels[lineOffset + px];
												// Luma with weights 299, 587 and 114 scaled by 1000,
												// so gray runs from 0 (black) to 255000 (white).
												int gray = (color & 0xff) * 114 + (color >> 8 & 0xff) * 587 + (color >> 16 & 0xff) * 299;
												// Weights sum to 16: 7 from the left neighbour
												// already written on this line, plus 1, 5 and 3 from
												// the previous line's above-left (kept in
												// lastError[0]), above and above-right.
												int error = lastError[0] + pixels[pos] * 5;
												if (px + 1 < width) {
													error += pixels[nextPos] * 3;
												}
												if (px - 1 >= 0) {
													error += pixels[prevPos] * 7;
												}
												int value = error / 16 + gray;
												if (value < 0) {
													value = 0;
												}
												if (value > 255000) {
													value = 255000;
												}
												// Dots under the midpoint 128000 are dark and set
												// their bit, most significant first, so px 10 sets
												// bit 5 of byte 1. The stored residual is value for
												// a dark dot and value - 255000 for a light one.
												if (value < 128000) {
													lineBytes[px / 8] |= 1 << 7 - px % 8;
												} else {
													value -= 255000;
												}
												lastError[0] = pixels[pos];
												pixels[pos] = value;
												prevPos++;
												pos++;
												nextPos++;
											}
											stream.write(lineBytes);
											lineOffset += width;
										}
										bandRow += lines;
										// Progress is the percentage of printable rows done, e.g.
										// 256 of 1000 rows gives 25.
										jobMonitor.setPageProgress(pageIndex, (row + bandRow) * 100 / height);
										if (bandRow >= bandHeight) {
											row += bandHeight;
											break;
										}
									}
								}
								// These blank rows supply the feedLines counted in labelHeight, so
								// the data length matches the CG header.
								byte[] emptyLine = new byte[bytesPerLine];
								for (int n = 0; n < feedLines; n++) {
									stream.write(emptyLine);
								}
								stream.write("\r\n".getBytes());
								stream.write("PRINT\r\n".getBytes());
								stream.flush();
								// printedPages counts every page of every copy sent and is the
								// count passed to finish.
								printedPages++;
							}
						}
					} else {
						// ZPL
						stream.write(16);
						// This preamble goes out once per job, before the copy loop, and is
						// flushed ahead of the first graphic.
						stream.write("CT~~CD,~CC^~CT~\r\n".getBytes());
						stream.flush();
						for (int copy = 0; copy < startPosition && !jobMonitor.isCancelled(); copy++) {
							for (int pageIndex = 0; pageIndex < pages.size() && !jobMonitor.isCancelled(); pageIndex++) {
								jobMonitor.startPage(pageIndex);
								PageRenderer renderer = pages.elementAt(pageIndex);
								jobMonitor.setPageProgress(pageIndex, 0);
								int bytesPerLine = Integer.parseInt(paper.drv_params);
								// ~DG stores a graphic named 000.GRF, given the total byte count
								// bytesPerLine*height and bytesPerLine per row; the hex rows that
								// follow are its data.
								stream.write(("~DG000.GRF," + bytesPerLine * height + "," + bytesPerLine + ",\r\n").getBytes());
								stream.flush();
								Picture picture = renderer.getPicture();
								// The page is rotated when its picture's orientation differs from
								// the paper's: a landscape picture on portrait paper, or a
								// non-landscape picture on landscape paper.
								boolean rotate = picture.getWidth() > picture.getHeight();
								if (paper.width > paper.height) {
									rotate = !rotate;
								}
								int row = 0;
								while (row < height) {
									// Each band redraws the whole picture into the probe bitmap b,
									// shifted so the band's first row lands at the top of b and
									// clipped to that band.
									Canvas canvas = new Driver.PictureCanvas(b);
									if (rotate) {
										// When rotated, the canvas turns 270 degrees about the
										// origin and shifts by row - height along the rotated
										// axis, moving the band window down the page as row grows.
										canvas.rotate(270.0F, 0.0F, 0.0F);
										canvas.translate(-height, 0.0F);
										canvas.translate(row, 0.0F);
									} else {
										canvas.translate(0.0F, -row);
									}
									int remaining = height - row;
									int bandHeight = remaining > step ? step : remaining;
									// white background
									canvas.drawColor(-1);
									Rect clip = rotate ? new Rect(remaining, 0, height - (row + bandHeight), width) : new Rect(0, row, width, row + bandHeight);
									canvas.clipRect(clip);
									// The target spans the whole paper in dots, offset by the
									// margins so the printable area starts at the bitmap origin;
									// the rotated form swaps the axes.
									Rect target = rotate ? new Rect(-bottom, -x, height + y, width + right) : new Rect(-x, -y, width + right, height + bottom);
									canvas.drawPicture(picture, target);
									byte[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
									int bandRow = 0;
									while (true) {
										int lines = bandRow + 128 > bandHeight ? bandHeight - bandRow : 128;
										b.getPixels(pixels, 0, b.getWidth(), 0, bandRow, b.getWidth(), lines);
										int[] lastError = new int[3];
										int errorRow = width * 128;
										int lineOffset = 0;
										for (int line = 0; line < lines; line++) {
											int prevPos = errorRow - 1;
											int nextPos = errorRow + 1;
											// one hex digit per four pixels
											byte[] lineBytes = new byte[bytesPerLine * 2];
											boolean blank = true;
											int pos = errorRow;
											// error diffusion dithering to one bit per pixel
											for (int px = 0; px < width && px < bytesPerLine * 8; px++) {
												int color = pixels[lineOffset + px];
												int gray = (color & 0xff) * 114 + (color >> 8 & 0xff) * 587 + (color >> 16 & 0xff) * 299;
												int error = lastError[0] + pixels[pos] * 5;
												if (px + 1 < width) {
													error += pixels[nextPos] * 3;
												}
												if (px - 1 >= 0) {
													error += pixels[prevPos] * 7;
												}
												int value = gray + error / 16;
												if (value < 0) {
													value = 0;
												}
												if (value > 255000) {
													value = 255000;
												}
												if (value < 128000) {
													// Each nibble collects four dots, most significant
													// first: px 5 sets value 4 in nibble 1. Nibbles
													// become hex characters only after the whole line is
													// dithered.
													lineBytes[px / 4] |= 1 << 3 - px % 4;
													blank = false;
												} else {
													value -= 255000;
												}
												lastError[0] = pixels[pos];
												pixels[pos] = value;
												prevPos++;
												pos++;
												nextPos++;
											}
											// A lone comma is the ZPL hex shorthand that fills the
											// rest of the row with zeros, so an all-white row
											// costs one byte. Other rows are always 2*bytesPerLine
											// characters.
											if (!blank) {
												for (int k = 0; k < lineBytes.length; k++) {
													lineBytes[k] = hexDigits[lineBytes[k]];
												}
												stream.write(lineBytes);
											} else {
												// line without dark pixels
												stream.write(',');
											}
											lineOffset += width;
										}
										bandRow += lines;
										jobMonitor.setPageProgress(pageIndex, (row + bandRow) * 100 / height);
										if (bandRow >= bandHeight) {
											row += bandHeight;
											break;
										}
									}
								}
								stream.flush();
								// The graphic is printed in its own ^XA..^XZ format: ^PW sets the
								// width in dots, ^POI inverts the orientation, ^FT puts the field
								// baseline at height + 15 and ^XG recalls 000.GRF at 1x1 scale.
								stream.write("^XA\r\n".getBytes());
								stream.write(("^PW" + width + "\r\n").getBytes());
								stream.write("^POI\r\n".getBytes());
								stream.write(("^FT0," + (height + 15) + "\r\n").getBytes());
								stream.write("^XG000.GRF,1,1^FS\r\n".getBytes());
								stream.write("^FS\r\n".getBytes());
								stream.write("^XZ\r\n".getBytes());
								// A second format runs ^ID to delete 000.GRF from printer memory
								// after each page.
								stream.write("^XA\r\n".getBytes());
								stream.write("^ID000.GRF\r\n".getBytes());
								stream.write("^XZ\r\n".getBytes());
								printedPages++;
							}
						}
					}
					} catch (Exception e) {
						// A write failure closes the transport and rethrows to the outer handler,
						// which turns it into an error result.
						try {
							transport.close();
						} catch (Exception ignored) {
						}
						throw e;
					}
					
					try {
						// The transport's own error is checked only after all data went out; a
						// non-null message becomes a transport error.
						String error = transport.getError();
						if (error != null) {
							res = Result.PRINTING_ERROR;
							ResultType type = ResultType.ERROR_TRANSPORT;
							type.setMessage(error);
							res.setType(type);
						}
					} catch (Exception e) {
						String message = e.getMessage();
						// HTTP 426: switch the transport to its upgraded mode and send again
						if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport && !((HttpTransport) transport).isUpgraded()) {
							((HttpTransport) transport).setUpgraded(true);
							// The finally block still closes the transport before this continue
							// starts the resend, and isUpgraded limits the upgrade to one attempt.
							continue;
						}
						// Exceptions other than HTTP 401 go to the outer handler; 401 becomes an
						// unauthorized error.
						if (message == null || message.indexOf("HTTP error 401") <= 0) {
							throw e;
						}
						res = Result.PRINTING_ERROR;
						ResultType type = ResultType.ERROR_UNAUTHORIZED;
						type.setMessage(e.getMessage());
						res.setType(type);
						// the loop ends here and jobMonitor.finish reports the result
						break;
					} finally {
						try {
							transport.close();
						} catch (Exception e) {
							// A failure while closing replaces the result with an internal error,
							// even when sending succeeded.
							res = Result.PRINTING_ERROR;
							ResultType type = ResultType.ERROR_INTERNAL;
							type.setMessage(e.getMessage());
							res.setType(type);
						}
					}
					// Without this break the loop would resend the job, since res is still OK
					// after a successful send.
					break;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			res = Result.PRINTING_ERROR;
			String message = e.getMessage();
			ResultType type = ResultType.ERROR_INTERNAL;
			// Connection-failure texts are classed as printer unreachable. All other exceptions,
			// including the out-of-memory message thrown during rendering, become internal errors.
			if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
				type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			type.setMessage(e.getMessage());
			res.setType(type);
			PrintersManager.reportException(e);
		} finally {
			// The last band bitmap is freed however the method ends.
			if (b != null) b.recycle();
		}
		
		// Cancellation overrides any other result.
		jobMonitor.finish(jobMonitor.isCancelled() ? Result.CANCEL : res, pages.size(), printedPages);
		
		return true;
	}
	
}

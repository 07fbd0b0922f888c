/*
 * Defines a printer driver that offers a fixed list of roll paper sizes picked by a substring of
 * the printer name, and prints by rendering each page in horizontal bands, dithering them to one
 * bit per dot and streaming them as compressed raster lines. The constructor registers the paper,
 * printout-mode and duplex options. checkPrintAllowed reads the chosen paper's drv_params as the
 * byte width of a raster line, asks createBitmapBuffers for a band height that fits in memory,
 * then loops over copies, pages, bands and 128-row chunks. One int buffer is reused for every
 * chunk and keeps an extra row of diffusion error.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Pair;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.OptionValue;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.R;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.MemoryUtils;

import java.io.OutputStream;
import java.util.Vector;

public class DriverFujitsu extends Driver {
	
	/**
	 * Holds a duplex option with a single off value; unlike paper and printoutmode it is not
	 * passed to applyOption in the constructor.
	 */
	protected PrinterOption duplexMode;
	   

	/**
	 * The name is matched in lower case; if neither substring is present the paper option gets no
	 * values and a null default, and if both are present the second block's default wins because
	 * it is assigned last.
	 */
	public DriverFujitsu(String printerId, String printerName, Transport transport, Context context) {
		super(printerId, printerName, transport, context);
		
		PrinterOption paper = new PrinterOption(context, "paper", R.string.parameter_paper, true);
		Paper paperDefault = null;
		if (printerName.toLowerCase().contains("ftp-628")) {
			// The last argument becomes drv_params, read later as bytes per raster line: "48"
			// gives 384 dots per line and "72" gives 576.
			Paper paper2x3 = new Paper(context, "roll1", R.string.paper_2x3, 164, 230, new Rect(14, 0, 150, 230), "48");
			paperDefault = paper2x3;
			paper.addValue(paper2x3);
			Paper paper2x5 = new Paper(context, "roll2", R.string.paper_2x5, 164, 360, new Rect(14, 0, 150, 360), "48");
			paper.addValue(paper2x5);
			Paper paper2x7 = new Paper(context, "roll3", R.string.paper_2x7, 164, 504, new Rect(14, 0, 150, 504), "48");
			paper.addValue(paper2x7);
			Paper paper2x9 = new Paper(context, "roll4", R.string.paper_2x9, 164, 648, new Rect(14, 0, 150, 648), "48");
			paper.addValue(paper2x9);
			Paper paper2x11 = new Paper(context, "roll5", R.string.paper_2x11, 164, 792, new Rect(14, 0, 150, 792), "48");
			paper.addValue(paper2x11);
			Paper paper2x22 = new Paper(context, "roll6", R.string.paper_2x22, 164, 1584, new Rect(14, 0, 150, 1584), "48");
			paper.addValue(paper2x22);
		}
		
		if (printerName.toLowerCase().contains("ftp-638")) {
			Paper paper3x3 = new Paper(context, "roll1", R.string.paper_3x3, 226, 216, new Rect(11, 0, 215, 216), "72");
			paperDefault = paper3x3;
			paper.addValue(paper3x3);
			Paper paper3x5 = new Paper(context, "roll2", R.string.paper_3x5, 226, 360, new Rect(11, 0, 215, 360), "72");
			paper.addValue(paper3x5);
			Paper paper3x7 = new Paper(context, "roll3", R.string.paper_3x7, 226, 504, new Rect(11, 0, 215, 504), "72");
			paper.addValue(paper3x7);
			Paper paper3x9 = new Paper(context, "roll4", R.string.paper_3x9, 226, 648, new Rect(11, 0, 215, 648), "72");
			paper.addValue(paper3x9);
			Paper paper3x11 = new Paper(context, "roll5", R.string.paper_3x11, 226, 792, new Rect(11, 0, 215, 792), "72");
			paper.addValue(paper3x11);
		}
		paper.sortValues();
		
		paper.setDefaultValue((OptionValue) paperDefault);
        try {
        	// A rejected value is only logged, so construction always goes on to the next option.
        	paper.setValue(paperDefault, false);
		} catch (Exception e) {
			PrintersManager.logException(e);
		}
        applyOption(paper);

        PrinterOption printoutmode = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
		PrintoutMode printoutmodeNormal = new PrintoutMode(context, "normal", R.string.printoutmode_normal, "", "");
	    printoutmode.addValue(printoutmodeNormal);
	    printoutmode.setDefaultValue((OptionValue) printoutmodeNormal);
        try {
        	printoutmode.setValue(printoutmodeNormal, false);
		} catch (Exception e) {
			PrintersManager.logException(e);
		}
        applyOption(printoutmode);
        
        duplexMode = new PrinterOption(context, "duplexmode", R.string.parameter_duplexmode, false);		
        DuplexMode duplexModeOff = new DuplexMode(context, "None", R.string.duplexmode_off); 
        duplexMode.addValue(duplexModeOff);
        duplexMode.setDefaultValue((OptionValue) duplexModeOff);
        try {
			duplexMode.setValue(duplexModeOff, false);
		} catch (Exception e) {
			PrintersManager.logException(e);
		}
        
	}
	
	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> pages, int copies, JobMonitor jobMonitor) {
		
		// Only a job the base class allows reaches jobMonitor.start; a refused job returns false
		// with the monitor untouched.
		if (!super.checkPrintAllowed(pages, copies, jobMonitor)) return false;
		
		Result result = Result.OK;
		int pagePrinted = 0;
		
		jobMonitor.start();
		
		// A null printer name ends the job as unsupported, but the method still returns true after
		// finishing the monitor.
		String address = printerName;
		if (address == null) {
			result = Result.PRINTING_ERROR;
			ResultType type = ResultType.ERROR_PRINTER_UNSUPPORTED;
			type.setMessage(address);
			result.setType(type);
			
			jobMonitor.finish(jobMonitor.isCancelled() ? Result.CANCEL : result, pages.size(), pagePrinted);
			return true;
		}
		OutputStream os = null;
		
		
		Bitmap bitmap = null;
		try {
			int currentDpiN = getCurrentPrinterContext().getHorizontalDpi();
			int currentDpiX = getCurrentPrinterContext().getVerticalDpi();
			int preferredDpi = 600;
			// Both values are halved together until neither exceeds 600, keeping their ratio; for
			// example 2400 by 1200 becomes 600 by 300.
			while (currentDpiN > preferredDpi || currentDpiX > preferredDpi) {
				currentDpiN /= 2;
				currentDpiX /= 2;
			}
			// dimensions holds, in order, band height, left, right, bottom and top offsets in
			// dots, bitmap width and bitmap height.
			Pair<int[], Pair<Bitmap, int[]>> created = createBitmapBuffers(currentDpiN, currentDpiX);
			int[] dimensions = created.first;
			int bandHeight = dimensions[0];
			int bitmapWidth = dimensions[5];
			int bitmapHeight = dimensions[6];
			bitmap = created.second.first;
			int[] pixels = created.second.second;
			MemoryUtils.collectGarbage();
			
			// No buffer at even the smallest band height means nothing is sent and the job ends
			// with the page-too-large error.
			if (bitmap == null) {
				result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			
			if (result == Result.OK) {
				jobMonitor.onPrintStart();
				if (result == Result.OK) {
					
					os = transport.openStream(false);
					try {
					
					String drv_params = ((Paper) getCurrentPrinterContext().getPaperOption().getValue()).drv_params;
					// A drv_params value that does not parse throws here, and the inner catch
					// closes the transport before the outer catch reports it.
					int lineBytesWidth = Integer.parseInt(drv_params);
					
					os.write(new byte[] {});
					os.flush();
					
					int copie = 0;
					while (copie < copies) {
						
						if (jobMonitor.isCancelled()) break;
						
						for (int i = 0; i < pages.size(); i++) {
							
							if (jobMonitor.isCancelled()) break;
							
							jobMonitor.setCurrentPage(i);
							
							int lineWidth = lineBytesWidth * 8;
							os.write(new byte[] {});
							// For 48 bytes per line the width 384 is sent as the low byte 128
							// followed by the high byte 1.
							os.write(new byte[] { 29, 87, (byte) (lineWidth & 0xff), (byte) (lineWidth >> 8) }); // GS W: print area width in dots
							os.flush();
							
							PageRenderer page = pages.elementAt(i);
							int width = bitmap.getWidth();
							
							jobMonitor.setPageProgress(i, 0);
							int b = 0;
							while (b < bitmapHeight) {
								// With a bitmap height of 2500 and a band height of 1024, bands of
								// 1024, 1024 and 452 rows are rendered.
								int renderedHeight = bitmapHeight - b > bandHeight ? bandHeight : bitmapHeight - b;
								if (bitmap != null) {
									// The previous band is freed before the next render; on the
									// first pass this frees the probe bitmap from
									// createBitmapBuffers.
									bitmap.recycle();
									bitmap = null;
									MemoryUtils.collectGarbage();
								}
								bitmap = null;
								try {
									bitmap = page.render(new Rect(dimensions[1], dimensions[4] + b, dimensions[1] + bitmapWidth, dimensions[4] + b + renderedHeight));
								} catch (OutOfMemoryError e) {
									
									MemoryUtils.collectGarbage();
									
									// After running out of memory the same band offset is retried
									// at half the height, and the smaller height stays for all
									// later bands and pages.
									bandHeight /= 2;
									if (bandHeight < 4) throw new Exception(context.getString(R.string.error_oom));
									continue;
								}
								int s = 0;
								// Rows are handled in chunks of at most 128 because the pixel
								// buffer has room for 128 rows plus the error row.
								while (s < renderedHeight) {
									int rows = s + 128 > renderedHeight ? renderedHeight - s : 128;
									// Reading with stride width while index steps by bitmapWidth
									// relies on the rendered band being exactly bitmapWidth wide.
									bitmap.getPixels(pixels, 0, width, 0, s, width, rows);
									int[] sumError = new int[3];
									// the row after the 128 band rows keeps the diffusion error of the previous line
									int errorRow = bitmapWidth * 128;
									byte[] imageBin = new byte[lineBytesWidth * rows];
									int index = 0;
									int lineI = 0;
									
									while (lineI < rows) {
										// These three indexes walk the error row at columns j+1, j
										// and j-1 as j advances.
										int recentPixel = errorRow + 1;
										int nextPixel = errorRow;
										int prewPixel = errorRow - 1;
										
										for (int j = 0; j < bitmapWidth && j < lineWidth; j++, recentPixel++, nextPixel++, prewPixel++) {
											
											// Luminance is weighted 114, 587 and 299 for blue,
											// green and red, so grey runs from 0 to 255000 instead
											// of 0 to 255.
											int grey = 114 * (pixels[j + index] & 255);
											grey += 587 * (pixels[j + index] >> 8 & 255);
											grey += 299 * (pixels[j + index] >> 16 & 255);
											
											// This gathers Floyd–Steinberg error: 1/16 from the
											// previous line at j-1 held in sumError[0], 5/16 from
											// j, 3/16 from j+1 and 7/16 from the current line at
											// j-1, already written into the error row.
											sumError[1] = sumError[0] + pixels[nextPixel] * 5;
											if (j + 1 < bitmapWidth) {
												sumError[1] += 3 * pixels[recentPixel];
											}
											if (j - 1 >= 0) sumError[1] += 7 * pixels[prewPixel];
											
											// For example, a single error of -55000 to the left
											// alone adds 7 * -55000 / 16 = -24062 after integer
											// truncation.
											sumError[2] = sumError[1] / 16;
											grey += sumError[2];
											if (grey < 0) grey = 0;
											if (grey > 255000) grey = 255000;
											
											// Values below the midpoint 128000 set the dot's bit,
											// most significant bit first, so column 9 sets bit 64
											// of byte 1.
											if (grey < 128000) {
												imageBin[lineI * lineBytesWidth + j / 8] |= 128 >> j % 8;
												pixels[j + index] = -16777216;
											} else {
												grey -= 255000;
												pixels[j + index] = -1;
											}
											
											// The old error at column j must be saved before being
											// replaced by this line's residual, because the next
											// column needs it at weight 1.
											sumError[0] = pixels[nextPixel];
											pixels[nextPixel] = grey;
										}
										
										index += bitmapWidth;
										lineI++;
									}
									
									os.write(new byte[] {});
									// a line of one repeated byte is sent as a run, others as literal bytes
									for (int line = 0; line < rows; line++) {
										int repeat;
										// repeat reaches lineBytesWidth only when every byte of
										// the line equals its first byte.
										for (repeat = 1; repeat < lineBytesWidth; repeat++) {
											int lineStart = lineBytesWidth * line;
											if (imageBin[lineStart] != imageBin[lineStart + repeat]) {
												break;
											}
										}
										if (repeat == lineBytesWidth) {
											// With 48 bytes per line an all-blank line goes out as
											// the two bytes -47 and 0 instead of a header plus 48
											// literal bytes.
											os.write(new byte[] { (byte) -(lineBytesWidth - 1), imageBin[lineBytesWidth * line] });
										} else {
											os.write((byte) (lineBytesWidth - 1));
											os.write(imageBin, lineBytesWidth * line, lineBytesWidth);
										}
									}
									s += rows;
									// Progress counts rows from the start of the page; with b
									// 1024, s 128 and height 2000 it reports 57.
									jobMonitor.setPageProgress(i, (b + s) * 100 / bitmapHeight);
								}
								b += renderedHeight;
							}
							
							// ESC J feeds the paper by 160 for 48-byte lines and by 96 otherwise
							// after each page.
							os.write(new byte[] { 27, 74, (byte) (lineBytesWidth == 48 ? 160 : 96) });
							os.write(new byte[] {});
							os.write(new byte[lineBytesWidth]);
							os.flush();
							// The count rises once per page per copy, so with several copies it
							// can exceed pages.size().
							pagePrinted++;
						}
						copie++;
					}
					os.flush();
					} catch (Exception e) {
						try {
							transport.close();
						} catch (Exception ignored) {
						}
						throw e;
					}
					
					try {
						// A non-null transport error after all data is written turns an otherwise
						// successful job into a transport error.
						String resultFujitsu = transport.getError();
						if (resultFujitsu != null) {
							result = Result.PRINTING_ERROR;
							ResultType type = ResultType.ERROR_TRANSPORT;
							type.setMessage(resultFujitsu);
							result.setType(type);
						}
					} finally {
						try {
							transport.close();
						} catch (Exception e) {
							// A failure while closing overrides any earlier result with an
							// internal error.
							result = Result.PRINTING_ERROR;
							ResultType type = ResultType.ERROR_INTERNAL;
							type.setMessage(e.getMessage());
							result.setType(type);
						}
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			result = Result.PRINTING_ERROR;
			String message = e.getMessage();
			ResultType type = ResultType.ERROR_INTERNAL;
			// Connection messages containing these phrases are reported as an unreachable printer
			// rather than an internal error.
			if (message != null && (message.contains("failed to connect") || (message.contains("Connection timed out") || message.contains("Host is down")))) {
				type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			type.setMessage(e.getMessage());
			result.setType(type);
			PrintersManager.logException(e);
		} finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		
		// A cancelled job reports CANCEL whatever error was recorded.
		jobMonitor.finish(jobMonitor.isCancelled() ? Result.CANCEL : result, pages.size(), pagePrinted);
		return true;
	}


	/**
	 * Starting at 1024 rows and halving while above 4, finds the largest band height whose ARGB
	 * bitmap and probe allocations succeed, and returns the page geometry in dots with that bitmap
	 * and a pixel buffer of 129 rows.
	 */
	private Pair<int[], Pair<Bitmap, int[]>> createBitmapBuffers(int currentDpiN, int currentDpiX) {
		Bitmap bitmap = null;
		int bandHeight = 1024;
		int imageLeft = 0;
		int imageRight = 0; 
        int imageBottom = 0;
        int imageTop = 0;
        int bitmapWidth = 0;
        int bitmapHeight = 0;
        int[] pixels = null;
        boolean memoryCleaned = false;
		for (; bandHeight > 4; bandHeight /= 2) {
			MemoryUtils.collectGarbage();
			try {
				imageLeft = getCurrentPrinterContext().getMargins().left * currentDpiN / 72;
				// This is the width between margins.right and the paper edge; with paper width
				// 164, margins left 14 and right 150 at 144 dpi, imageLeft and imageRight are both
				// 28 and bitmapWidth is 328 - 28 - 28 = 272.
				imageRight = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getMargins().right) * currentDpiN / 72;
		        imageBottom = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getMargins().bottom) * currentDpiX / 72;
		        imageTop = getCurrentPrinterContext().getMargins().top * currentDpiX / 72;
			    bitmapWidth = getCurrentPrinterContext().getPaperWidth() * currentDpiN / 72 - imageLeft - imageRight;
			    bitmapHeight = getCurrentPrinterContext().getPaperHeight() * currentDpiX / 72 - imageBottom - imageTop;
			    // At four bytes per pixel a 272-dot band of 1024 rows needs 1114112 bytes, well
			    // under the 16 MiB cap.
			    int memoryNeed = bitmapWidth * 4 * bandHeight;
			    if (memoryNeed < 16 * 1024 * 1024) {
			    	bitmap = Bitmap.createBitmap(bitmapWidth, bandHeight, Bitmap.Config.ARGB_8888);
			    	if (bitmap != null) {
			    		// 128 band rows plus one row for the dithering error
			    		pixels = new int[bitmapWidth * 129];
			    		if (new byte[1024 * 64] != null) {
				    		// A spare 1024 by 256 bitmap is allocated and freed to check that
				    		// memory remains beyond the band itself.
				    		Bitmap bitmapCopy = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
				    		if (bitmapCopy != null) {
				    			bitmapCopy.recycle();
				    			break;
				    		}
			    		}
			    	}
			    }
			    // Reaching this point without the break moves on to half the band height without
			    // recycling any bitmap made in this pass.
			    continue;
		    } catch (OutOfMemoryError e) {	    	
	    	}
			// Only after an OutOfMemoryError is the partial bitmap freed, or, if nothing was
			// allocated and the band is under 256 rows, memory is trimmed once.
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			} else {
				if (!memoryCleaned && bandHeight < 256) {
					memoryCleaned = true;
					MemoryUtils.trimMemory();
				}
			}
		}
		return Pair.create(new int[] {bandHeight, imageLeft, imageRight, imageBottom, imageTop, bitmapWidth, bitmapHeight}, Pair.create(bitmap, pixels));
	}

}

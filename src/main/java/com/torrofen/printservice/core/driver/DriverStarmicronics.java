/*
 * Drives Star Micronics receipt printers through the StarIO port API. The constructor reads the
 * port name and port settings out of the printer URL. It then builds a paper option whose roll
 * sizes depend on which model lists the printer type matches, plus a single print mode.
 * checkPrintAllowed finds a strip height whose bitmaps fit in memory and renders each page of each
 * copy strip by strip. Each strip goes to printRaster, which encodes it as ESC/POS or Star raster
 * and sends it through sendToPrinter in its own port session, while progress and the final result
 * go to the JobMonitor.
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
import com.torrofen.printservice.core.library.PrinterModels;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.RasterDocumentStarMicronics;
import com.torrofen.printservice.util.RasterConverter;
import com.torrofen.printservice.util.MemoryUtils;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DriverStarmicronics extends Driver {

	/**
	 * Both are parsed once from the URL in the constructor and reused by every strip's port
	 * session.
	 */
	private String portName;
	private String portSettings;
	boolean compressionEnable = true;
	boolean pageModeEnable = true;

	public DriverStarmicronics(String url, String urlPrinterType, Transport transport, Context context) {
		super(url, urlPrinterType, transport, context);
		
		// Takes the text after "portName:" up to the character just before "portSettings". For
		// "portName:BT:X;portSettings:portable" this gives "BT:X", and the next line gives
		// "portable". If "portSettings" is absent, the end index is -2 and substring throws.
		portName = url.substring(url.indexOf("portName:") + "portName:".length(), url.indexOf("portSettings") - 1);
		portSettings = url.substring(url.indexOf("portSettings:") + "portSettings:".length());

		// Paper sizes below are in points (1/72 inch), since checkPrintAllowed converts them with
		// dpi / 72. The last string is drv_params, the raster width in dots that is passed to
		// printRaster.
		PrinterOption optionPaper = new PrinterOption(context, "paper", R.string.parameter_paper, true);

		// Only portable settings offer the two-inch rolls. The model lists are checked
		// independently and each loop stops at its first match. A type that matches several lists
		// therefore gets values from each, with the default and current value set by the last
		// matching list. A type that matches none leaves the option without values.
		if (portSettings.toLowerCase().contains("portable")) {
			
			for (String s : PrinterModels.portableModels) {
				if (urlPrinterType.toLowerCase().contains(s.toLowerCase())) {
					// At 203 dpi, width 164 with imageable 14..150 gives 462 - 39 - 39 = 384 dots,
					// equal to drv_params, and height 230 gives 648 dots.
					Paper paper = new Paper(context, "roll1", R.string.paper_2x3, 164, 230, new Rect(14, 0, 150, 230), "384");
					optionPaper.addValue(paper);
					optionPaper.addValue(new Paper(context, "roll2", R.string.paper_2x5, 164, 360, new Rect(14, 0, 150, 360), "384"));
					optionPaper.addValue(new Paper(context, "roll3", R.string.paper_2x7, 164, 504, new Rect(14, 0, 150, 504), "384"));
					optionPaper.addValue(new Paper(context, "roll4", R.string.paper_2x9, 164, 648, new Rect(14, 0, 150, 648), "384"));
					optionPaper.addValue(new Paper(context, "roll5", R.string.paper_2x11, 164, 792, new Rect(14, 0, 150, 792), "384"));
					optionPaper.addValue(new Paper(context, "roll6", R.string.paper_2x22, 164, 1584, new Rect(14, 0, 150, 1584), "384"));
					
					optionPaper.setDefaultValue(paper);
					try {
						optionPaper.setValue(paper, false);
					} catch (Exception e) {
						PrintersManager.reportThrowable(e);
					}
					
					break;
				}
			}

			for (String s : PrinterModels.threeInchModels) {
				if (urlPrinterType.toLowerCase().contains(s.toLowerCase())) {
					// At 203 dpi this gives 693 - 39 - 78 = 576 dots, matching drv_params.
					Paper paper = new Paper(context, "roll1", R.string.paper_3x3, 246, 216, new Rect(14, 0, 218, 216), "576");
					optionPaper.addValue(paper);
					optionPaper.addValue(new Paper(context, "roll2", R.string.paper_3x5, 246, 360, new Rect(14, 0, 218, 360), "576"));
					optionPaper.addValue(new Paper(context, "roll3", R.string.paper_3x7, 246, 504, new Rect(14, 0, 218, 504), "576"));
					optionPaper.addValue(new Paper(context, "roll4", R.string.paper_3x9, 246, 648, new Rect(14, 0, 218, 648), "576"));
					optionPaper.addValue(new Paper(context, "roll5", R.string.paper_3x11, 246, 792, new Rect(14, 0, 218, 792), "576"));
					
					optionPaper.setDefaultValue(paper);
					try {
						optionPaper.setValue(paper, false);
					} catch (Exception e) {
						PrintersManager.reportThrowable(e);
					}

					break;
				}
			}

			for (String s : PrinterModels.fourInchModels) {
				if (urlPrinterType.toLowerCase().contains(s.toLowerCase())) {
					// At 203 dpi this gives 924 - 39 - 53 = 832 dots, matching drv_params.
					Paper paper = new Paper(context, "roll1", R.string.paper_4x6, 328, 432, new Rect(14, 0, 309, 432), "832");
					optionPaper.addValue(paper);
					optionPaper.addValue(new Paper(context, "roll2", R.string.paper_4x9, 328, 648, new Rect(14, 0, 309, 648), "832"));
					optionPaper.addValue(new Paper(context, "roll3", R.string.paper_4x12, 328, 864, new Rect(14, 0, 309, 864), "832"));
					

					optionPaper.setDefaultValue(paper);
					try {
						optionPaper.setValue(paper, false);
					} catch (Exception e) {
						PrintersManager.reportThrowable(e);
					}

					break;
				}
			}
			
		} else {

			// Same three- and four-inch tables as the portable branch, without the two-inch rolls.
			for (String s : PrinterModels.threeInchModels) {
				if (urlPrinterType.toLowerCase().contains(s.toLowerCase())) {
					Paper paper = new Paper(context, "roll1", R.string.paper_3x3, 246, 216, new Rect(14, 0, 218, 216), "576");
					optionPaper.addValue(paper);
					optionPaper.addValue(new Paper(context, "roll2", R.string.paper_3x5, 246, 360, new Rect(14, 0, 218, 360), "576"));
					optionPaper.addValue(new Paper(context, "roll3", R.string.paper_3x7, 246, 504, new Rect(14, 0, 218, 504), "576"));
					optionPaper.addValue(new Paper(context, "roll4", R.string.paper_3x9, 246, 648, new Rect(14, 0, 218, 648), "576"));
					optionPaper.addValue(new Paper(context, "roll5", R.string.paper_3x11, 246, 792, new Rect(14, 0, 218, 792), "576"));
					
					optionPaper.setDefaultValue(paper);
					try {
						optionPaper.setValue(paper, false);
					} catch (Exception e) {
						PrintersManager.reportThrowable(e);
					}

					break;
				}
			}

			for (String s : PrinterModels.fourInchModels) {
				if (urlPrinterType.toLowerCase().contains(s.toLowerCase())) {
					Paper paper = new Paper(context, "roll1", R.string.paper_4x6, 328, 432, new Rect(14, 0, 309, 432), "832");
					optionPaper.addValue(paper);
					optionPaper.addValue(new Paper(context, "roll2", R.string.paper_4x9, 328, 648, new Rect(14, 0, 309, 648), "832"));
					optionPaper.addValue(new Paper(context, "roll3", R.string.paper_4x12, 328, 864, new Rect(14, 0, 309, 864), "832"));
					

					optionPaper.setDefaultValue(paper);
					try {
						optionPaper.setValue(paper, false);
					} catch (Exception e) {
						PrintersManager.reportThrowable(e);
					}

					break;
				}
			}
			
		}

		applyOption(optionPaper);

		// Offers one print mode only, "203x203", which is both the default and the current value.
		PrinterOption optionQuality = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
		PrintoutMode quality = new PrintoutMode(context, "normal", R.string.printoutmode_normal, "203x203", "");
		optionQuality.addValue(quality);
		optionQuality.setDefaultValue(quality);

		try {
			optionQuality.setValue(quality, false);
		} catch (Exception e) {
			PrintersManager.reportThrowable(e);
		}

		applyOption(optionQuality);

	}

	/**
	 * Selects the Star raster encoding in printRaster; checkPrintAllowed always passes Graphics.
	 */
	public enum RasterCommand {Standard, Graphics};

	/**
	 * Joins the command chunks in list order into one buffer. It first sums their lengths, then
	 * copies each chunk at a running offset. An empty list gives an empty array.
	 */
	private static byte[] concatenate(List<byte[]> list) {
		int length = 0;
		for (int i = 0; i < list.size(); i++) {
			length += list.get(i).length;
		}
		byte[] result = new byte[length];
		int index = 0;
		for (int i = 0; i < list.size(); i++) {
			System.arraycopy(list.get(i), 0, result, index, list.get(i).length);
			index += list.get(i).length;
		}

		return result;
	}

	/**
	 * Renders one bitmap strip into printer commands and sends them in a single port session.
	 * ESC/POS is chosen by the presence of "escpos" in the port settings; otherwise Star raster is
	 * used. In Standard mode the strip is wrapped in page start and page end commands, and the
	 * document is built with a feed-and-full-cut page end. In Graphics mode the strip is followed by
	 * ESC d 2, which feeds the paper to the cutter and cuts it; the overload below adds it only when
	 * cut is set, so a page cut into strips is cut once, after its last strip.
	 */
	public static void printRaster(Context context, String portName, String portSettings, Bitmap bitmap, int paperWidth, boolean compressionEnable, RasterCommand rasterCommand) throws StarIOPortException {
		// The public entry always cuts after the strip.
		printRaster(context, portName, portSettings, bitmap, paperWidth, compressionEnable, rasterCommand, true);
	}

	private static void printRaster(Context context, String portName, String portSettings, Bitmap bitmap, int paperWidth, boolean compressionEnable, RasterCommand rasterCommand, boolean cut) throws StarIOPortException {
		
		try {

			ArrayList<byte[]> commands = new ArrayList<byte[]>();

			// The ESC/POS branch uses neither rasterCommand nor cut.
			RasterConverter rasterConverter = new RasterConverter(bitmap, false, paperWidth);
			if (portSettings.contains("escpos")) {
				byte[] commandsbyte = rasterConverter.convertEscPos(compressionEnable, true);
				commands.add(commandsbyte);
			} else {
				// Only this document's page start and page end bytes are used, and only in
				// Standard mode.
				RasterDocumentStarMicronics rasterDocument = new RasterDocumentStarMicronics(RasterDocumentStarMicronics.RasSpeed.Medium, RasterDocumentStarMicronics.RasPageEndMode.FeedAndFullCut, RasterDocumentStarMicronics.RasPageEndMode.FeedAndFullCut,  RasterDocumentStarMicronics.RasTopMargin.Standard, 0, 0, 0);
				if (rasterCommand == RasterCommand.Standard) {
					commands.add(rasterDocument.getPageStart());
					commands.add(rasterConverter.convertStandard(compressionEnable));
					commands.add(rasterDocument.getPageEnd());
				} else {
					commands.add(rasterConverter.convertGraphics(compressionEnable));
					// ESC d 2: feed to the cutting position and cut through
					if (cut) commands.add(new byte[] {27, 100, 2});
				}
			}
			
			sendToPrinter(context, portName, portSettings, commands);
			
		} catch (OutOfMemoryError e) {
			// Rethrown unchanged; checkPrintAllowed retries after OOM only around rendering, not
			// around sending.
			throw e;
		}

	}

	/**
	 * Opens the port, checks status, writes all chunks as one buffer and waits for completion.
	 * Every StarIO failure is printed and rethrown. The finally block releases the port whether or
	 * not writing succeeded, and swallows a release failure so it cannot replace the original
	 * exception.
	 */
	private static void sendToPrinter(Context context, String portName, String portSettings, ArrayList<byte[]> commands) throws StarIOPortException {

		StarIOPort port = null;
		try {
			
			try {
				// Waits up to 30000 ms for the port to open.
				port = StarIOPort.getPort(portName, portSettings, 30000, context);
			} catch (StarIOPortException e) {
				e.printStackTrace();
				throw e;
			}
			
			try {

				try {
					// Short pause before the checked block; an interrupt only cuts it short.
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}

				// Reports status before any data is written, so an offline printer fails the strip
				// without sending anything.
				StarPrinterStatus status = port.beginCheckedBlock();

				if (true == status.offline) {
					throw new StarIOPortException("A printer is offline");
				}

				// Get a document (buffer)
				byte[] buf = concatenate(commands);
				
				// Write data to printer
				port.writePort(buf, 0, buf.length);
				// endCheckedBlock below waits up to 30 s for the printer to finish. The checks
				// after it run in order, so only the first of cover open, paper empty and offline
				// is reported.
				port.setEndCheckedBlockTimeoutMillis(30000);

				// Wait for the printing to finish and get the printer status
				StarPrinterStatus configStatus = port.endCheckedBlock();

				// If the cover is open
				if (true == configStatus.coverOpen)
				{
					throw new StarIOPortException("Printer cover is open");
				}

				// If the receipt paper is empty
				else if (true == configStatus.receiptPaperEmpty)
				{
					throw new StarIOPortException("Receipt paper is empty");
				}

				// If the printer is offline
				else if (true == configStatus.offline)
				{
					throw new StarIOPortException("Printer is offline");
				}

			} catch (StarIOPortException e) {
				e.printStackTrace();
				throw e;
			}

		} finally {
			if (port != null) {
				try {
					StarIOPort.releasePort(port);
				} catch (StarIOPortException e) { }
			}
		}
		
	}

	/**
	 * Prints the whole job synchronously and reports the outcome through jobMonitor.jobFinished.
	 * It returns false only when the base check refuses the job, and true afterwards even when
	 * printing failed.
	 */
	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> pages, int jobCopies, JobMonitor jobMonitor) {

		if(!super.checkPrintAllowed(pages, jobCopies, jobMonitor)) return false;

		Result lastError = Result.OK;
		jobMonitor.startPreparing();

		Bitmap pageBitmap = null;
		int printedPages = 0;
		OutputStream outputStream = null;

		try {

			int dpiX = getCurrentPrinterContext().getResolutionX();
			int dpiY = getCurrentPrinterContext().getResolutionY();

			// Margins and print area in dots, computed as imageable area in points times dpi / 72.
			// For the two-inch roll at 203 dpi this gives left 39, right 39, print width 384 and
			// print height 648.
			int leftMargin 		= getCurrentPrinterContext().getImageableArea().left * dpiX / 72;													// dots
			int rightMargin 	= (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageableArea().right) * dpiX / 72;				// dots
			int topMargin 		= getCurrentPrinterContext().getImageableArea().top * dpiY / 72;														// dots
			int bottomMargin 	= (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageableArea().bottom) * dpiY / 72;				// dots

			int printWidth  = getCurrentPrinterContext().getPaperWidth() * dpiX / 72 - leftMargin - rightMargin;	// dots
			int printHeight = getCurrentPrinterContext().getPaperHeight() * dpiY / 72 - topMargin - bottomMargin;	// dots

			// looking for the maximum strip height to fit into memory
			int stripMaxHeight = 1024;
			boolean memoryWarning = false;
			// Tries strip heights 1024, 512 and so on down to 8, halving after each failure. A
			// height is accepted when the strip bitmap, a probe int array, a byte buffer and a
			// 1024x256 test bitmap can all be allocated. The strip bitmap is kept and the probes
			// are dropped.
			for (; stripMaxHeight > 4; stripMaxHeight /= 2) {

				MemoryUtils.collectGarbage();

				try {

					// Recomputed on each attempt; the values are the same as the first
					// computation.
					leftMargin   = getCurrentPrinterContext().getImageableArea().left * dpiX / 72;														// dots
					rightMargin  = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageableArea().right) * dpiX / 72;					// dots
					bottomMargin = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageableArea().bottom) * dpiY / 72;					// dots
					topMargin    = getCurrentPrinterContext().getImageableArea().top * dpiY / 72;														// dots

					printWidth  = getCurrentPrinterContext().getPaperWidth() * dpiX / 72 - leftMargin - rightMargin;	// dots
					printHeight = getCurrentPrinterContext().getPaperHeight() * dpiY / 72 - topMargin - bottomMargin;	// dots

					// 4 bytes per pixel
					if ((printWidth * 4 * stripMaxHeight) >= 16777216) continue;

					// Reached only when the strip stays under 16777216 bytes at 4 bytes per pixel.
					// A 384-dot width needs 384 * 4 * 1024 = 1572864 bytes, so 1024 is tried
					// first.
					pageBitmap = Bitmap.createBitmap(printWidth, stripMaxHeight, Bitmap.Config.ARGB_8888);					
					if (pageBitmap == null) continue;

					// probe that the working buffers still fit into memory
					int testBitmapWidth = pageBitmap.getWidth();
					int[] imageRGBA = new int[testBitmapWidth * 129];

					byte[] bmpBuffer = new byte[1024 * 256 / 4];
					if (bmpBuffer == null) continue;

					Bitmap testBitmap;
					testBitmap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
					if (testBitmap != null) {
						// success
						testBitmap.recycle();
						break;
					}

				} catch (OutOfMemoryError e) {
					// After an OOM, the partial strip bitmap is freed so the next, halved height
					// starts clean. If the strip bitmap itself could not be allocated and the
					// height is already under 256, app caches are released, at most once per job.
					if (pageBitmap != null) {
						pageBitmap.recycle();
						pageBitmap = null;
					} else if (!memoryWarning && stripMaxHeight < 256) {
						MemoryUtils.releaseCaches();
						memoryWarning = true;
					}
				}

			}

			MemoryUtils.collectGarbage();

			// can't find appropriate strip height
			if (pageBitmap == null) {
				// Every height failed or was skipped, so nothing is sent.
				lastError = Result.PRINTING_ERROR;
				lastError.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			// init OutputStream
			outputStream = null;

			// printing pages
			if (lastError == Result.OK) {

				jobMonitor.startSending();

				if (lastError == Result.OK) {

					// Opened before the first page and flushed and stopped after the last copy.
					// The catch block also stops the transport if an exception occurs while the
					// stream is open.
					outputStream = this.transport.getOutputStream(false);

					// for each copy
					for (int copyCount = 0; (copyCount < jobCopies) && !jobMonitor.isCancelled(); copyCount++) {

						// for each page
						for(int pageCount = 0; (pageCount < pages.size()) && !jobMonitor.isCancelled(); pageCount++) {

							jobMonitor.pageStarted(pageCount);
							PageRenderer pageRenderer = pages.elementAt(pageCount);
							jobMonitor.pageProgress(pageCount, 0);

							// for each strip
							for(int stripOffset = 0; (stripOffset < printHeight) && !jobMonitor.isCancelled(); ) {

								// calc strip bounds
								int stripHeight;
								// Full strips are used until the remainder is smaller; a 648-dot
								// page with 256-dot strips prints 256, 256 and 136.
								if ((printHeight - stripOffset) > stripMaxHeight)
									stripHeight = stripMaxHeight;
								else
									stripHeight = printHeight - stripOffset;								

								// Frees the previous strip before rendering the next, so at most
								// one strip bitmap is held at a time.
								if (pageBitmap != null) {
									pageBitmap.recycle();
									pageBitmap = null;
									// can be a huge amount of data
									MemoryUtils.collectGarbage();
								}

								// Render
								Rect bounds = new Rect(leftMargin, stripOffset + topMargin, leftMargin + printWidth, stripOffset + topMargin + stripHeight);
								// raster strip
								try {
									pageBitmap = pageRenderer.render(bounds);
								} catch (OutOfMemoryError e) {
									// retry the strip with half the height
									MemoryUtils.collectGarbage();
									// stripOffset is unchanged, so the loop re-renders from the
									// same offset at the smaller height. Once the height drops
									// below 4, the job fails with the error_oom message.
									stripMaxHeight /= 2;
									if (stripMaxHeight < 4) throw new Exception(this.context.getString(R.string.error_oom));
									continue;
								}

								try {

									// The raster width in dots comes from the current paper's
									// drv_params, for example 384 for two-inch rolls. A
									// non-numeric value throws and ends the job as an internal
									// error.
									int size = Integer.valueOf(((Paper) getCurrentPrinterContext().getPaperOption().getValue()).drv_params);
									// Each strip opens its own port connection with a 30 s
									// timeout. Compression is off, and only the last strip of a
									// page ends with a cut. Data goes through StarIO here, not
									// through the transport output stream.
									printRaster(context, portName, portSettings, pageBitmap, size, false, RasterCommand.Graphics, stripOffset + stripHeight >= printHeight);

									stripOffset += stripHeight;
									// Progress is the percent of printed height: after the first
									// 256 of 648 dots, 25600 / 648 = 39.
									jobMonitor.pageProgress(pageCount, (stripOffset + 0) * 100 / printHeight);

								} catch (Exception e) {
									throw e;
								}

							}
							// Counts pages across all copies, so two uncancelled copies of three
							// pages count six.
							printedPages++;
							// end for each strip
						}
						// end for each page
					}
					// end for each copy

					outputStream.flush();
					
					String transportError = null;
					try {
						// A transport error turns the result into an ERROR_TRANSPORT result that
						// carries its message.
						transportError = this.transport.getError();

						if(transportError != null) {
							lastError = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_TRANSPORT;
							resultType.setMessage(transportError);
							lastError.setType(resultType);
						}
					} finally {
						outputStream = null;
						try {
							// Runs even when getError throws. A stopTransfer failure replaces any
							// earlier result with an internal error.
							transport.stopTransfer();

						} catch (Exception e) {
							lastError = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_INTERNAL;
							resultType.setMessage(e.getMessage());
							lastError.setType(resultType);
						}
					}
				}
			}

		} catch (Exception e) {

			// Any exception, including StarIO status failures from sendToPrinter, ends the job
			// here, and the remaining strips, pages and copies are skipped.
			e.printStackTrace();

			if (outputStream != null) {
				try {
					transport.stopTransfer();
				} catch (Exception ignored) {
				}
			}

			lastError = Result.PRINTING_ERROR;
			String message = e.getMessage();
			ResultType resultType = ResultType.ERROR_INTERNAL;
			if (message != null) {
				// Connection failures are recognized only by these substrings of the message.
				// Anything else, such as "Printer cover is open", is reported as an internal error
				// carrying that message.
				if (message.contains("failed to connect") ||
						message.contains("Connection timed out") ||
						message.contains("Host is down")) {
					resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
			}
			resultType.setMessage(e.getMessage());
			lastError.setType(resultType);

			PrintersManager.reportThrowable(e);
		} finally {
			// Frees whichever strip bitmap is still held, on success or failure.
			if(pageBitmap != null) pageBitmap.recycle();
		}

		// Cancellation takes priority over any error.
		jobMonitor.jobFinished(jobMonitor.isCancelled() ? Result.CANCEL : lastError, pages.size(), printedPages);

		return true;
	}

}

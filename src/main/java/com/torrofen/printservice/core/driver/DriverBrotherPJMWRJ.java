/*
 * Prints rendered pages as 1-bit raster data over a transport, with a command format and paper
 * table chosen from the model string. The constructor registers a paper option and a single-value
 * printout-mode option, and onPrepare resizes the custom roll entry to the rendered size.
 * checkPrintAllowed finds a band height and resolution that fit in memory, opens the transport and
 * calls printPage for every page of every copy. printPage writes a per-page setup header, renders
 * the page in strips, dithers each strip in 128-row chunks and writes row or blank-line commands.
 * The band bitmap and the pixel buffer, whose extra row carries dithering error between chunks,
 * are shared across all pages of a job.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.R;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.MemoryUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class DriverBrotherPJMWRJ extends Driver {
	
    /**
     * Paper sizes are in points (1/72 inch, so A4 is 595 x 842), and each Rect is the printable
     * area in the same units. An option's default and current value are set before applyOption
     * receives it.
     */
    public DriverBrotherPJMWRJ(String name, String model, Transport transport, Context context) {
    	super(name, model, transport, context);
    	
		PrinterOption option = new PrinterOption(context, "paper", R.string.parameter_paper, true);

		if (model.contains("")) {
			// Models whose name ends in "3" get the same sizes as the other branch, but with
			// trailing parameter strings "300"/"308" instead of "200"/"204" and slightly different
			// top and side margins.
			if (model.endsWith("3")) {
				option.addValue(new Paper(context, "", R.string.paper_a4_cs, 595, 842, new Rect( 10,  7, 586, 799), "300"));
				option.addValue(new Paper(context, "letter", R.string.paper_letter_cs, 612, 792, new Rect( 10,  7, 602, 775), "308"));
				option.addValue(new Paper(context, "legal", R.string.paper_legal_cs, 612, 1008, new Rect( 10,  7, 602, 991), "308"));
				option.addValue(new Paper(context, "a4_roll", R.string.paper_a4_roll, 595, 842, new Rect( 10,  34, 586, 825), "300"));
				option.addValue(new Paper(context, "letter_roll", R.string.paper_letter_roll, 612, 792, new Rect( 10,  34, 602, 775), "308"));
				option.addValue(new Paper(context, "legal_roll", R.string.paper_legal_roll, 612, 1008, new Rect( 10,  34, 602, 991), "308"));
				option.addValue(new Paper(context, "a4_proll", R.string.paper_a4_proll, 595, 842, new Rect( 10,  34, 586, 796), "300"));
				option.addValue(new Paper(context, "letter_proll", R.string.paper_letter_proll, 612, 792, new Rect( 10,  34, 602, 746), "308"));
				option.addValue(new Paper(context, "legal_proll", R.string.paper_legal_proll, 612, 1008, new Rect( 10,  34, 602, 962), "308"));
				option.addValue(new Paper(context, "paper_roll", R.string.paper_roll_custom, 612, 1008, new Rect( 10,  34, 602, 962), "308"));

			} else {
				option.addValue(new Paper(context, "", R.string.paper_a4_cs, 595, 842, new Rect( 10,  7, 586, 799), "200"));
				option.addValue(new Paper(context, "letter", R.string.paper_letter_cs, 612, 792, new Rect( 12,  7, 600, 775), "204"));
				option.addValue(new Paper(context, "legal", R.string.paper_legal_cs, 612, 1008, new Rect( 12,  7, 600, 991), "204"));
				option.addValue(new Paper(context, "a4_roll", R.string.paper_a4_roll, 595, 842, new Rect( 10,  33, 586, 825), "200"));
				option.addValue(new Paper(context, "letter_roll", R.string.paper_letter_roll, 612, 792, new Rect( 12,  31, 600, 775), "204"));
				option.addValue(new Paper(context, "legal_roll", R.string.paper_legal_roll, 612, 1008, new Rect( 12,  31, 600, 991), "204"));
				option.addValue(new Paper(context, "a4_proll", R.string.paper_a4_proll, 595, 842, new Rect( 10,  31, 586, 793), "200"));
				option.addValue(new Paper(context, "letter_proll", R.string.paper_letter_proll, 612, 792, new Rect( 12,  31, 600, 744), "204"));
				option.addValue(new Paper(context, "legal_proll", R.string.paper_legal_proll, 612, 1008, new Rect( 12,  31, 600, 960), "204"));
				option.addValue(new Paper(context, "paper_roll", R.string.paper_roll_custom, 612, 1008, new Rect( 12,  31, 600, 960), "204"));
			}

			// Selects "letter" as both default and current value. A failure in setValue is only
			// reported, so construction still finishes with the option applied.
			for (OptionValue value : option.getValuesList()) {
				if (value.getId().equals("letter")) {
					option.setDefaultValue(value);
					try {
						option.setValue(value, false);
					} catch (Exception e) {
						PrintersManager.reportException(e);
					}
				}
			}
		} else if (model.contains("")) {
			if (model.contains("-260")) {
				// Only one paper exists for this branch, so it becomes the default and current
				// value directly, without searching the list.
				Paper p = new Paper(context, "", R.string.paper_a6, 298, 420, new Rect( 11, 11, 287, 409), "144");
				option.addValue(p);
				option.setDefaultValue(p);
				try {
					option.setValue(p, false);
				} catch (Exception e) {
					PrintersManager.reportException(e);
				}
			} else {
				Paper p = new Paper(context, "", R.string.paper_a7, 210, 298, new Rect( 7, 7, 203, 290), "102");
				option.addValue(p);
				option.setDefaultValue(p);
				try {
					option.setValue(p, false);
				} catch (Exception e) {
					PrintersManager.reportException(e);
				}
			}
		} else if (model.contains("")) {
			option.addValue(new Paper(context, "", R.string.paper_rd4x9, 288, 648, new Rect( 5, 5, 283, 643), ""));
			option.addValue(new Paper(context, "", R.string.paper_rd4x6, 288, 432, new Rect( 5, 5, 283, 427), ""));
			option.addValue(new Paper(context, "", R.string.paper_rd4x4, 288, 288, new Rect( 5, 5, 283, 283), ""));
			option.addValue(new Paper(context, "", R.string.paper_rd4x3, 288, 216, new Rect( 5, 5, 283, 211), ""));
			option.addValue(new Paper(context, "", R.string.paper_rd4x2, 288, 141, new Rect( 5, 5, 283, 136), ""));
			option.addValue(new Paper(context, "", R.string.paper_rd4x1, 288, 72, new Rect( 5, 5, 283, 67), ""));
			option.addValue(new Paper(context, "paper_roll", R.string.paper_roll_custom, 288, 842, new Rect( 5, 5, 283, 837), ""));

			for (OptionValue value : option.getValuesList()) {
				if (value.getId().equals("")) {
					option.setDefaultValue(value);
					try {
						option.setValue(value, false);
					}
					catch (Exception e) {
						PrintersManager.reportException(e);
					}
				}
			}
		} else {
			option.addValue(new Paper(context, "", R.string.paper_l23x23, 65, 65, new Rect( 2, 4, 63, 61), ""));
			option.addValue(new Paper(context, "", R.string.paper_l29x90, 82, 255, new Rect( 2, 4, 80, 251), ""));
			option.addValue(new Paper(context, "", R.string.paper_l38x90, 107, 255, new Rect( 2, 4, 105, 251), ""));
			option.addValue(new Paper(context, "", R.string.paper_l39x48, 110, 135, new Rect( 2, 4, 108, 131), ""));
			option.addValue(new Paper(context, "", R.string.paper_l52x29, 147, 82, new Rect( 2, 4, 145, 78), ""));
			option.addValue(new Paper(context, "", R.string.paper_l62x29, 175, 82, new Rect( 2, 4, 173, 78), ""));
			option.addValue(new Paper(context, "", R.string.paper_l62x100, 175, 283, new Rect( 2, 4, 173, 279), ""));
			option.addValue(new Paper(context, "", R.string.paper_l62x178, 175, 505, new Rect( 2, 4, 173, 501), ""));
			option.addValue(new Paper(context, "", R.string.paper_l62x203, 175, 575, new Rect( 2, 4, 173, 571), ""));

			for (OptionValue value : option.getValuesList()) {
				if ( value.getId().equals("") ) {
					option.setDefaultValue(value);
					try {
						option.setValue(value, false);
					}
					catch (Exception e) {
						PrintersManager.reportException(e);
					}
				}
			}
		}

		// Sorting happens after the default is chosen. The default is held as an object reference,
		// not as a position in the list.
		option.sortValues();
		applyOption(option);

		String mode = "";

		if (model.contains("")) {
			if (model.endsWith("3")) {
				mode = "";
			} else {
				mode = "";
			}
		} else if (model.contains("")) {
			mode = "";
		} else if (model.contains("")) {
			mode = "";
		} else {
				mode = "";
		}

    	// The printout-mode option holds one "normal" value carrying the mode string picked above.
    	option = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
    	PrintoutMode printoutMode = new PrintoutMode(context, "normal", R.string.printoutmode_normal, mode);
		option.addValue(printoutMode);
		option.setDefaultValue(printoutMode);
		try {
			option.setValue(printoutMode, false);
		} catch (Exception e) {
			PrintersManager.reportException(e);
		}
    	applyOption(option);
    }
	  
	/**
	 * Converts the rendered pixel size back to points for the "paper_roll" entry only, with
	 * integer division. For example, a height of 2400 px at 300 dpi gives 2400*72/300 = 576
	 * points. The print area then starts 10 points in from the left with no top offset.
	 */
	@Override
	public void onPrepare(int height, int width, int resolution) {
		for (OptionValue value : getCurrentPrinterContext().getOption("paper").getValuesList()) {
			if (value.getId().equals( "paper_roll" )) {
				Paper paper = (Paper) value;
				if (printerName.contains("")) {
					if (printerName.endsWith("3")) {
						paper.height = height * 72 /resolution;
						paper.width = width * 72 / resolution;
						paper.printArea = new Rect( 10, 0, paper.width, paper.height);
					} else {
						paper.height = height * 72 /resolution;
						paper.width = width * 72 / resolution;
						paper.printArea = new Rect( 10, 0, paper.width, paper.height);
					}
				}
				if (printerName.contains("")) {
					paper.height = height * 72 /resolution;
					paper.width = width * 72 / resolution;
					paper.printArea = new Rect( 10, 0, paper.width, paper.height);
				}
			}
		}
	};

	/**
	 * Returns false only when the base check refuses the job. On every other path that completes,
	 * the outcome (OK, an error type, or CANCEL when the monitor was cancelled) goes to
	 * monitor.onFinish and the method returns true.
	 */
	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> pages, int copies, JobMonitor monitor) {
		if (!super.checkPrintAllowed(pages, copies, monitor)) {
			return false;
		}
		Result result = Result.OK;
		monitor.onStart();

		if (printerName != null) {

			// calculate proper resolution and band height to avoid OOM error
			int bandHeight1 = 0;
			int xres = 0;
			int yres = 0;
			Bitmap bitmap = null;
			Bitmap bitmapTmp = null;
			int[] bitmapPixels = null;
			int left_margin = 0;
			int top_margin = 0;
			int maxwidthsize = 0;
			int bandHeight = 1024;
			int sizebuf = 0;
			int printedPages = 0;

			boolean oomWarning = false;

			try {

				xres = getCurrentPrinterContext().getHorizontalResolution();
				yres = getCurrentPrinterContext().getVerticalResolution();

				// Halves both resolutions together until neither exceeds 600, which keeps their
				// ratio. For example, 1200 x 600 becomes 600 x 300.
				while (xres > 600 || yres > 600) {
					xres = xres / 2;
					yres = yres / 2;
				}

				// Tries band heights 1024, 512, ... down to 8. A successful allocation breaks out
				// before the halving at the bottom, so bandHeight keeps the value that worked.
				while (bandHeight > 4) {
					try {
						MemoryUtils.collectGarbage();

						// Margins are converted from points to device pixels as points*res/72. For
						// letter (612 wide, area 10..602) at 300 dpi, left = 41, right = 41 and
						// width = 2550-82 = 2468 px.
						left_margin = getCurrentPrinterContext().getImageArea().left * xres / 72;
						int right_margin = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) * xres / 72;
						top_margin = getCurrentPrinterContext().getImageArea().top * yres / 72;
						int bottom_margin = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) * yres / 72;
						maxwidthsize = getCurrentPrinterContext().getPaperWidth() * xres / 72 - left_margin - right_margin;
						sizebuf = (getCurrentPrinterContext().getPaperHeight() * yres / 72 - top_margin - bottom_margin);

						// Caps the ARGB band (4 bytes per pixel) below 16 MiB. For example,
						// 2468*4*1024 = 10,108,928 passes. The pixel buffer is sized for 128 rows
						// plus one no matter what the band height is, because printPage processes
						// at most 128 rows at a time.
						if (maxwidthsize * 4 * bandHeight < 0x1000000
								&& (bitmap = Bitmap.createBitmap( maxwidthsize, bandHeight, Bitmap.Config.ARGB_8888)) != null) {
							// one extra row carries the dithering error over to the next strip
							bitmapPixels = new int[maxwidthsize * (128 + 1)];
							byte[] sendBuffer = new byte[0x10000];
							if (sendBuffer != null) {
								// This 1024x256 bitmap is only a headroom probe. The finally block
								// recycles it even after the break, so only the band bitmap
								// survives the loop.
								bitmapTmp = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
								if (bitmapTmp != null) {
									break;
								}
							}
						}
					} catch (OutOfMemoryError e) {
						if (bitmap != null) {
							bitmap.recycle();
							bitmap = null;
						} else if (!oomWarning && bandHeight < 256) {
							MemoryUtils.warnLowMemory();
							oomWarning = true;
						}
					} finally {
						if (bitmapTmp != null) {
							bitmapTmp.recycle();
							bitmapTmp = null;
						}
					}
					bandHeight = bandHeight / 2;
				}

				MemoryUtils.collectGarbage();

				// No band fitted even at 8 rows, so nothing is sent. The job ends through the else
				// branch below with zero printed pages.
				if (bitmap == null) {
					result = Result.PRINTING_ERROR;
					result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				}
				bandHeight1 = bandHeight;

				if (result == Result.OK) {

					monitor.onSendingStart();

					// Credentials must be set before the output stream is opened.
					if (transport instanceof HttpTransport) {
						((HttpTransport) transport).setCredentials( login, password);
					}

					// This loop normally runs once and leaves through a break. Its only repeat is
					// the continue after an HTTP 426 reply, which reopens the stream and resends
					// the whole job. The isUpgraded check limits that retry to one.
					while (result == Result.OK) {

						// Each job starts with a run of zero bytes whose length (700, 350 or 200)
						// depends on the model string.
						OutputStream os = transport.getOutputStream(false);
						if(printerName.contains("")) {
							os.write(new byte[700]);
						} else if(!printerName.contains("")) {
							os.write(new byte[350]);
						} else {
							os.write(new byte[200]);
						}

						os.flush();
						// Copies form the outer loop, so pages are sent in order 1..n per copy.
						// printedPages counts every page sent: 2 copies of 3 pages give 6.
						// Cancellation is checked before each page and each copy.
						for (int j = 0; j < copies; j++) {
							if (!monitor.isCancelled()) {
								for (int i = 0; i < pages.size(); i++) {
									if (!monitor.isCancelled()) {
										monitor.onPageStart(i);

										PageRenderer pageRenderer = pages.elementAt(i);
										printPage(os, pageRenderer, i, bitmapPixels, monitor, bitmap, sizebuf,
												maxwidthsize, left_margin, top_margin, bandHeight1);

										printedPages++;
									} else {
										break;
									}
								}
							} else {
								break;
							}
						}
						os.flush();

						try {
							// Transport errors surface only after all data has been written,
							// either as a returned message or as an exception.
							String errorMessage = transport.getErrorMessage();
							if (errorMessage != null) {
								result = Result.PRINTING_ERROR;
								ResultType type = ResultType.ERROR_TRANSPORT;
								type.setMessage(errorMessage);
								result.setType(type);
							}
						} catch (Exception e) {
							String msg = e.getMessage();
							if (msg != null && msg.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport
									&& !((HttpTransport) transport).isUpgraded()) {
								((HttpTransport) transport).setUpgraded(true);
								try {
									transport.close();
								} catch (Exception e2) {
									result = Result.PRINTING_ERROR;
									ResultType type = ResultType.ERROR_INTERNAL;
									type.setMessage(e2.getMessage());
									result.setType(type);
								}
								continue;
							}
							// A 401 reply ends the job as unauthorized without retrying. Any other
							// exception closes the transport and is rethrown to the outer catch.
							if (msg != null && msg.indexOf("HTTP error 401") > 0) {
								result = Result.PRINTING_ERROR;
								ResultType type = ResultType.ERROR_UNAUTHORIZED;
								type.setMessage(e.getMessage());
								result.setType(type);
								try {
									transport.close();
								} catch (Exception e2) {
									result = Result.PRINTING_ERROR;
									ResultType internalType = ResultType.ERROR_INTERNAL;
									internalType.setMessage(e2.getMessage());
									result.setType(internalType);
								}
								break;
							}
							try {
								transport.close();
							} catch (Exception e2) {
								result = Result.PRINTING_ERROR;
								ResultType type = ResultType.ERROR_INTERNAL;
								type.setMessage(e2.getMessage());
								result.setType(type);
							}
							throw e;
						}

						try {
							// A failure while closing turns an otherwise successful job into an
							// internal error.
							transport.close();
						} catch (Exception e) {
							result = Result.PRINTING_ERROR;
							ResultType type = ResultType.ERROR_INTERNAL;
							type.setMessage(e.getMessage());
							result.setType(type);
						}
						break;
					}

					monitor.onFinish(monitor.isCancelled() ? Result.CANCEL : result, pages.size(), printedPages);

					return true;

				} else {
					monitor.onFinish(monitor.isCancelled() ? Result.CANCEL : result, pages.size(), 0);
					return true;
				}

			} catch (Exception e) {
				e.printStackTrace();
				result = Result.PRINTING_ERROR;
				String message = e.getMessage();
				ResultType type = ResultType.ERROR_INTERNAL;
				if (message != null) {
					if (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down")) {
						type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
					}
				}
				type.setMessage(e.getMessage());
				result.setType(type);
				PrintersManager.reportException(e);
			} finally {
				if (bitmap != null) {
					bitmap.recycle();
				}
			}

			monitor.onFinish(monitor.isCancelled() ? Result.CANCEL : result, pages.size(), printedPages);
			return true;

		} else {
			// A null printer name is reported as an unsupported printer, and no data is sent.
			result = Result.PRINTING_ERROR;
			ResultType type = ResultType.ERROR_PRINTER_UNSUPPORTED;
			type.setMessage(printerName);
			result.setType(type);
		}

		monitor.onFinish(monitor.isCancelled() ? Result.CANCEL : result, pages.size(), 0);
		return true;
	}

	/**
	 * Writes the page-form header used by one of the four printPage branches. The length in dots
	 * starts from the image-area height times the vertical resolution over 72.
	 */
	private void writePaperSetup(OutputStream os) throws IOException {
		Paper currentPaperSize = (Paper) getCurrentPrinterContext().getPaperOption().getCurrentValue();

		int length = getCurrentPrinterContext().getImageArea().height() * getCurrentPrinterContext().getVerticalResolution() / 72;

		String size = currentPaperSize.getId();

		// Known sizes override the computed length with fixed dot counts, one set at 300 dpi and
		// one for any other resolution. The letter, a4 and legal families share a value across
		// their plain, _roll and _proll ids.
		if (getCurrentPrinterContext().getVerticalResolution() == 300) {
			if (size.equals("letter") || size.equals("letter_roll") || size.equals("letter_proll")) {
				length = 3200;
			} else
				if (size.equals("") || size.equals("a4_roll") || size.equals("a4_proll")) {
					length = 3300;
				} else
					if (size.equals("legal") || size.equals("legal_roll") || size.equals("legal_proll")) {
						length = 4100;
					}
		} else {
			if (size.equals("letter") || size.equals("letter_roll") || size.equals("letter_proll")) {
				length = 2133;
			} else
				if (size.equals("") || size.equals("a4_roll") || size.equals("a4_proll")) {
					length = 2200;
				} else
					if (size.equals("legal") || size.equals("legal_roll") || size.equals("legal_proll")) {
						length = 2733;
					}
		}

		byte[] cmdBuffer = new byte[35];
		cmdBuffer[0] = 0x1b;
		cmdBuffer[1] = 0x69;
		cmdBuffer[2] = 0x61;
		cmdBuffer[3] = 0x00;
		// Esc/P Initialize
		cmdBuffer[4] = 0x1b;
		cmdBuffer[5] = 0x40;
		// Set Page Form
		cmdBuffer[6] = 0x1b;
		cmdBuffer[7] = 0x7e;
		cmdBuffer[8] = 0x70;
		cmdBuffer[9] = 0x00;
		cmdBuffer[10] = 0x00;
		// Paper Size
		cmdBuffer[11] = 0x1b;
		cmdBuffer[12] = 0x7e;
		cmdBuffer[13] = 0x64;
		cmdBuffer[14] = (byte) 0x80;
		cmdBuffer[15] = 0x00;
		// PageMode setup
		cmdBuffer[16] = 0x1b;
		cmdBuffer[17] = 0x7e;
		cmdBuffer[18] = 0x66;
		cmdBuffer[19] = 0x01;
		// Print paper width
		cmdBuffer[20] = 0x1b;
		cmdBuffer[21] = 0x7e;
		cmdBuffer[22] = 0x77;
		// The paper's parameter string is parsed as a number and sent low byte first. For example,
		// "308" is sent as 52 then 1.
		int width = Integer.parseInt(currentPaperSize.drv_params);
		cmdBuffer[23] = (byte) (width % 256);
		cmdBuffer[24] = (byte) (width / 256);
		// Print paper length
		cmdBuffer[25] = 0x1b;
		cmdBuffer[26] = 0x7e;
		cmdBuffer[27] = 0x68;
		// The length is sent the same way. For example, 3300 becomes 228 then 12.
		cmdBuffer[28] = (byte) (length % 256);
		cmdBuffer[29] = (byte) (length / 256);
		// Start printing configuration
		cmdBuffer[30] = 0x1b;
		cmdBuffer[31] = 0x7e;
		cmdBuffer[32] = 0x65;
		cmdBuffer[33] = 0x44;
		cmdBuffer[34] = 0x00;
		os.write(cmdBuffer);
	}

	/**
	 * Writes the setup for another printPage branch. Only the final two bytes depend on the
	 * current paper's id.
	 */
	private void writeInitCodes(OutputStream os) throws IOException {
		Paper currentPaperSize = (Paper) getCurrentPrinterContext().getPaperOption().getCurrentValue();
		os.write(new byte[] {});
		if ("".equals(currentPaperSize.getId())) {
			os.write(0x4b);
			os.write(0x80);
		}
	}

	/**
	 * The length in dots is taken from the image-area height at the vertical resolution and split
	 * into low and high bytes at 13 and 14.
	 */
	private void writeRasterSetup(OutputStream os, boolean isFirstPage) throws IOException {
		int length = getCurrentPrinterContext().getImageArea().height() * getCurrentPrinterContext().getVerticalResolution() / 72;

		byte[] cmdBuffer = new byte[33];
		cmdBuffer[0] = 0x1b;
		cmdBuffer[1] = 0x40;
		cmdBuffer[2] = 0x1b;
		cmdBuffer[3] = 0x69;
		cmdBuffer[4] = 0x61;
		cmdBuffer[5] = 0x01;

		cmdBuffer[6] = 0x1b;
		cmdBuffer[7] = 0x69;
		cmdBuffer[8] = 0x7a;
		cmdBuffer[9] = (byte) 0x80;
		cmdBuffer[10] = 0x0b; // 11: continuous length and high quality, 01: 72
								// dpi and low quality

		cmdBuffer[11] = (byte) (getCurrentPrinterContext().getPaperWidth() * 254 / 72 / 10);
		cmdBuffer[12] = (byte) (getCurrentPrinterContext().getPaperHeight() * 254 / 72 / 10);

		cmdBuffer[13] = (byte) (length % 256); // Lines

		cmdBuffer[14] = (byte) (length / 256);

		cmdBuffer[15] = 0x00;
		cmdBuffer[16] = 0x00;

		// printPage passes currentPage == 0, and the page index restarts for each copy. So the
		// first page of every copy gets 0 here.
		cmdBuffer[17] = (byte) (isFirstPage ? 0 : 1); // Start page - for single

		cmdBuffer[18] = 0x00; // ditto
		cmdBuffer[19] = 0x1b;
		cmdBuffer[20] = 0x69;
		cmdBuffer[21] = 0x4d;
		cmdBuffer[22] = 0x40; // Auto cut at the end of each page when value is
								// 0x40
		cmdBuffer[23] = 0x1b;

		cmdBuffer[24] = 0x69;
		cmdBuffer[25] = 0x41;
		cmdBuffer[26] = 0x01;
		cmdBuffer[27] = 0x1b;
		cmdBuffer[28] = 0x69;
		cmdBuffer[29] = 0x4b;
		cmdBuffer[30] = 0x08;
		// This buffer ends with an incomplete escape sequence that the next five-byte write
		// finishes. The two writes must therefore stay in this order with nothing between them.
		cmdBuffer[31] = 0x1b;
		cmdBuffer[32] = 0x69;

		os.write(cmdBuffer);

		cmdBuffer = new byte[5];

		cmdBuffer[0] = 0x64;
		cmdBuffer[1] = 0x00;

		cmdBuffer[2] = 0x00;
		cmdBuffer[3] = 0x4d;

		cmdBuffer[4] = 0x00;

		os.write(cmdBuffer);
	}

	/**
	 * Like writeRasterSetup, but byte 10 depends on whether the paper id contains "roll", and byte
	 * 12 is picked from the id.
	 */
	private void writeMediaSetup(OutputStream os, boolean isFirstPage) throws IOException {
		Paper currentPaperSize = (Paper) getCurrentPrinterContext().getPaperOption().getCurrentValue();

		int length = getCurrentPrinterContext().getImageArea().height() * getCurrentPrinterContext().getVerticalResolution() / 72;

		byte[] cmdBuffer = new byte[26];
		cmdBuffer[0] = 0x1b;
		cmdBuffer[1] = 0x40;

		cmdBuffer[2] = 0x1b;
		cmdBuffer[3] = 0x69;
		cmdBuffer[4] = 0x61;
		cmdBuffer[5] = 0x01;

		cmdBuffer[6] = 0x1b;
		cmdBuffer[7] = 0x69;
		cmdBuffer[8] = 0x7a;

		cmdBuffer[9] = (byte) 0x8e; // n (hex) if auto cut on, 8 (hex) if off

		if (currentPaperSize.getId().contains("roll")) // Roll
		{
			cmdBuffer[10] = 0x0a;
		} else // Cut
		{
			cmdBuffer[10] = 0x0b;
		}

		cmdBuffer[11] = 'f'; // 102 x

		// These checks are not exclusive, so a later match overwrites an earlier one. Any id
		// containing "roll" always ends with 0 here, because that check comes last.
		if (currentPaperSize.getId().endsWith(""))
		{
			cmdBuffer[12] = (byte) ')';
		}
		if (currentPaperSize.getId().endsWith(""))
		{
			cmdBuffer[12] = (byte) 0xe5;
		}
		if (currentPaperSize.getId().endsWith(""))
		{
			cmdBuffer[12] = (byte) 0x98;
		}
		if (currentPaperSize.getId().endsWith(""))
		{
			cmdBuffer[12] = (byte) 'f';
		}
		if (currentPaperSize.getId().endsWith(""))
		{
			cmdBuffer[12] = (byte) 'L';
		}
		if (currentPaperSize.getId().endsWith(""))
		{
			cmdBuffer[12] = (byte) '2';
		}
		if (currentPaperSize.getId().endsWith(""))
		{
			cmdBuffer[12] = (byte) 0x1a;
		}
		if (currentPaperSize.getId().contains("roll")) //Rolls
		{
			cmdBuffer[12] = (byte) '\0';
		}

		cmdBuffer[13] = (byte) (length % 256); // Length

		cmdBuffer[14] = (byte) (length / 256);

		cmdBuffer[15] = 0x00;
		cmdBuffer[16] = 0x00;

		cmdBuffer[17] = (byte) (isFirstPage ? 0 : 1); // Start page - for single

		cmdBuffer[18] = 0x00; // ditto
		cmdBuffer[19] = 0x1b;
		cmdBuffer[20] = 0x69;
		cmdBuffer[21] = 0x64;
		cmdBuffer[22] = 0x00;

		cmdBuffer[23] = 0x00; // add to lines, but do not sure what it is for
		cmdBuffer[24] = 0x4d; // compression
		cmdBuffer[25] = 0x0;
		os.write(cmdBuffer);
	}

	/**
	 * Writes one page: it picks the setup writer from printerName, renders the printable area in
	 * strips of up to bandHeight rows, and dithers each strip in chunks of at most 128 rows into
	 * 1-bit rows. pageHeightPixels and pageWidthPixels are the sizebuf and maxwidthsize values
	 * computed by checkPrintAllowed.
	 */
	private void printPage(OutputStream os, PageRenderer pageRenderer, int currentPage,
			int[] bitmapPixels, JobMonitor monitor, Bitmap bitmap, int pageHeightPixels,
			int pageWidthPixels, int left_margin, int top_margin, int bandHeight) throws Exception {
		
		Paper currentPaperSize = (Paper) getCurrentPrinterContext().getPaperOption().getCurrentValue();
		if (printerName.contains("")) {
			writePaperSetup(os);
		} else if (printerName.contains("")) {
			writeInitCodes(os);
		} else if (printerName.contains("")) {
			writeRasterSetup(os, currentPage == 0);
		} else {
			writeMediaSetup(os, currentPage == 0);
		}

		monitor.onPageProgress(currentPage, 0);

		int width = bitmap.getWidth();
		int h = 0;
		// the band bitmap is released before the first strip is rendered
		Bitmap bitmapTmp = bitmap;

		while (h < pageHeightPixels) {

			// For a 3100-row page with 1024-row bands, the strips are 1024, 1024, 1024 and 28
			// rows.
			int pageStripHeight = Math.min(pageHeightPixels - h, bandHeight);

			if (bitmapTmp != null) {
				bitmapTmp.recycle();
				bitmapTmp = null;
				MemoryUtils.collectGarbage();
			}

			try {
				bitmapTmp = pageRenderer.render(new Rect( left_margin, h + top_margin, pageWidthPixels + left_margin, pageStripHeight + top_margin + h));
			} catch (OutOfMemoryError e) {
				MemoryUtils.collectGarbage();
				bandHeight = bandHeight / 2;
				if (bandHeight < 4) {
					throw new Exception(context.getString(R.string.error_oom));
				}
				continue;
			}
			int f = 0;
			do {
				// A 1024-row strip gives eight chunks of 128 rows, and a 28-row strip gives one
				// chunk of 28. Rows are copied into buffer rows 0..z-1 with a stride equal to the
				// band width.
				int z = f + 128 > pageStripHeight ? (pageStripHeight - f) : 128;
				bitmapTmp.getPixels(bitmapPixels, 0, width, 0, f, width, z);
				if (!printerName.contains("")) {
					// For some models each row is reversed left to right before dithering, so the
					// bit order within a row follows the mirrored image.
					mirrorPixelRows(bitmapPixels, width, z);
				}
				byte[] rowb0 = {};
				byte[] rowb2 = {};
				byte[] rowb3 = {};
				// Holds one bit per pixel plus a spare byte, because the byte after the last one
				// is cleared at the end of each row. A width of 2468 gives 309 + 1 = 310 bytes.
				byte[] rowb = new byte[(width + 7) / 8 + 1];

				// row 128 holds the error carried over from the previous strip
				int carryRow = width * 128;
				int currentpixel = bitmapPixels[0];
				// Gray is 114*B + 587*G + 299*R from the ARGB int, with blue in the low byte, so
				// white is 255000. The carried error from row 128 is added to this first pixel.
				bitmapPixels[0] = (currentpixel & 0xff) * 114 + (currentpixel >> 8 & 0xff) * 587 + (currentpixel >> 16 & 0xff) * 299 + bitmapPixels[carryRow];

				int blank_lines = 0;
				for (int y = 0; y < z; y++) {
					rowb[0] = 0;
					int j0 = 0;
					int bufIndex = 0;
					int nextX;
					for (int x = 0; x < width; x = nextX) {
						int index = y * width + x;
						// gray level scaled by 1000, turned into the quantization error below
						int graypixel = bitmapPixels[index];
						// A pixel below half of white (128000) is inked. Its bit is set
						// most-significant first, so x = 0 maps to bit 7. A white pixel's error
						// becomes gray - 255000, which is negative.
						if (graypixel < 128000) {
							rowb[bufIndex] |= 1 << (7 - x % 8);
						} else {
							graypixel -= 255000;
						}
						nextX = x + 1;
						// Floyd-Steinberg error diffusion; neighbours are converted to gray when first reached
						if (nextX < width) {
							index++;
							int rightPixel = bitmapPixels[index];
							// Pixels in row 0 are still raw ARGB when first reached here, so they
							// are converted and given their carried error. Later rows were already
							// converted as below or below-right neighbours of the previous row.
							if (y == 0) {
								rightPixel = (rightPixel & 0xff) * 114 + (rightPixel >> 8 & 0xff) * 587 + (rightPixel >> 16 & 0xff) * 299
										+ bitmapPixels[carryRow + x + 1];
							}
							// The error is split 7/16 to the right, 3/16 below-left, 5/16 below
							// and 1/16 below-right. For an error of 100000, the right pixel gets
							// 43750.
							bitmapPixels[index] = rightPixel + (graypixel * 7 >> 4);
						}
						if (x - 1 >= 0) {
							bitmapPixels[(y + 1) * width + x - 1] += graypixel * 3 >> 4;
						}
						int nextY = y + 1;
						int belowIndex = nextY * width + x;
						int belowPixel = bitmapPixels[belowIndex];
						if (x == 0) {
							if (nextY < z) {
								belowPixel = (belowPixel & 0xff) * 114 + (belowPixel >> 8 & 0xff) * 587 + (belowPixel >> 16 & 0xff) * 299;
							} else {
								// On a chunk's last row, the row below starts from zero so it
								// holds only diffused error. With a full 128-row chunk this is the
								// carry row that the next chunk reads.
								belowPixel = 0;
							}
						}
						bitmapPixels[belowIndex] = belowPixel + (graypixel * 5 >> 4);
						if (nextX < width) {
							belowIndex++;
							int belowRightPixel = bitmapPixels[belowIndex];
							bitmapPixels[belowIndex] = (nextY < z
									? (belowRightPixel & 0xff) * 114 + (belowRightPixel >> 8 & 0xff) * 587 + (belowRightPixel >> 16 & 0xff) * 299 : 0)
									+ (graypixel >> 4);
						}
						// After every eighth pixel, or at the row end, the byte is complete. j0
						// records one past the last non-empty byte, so trailing white bytes are
						// not sent. For a width of 20 with ink only in the first byte, j0 is 1.
						if (nextX % 8 == 0 || nextX == width) {
							if (rowb[bufIndex] != 0) {
								j0 = bufIndex + 1;
							}
							bufIndex++;
							rowb[bufIndex] = 0;
						}
					}
					// Pending blank rows are flushed before an inked row. They are also flushed
					// when the count reaches 255, which keeps the count within one byte.
					if (j0 > 0 && (blank_lines > 0) || blank_lines == 255) {
						if (printerName.contains("")) {
							rowb3[3] = (byte) (blank_lines & 0xff);
							os.write(rowb3);
						} else {
							// In this format each blank row is sent as a single 'Z' byte.
							byte buf = 'Z';
							for (int i = 0; i < blank_lines; i++) {
								os.write(buf); // blank line
							}
						}
						blank_lines = 0;
					}
					if (j0 > 0) {
						if (printerName.contains("")) {
							os.write(rowb0);
							rowb2[3] = (byte) (j0 & 0xff);
							rowb2[4] = (byte) ((j0 >> 8) & 0xff);
							os.write(rowb2); // header
							os.write(rowb, 0, j0);
							rowb3[3] = 1;
							os.write(rowb3);
						} else if (printerName.contains("")) {
							int limit = Integer.parseInt(currentPaperSize.drv_params);
							// The row is sent as two halves, each preceded by its length minus
							// one. For a parameter of 102, this writes 0x47, 104, 0, then 50 and
							// 51 bytes, then 50 and 51 bytes.
							int t1 = limit / 2;
							os.write(0x47);
							os.write((limit + 2) & 0xff);
							os.write((limit + 2) >> 8);

							os.write(t1 - 1);
							os.write(rowb, 0, t1);
							os.write(limit - t1 - 1);
							os.write(rowb, t1, limit - t1);
						} else if (printerName.contains("")) {
							os.write(0x67);
							os.write(0);
							os.write(90);
							// limit it to 90
							if (j0 > 90)
								j0 = 90;
							// Every row in this format has exactly 90 data bytes, whether longer
							// rows are cut or shorter ones are zero-padded.
							os.write(rowb, 0, j0);
							// fill remaining 90 - j0 with zeros
							while (j0 < 90) {
								os.write((byte) 0);
								j0++;
							}
						} else {
							// White space on both sides
							// left 3 pixels and right 3 pixels
							os.write(0x67);
							os.write(0);
							os.write(104);
							// Empty white space
							os.write(0);
							os.write(0);
							os.write(0);
							// limit it to 98
							if (j0 > 98)
								j0 = 98;
							os.write(rowb, 0, j0);
							// fill remaining 98 - j0 with zeros
							while ((j0+3) < 104) {
								os.write((byte) 0);
								j0++;
							}
						}
					} else {
						// Rows with no ink are only counted here and written later as blank-line
						// commands.
						blank_lines ++;
					}					
				}

				// Blank rows left at the end of a chunk are flushed here, so a count never spans
				// two chunks.
				if (blank_lines > 0) {
					if (printerName.contains("")) {
						rowb3[3] = (byte) (blank_lines & 0xff);
						os.write(rowb3);
					} else {

						byte buf = 'Z';
						for (int i = 0; i < blank_lines; i++) {
							os.write(buf); // blank line
						}
					}
				}

				f += z;
				// Progress is the percentage of page rows done. For example, h = 1024 and f = 128
				// on a 3100-row page give 1152*100/3100 = 37.
				monitor.onPageProgress(currentPage, (h + f) * 100 / pageHeightPixels);
			} while (f < pageStripHeight);

			h += pageStripHeight;

		}

		// clear the carried error row before the next page
		int currentPixel = 0;
		for (int  i = 0; i < width; i++) {
			// The band width equals the buffer row width because both come from maxwidthsize.
			bitmapPixels[width * 128 + i] = currentPixel;
		}
		// Each page ends with a terminator that depends on the model string. For the other models
		// this is the single byte 0x1a.
		if (printerName.contains("")) {
			os.write(new byte[] {});
		} else {
			os.write(0x1a);
		}
		// Frees the last rendered strip, so no page bitmap outlives the call.
		if (bitmapTmp != null) {
			bitmapTmp.recycle();
			MemoryUtils.collectGarbage();
		}
	}

	/**
	 * Reverses each of the first z rows of the buffer in place by swapping from both ends toward
	 * the middle. For width 5, pixels 0 and 4 and pixels 1 and 3 swap, and pixel 2 stays.
	 */
	private void mirrorPixelRows(int[] bitmapPixels, int width, int z){

		for(int i=0; i<z; i++){
			int begin = i*width;
			int end = (i+1)*width-1;
			while (begin < end){
				int tmp = bitmapPixels[begin];
				bitmapPixels[begin] = bitmapPixels[end];
				bitmapPixels[end] = tmp;
				begin++; end--;
			}
		}
	}
}

/*
 * Builds the paper, print-mode and duplex options for a family of inkjet printers, and turns a
 * job's rendered pages into the printer's raster stream. The constructor fills the option lists
 * that checkPrintAllowed later reads back from the current printer context. checkPrintAllowed
 * first finds the largest band bitmap that fits in memory. Then, for each copy, it writes XML job
 * framing, a text control block and binary setup commands, renders each page in bands, dithers
 * pixels against an ordered threshold matrix into one- or two-bit colour planes, and sends every
 * eight rows run-length encoded. Transport errors after sending decide whether the job is resent
 * over a secure connection, reported, or rethrown into the generic error handling.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;

import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.R;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.cups.RasterFile;
import com.torrofen.printservice.util.MemoryUtils;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class DriverCanonInject extends Driver {

	/**
	 * Set once in the constructor from the model name; it selects the paper margins, the length of
	 * the mode header, several paper header bytes and one extra setup write.
	 */
	private boolean isGSeries;
	/**
	 * Static and shared by all instances; formats the current time into the date line written
	 * inside each copy's BJLSTART/BJLEND block.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("", Locale.US);

	public DriverCanonInject(String modelName, String printerName, Transport transport, Context context) {
		super(modelName, printerName, transport, context);
		// Must be set before the paper list is built, because it picks between the two margin sets
		// below.
		isGSeries = modelName.contains("");

		// Paper
		PrinterOption option = new PrinterOption(context, "paper", R.string.parameter_paper, true);
		// Sizes and image areas are in 1/72-inch units, since checkPrintAllowed scales them by
		// dpi/72; letter keeps 15 units on every side, giving an image area of 15..597 by 15..777.
		Paper paper = new Paper(context, "letter", R.string.paper_letter, 612, 792, new Rect(15, 15, 612 - 15, 792 - 15), "");
		option.addValue(paper);
		Paper paperA4 = new Paper(context, "", R.string.paper_a4, 595, 842, new Rect(15, 15, 595 - 15, 842 - 15), "");
		option.addValue(paperA4);
		// The flagged branch uses smaller bottom margins and full-sheet photo sizes (image area
		// equal to the sheet). The other branch keeps a 48-unit bottom margin on every added size,
		// e.g. 4x6 printable rows 9..384.
		if (isGSeries) {
			option.addValue(new Paper(context, "legal", R.string.paper_legal, 612, 1008, new Rect(18, 9, 612 - 18, 1008 - 15), ""));
			option.addValue(new Paper(context, "", "", 420, 595, new Rect(10, 9, 420 - 10, 595 - 14), ""));
			option.addValue(new Paper(context, "", "", 516, 729, new Rect(10, 9, 516 - 10, 729 - 15), ""));
			option.addValue(new Paper(context, "Photo4x6", "Photo 4x6", 288, 432, new Rect(0, 0, 288, 432), ""));
			option.addValue(new Paper(context, "Photo5x7", "Photo 5x7", 360, 504, new Rect(0, 0, 360, 504), ""));
		} else {
			option.addValue(new Paper(context, "legal", R.string.paper_legal, 612, 1008, new Rect(18, 9, 612 - 18, 1008 - 48), ""));
			option.addValue(new Paper(context, "", "", 420, 595, new Rect(10, 9, 420 - 10, 595 - 48), ""));
			option.addValue(new Paper(context, "", "", 516, 729, new Rect(10, 9, 516 - 10, 729 - 48), ""));
			option.addValue(new Paper(context, "Photo4x6", "Photo 4x6", 288, 432, new Rect(10, 9, 288 - 10, 432 - 48), ""));
			option.addValue(new Paper(context, "Photo5x7", "Photo 5x7", 360, 504, new Rect(10, 9, 360 - 10, 504 - 48), ""));
		}
		// Values are sorted first. The default is then whichever of the A4 and letter objects
		// choosePaper returns, and that object also becomes the current value.
		option.sortValues();
		paper = choosePaper(paperA4, paper);
		option.setDefaultValue(paper);
		// A failure to select the value is only reported; construction continues and the option is
		// still applied.
		try {
			option.setValue(paper, false);
		} catch (Exception e) {
			PrintersManager.reportException(e);
		}
		applyOption(option);

		// Printout mode
		option = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
		// The ids carry the substrings draft, gray and photo that checkPrintAllowed tests with
		// contains(), so draft.gray turns on both the draft and the grayscale paths.
		option.addValue(new PrintoutMode(context, "draft", R.string.printoutmode_draft, "", ""));
		option.addValue(new PrintoutMode(context, "draft.gray", R.string.draft_grayscale, "", ""));
		option.addValue(new PrintoutMode(context, "normal", R.string.printoutmode_normal, "", ""));
		option.addValue(new PrintoutMode(context, "normal.gray", R.string.printoutmode_normal_grayscale, "", ""));
		option.addValue(new PrintoutMode(context, "photo", R.string.printoutmode_photo, "", ""));
		// Finds normal by id and makes it both default and current; if no id matched, the option
		// would be applied with no default set.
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

		// Duplex mode
		option = new PrinterOption(context, "duplexmode", R.string.parameter_duplexmode, false);
		// None is the only duplex value offered; it becomes default and current the same way as
		// the mode above.
		option.addValue(new DuplexMode(context, "None", R.string.off));
		for (OptionValue value : option.getValuesList()) {
			if (value.getId().equals("None")) {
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

	/**
	 * Returns false only when the superclass refuses the job. Otherwise the outcome (success, an
	 * error, or cancel) is passed to jobMonitor.finish and true is returned.
	 */
	@Override
	@SuppressWarnings({"null", "Duplicates"})
	public boolean checkPrintAllowed(Vector<PageRenderer> pageRenderers, int copies, JobMonitor jobMonitor) {
		if (!super.checkPrintAllowed(pageRenderers, copies, jobMonitor)) {
			return false;
		}
		Result result = Result.OK;
		// The monitor is started before the pid check, so finish is called on it on both the
		// supported and the unsupported path.
		jobMonitor.start();
		Bitmap bitmap = null;
		// Without a pid the job fails as an unsupported printer, with the printer name as the
		// message.
		if (pid != null) {
			try {
				int dpiX = getCurrentPrinterContext().getHorizontalResolution();
				int dpiY = getCurrentPrinterContext().getVerticalResolution();
				// Halves both resolutions together, keeping their ratio, until neither exceeds
				// 600: 1200x1200 becomes 600x600, and 2400x1200 becomes 1200x600 and then 600x300.
				while (dpiX > 600 || dpiY > 600) {
					dpiX /= 2;
					dpiY /= 2;
				}
				Paper paper = (Paper) getCurrentPrinterContext().getOption("paper").getValue();
				PrintoutMode printoutMode = (PrintoutMode) getCurrentPrinterContext().getOption("printoutmode").getValue();
				// The flags come from substrings of the selected mode id, so more than one can be
				// true at once.
				boolean isDraft = printoutMode.getId().contains("draft");
				boolean isPhoto = printoutMode.getId().contains("photo");
				boolean isGrayscale = printoutMode.getId().contains("gray");
				int leftMargin = 0;
				int rightMargin = 0;
				int topMargin = 0;
				int bottomMargin = 0;
				int pageWidthPx = 0;
				int pageHeightPx = 0;
				// The band search starts at 1024 rows and halves after each failed try; sizes 1024
				// down to 8 are tried, and reaching 4 ends the search.
				int bandHeight = 1024;
				int[] pixels = null;
				boolean memoryCleaned = false;
				// A try succeeds only when three allocations all work: the band bitmap, the pixel
				// buffer, and a further 1024x256 test bitmap. This leaves heap free for rendering
				// after the search.
				do {
					if (bandHeight <= 4) {
						break;
					}
					MemoryUtils.checkMemory();
					try {
						// Margins convert 1/72-inch units to pixels: a 15-unit left margin at 600
						// dpi is 15*600/72 = 125 px, and letter's 612-unit width gives 5100 - 125
						// - 125 = 4850 px.
						leftMargin = getCurrentPrinterContext().getImageArea().left * dpiX / 72;
						rightMargin = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) * dpiX / 72;
						bottomMargin = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) * dpiY / 72;
						topMargin = getCurrentPrinterContext().getImageArea().top * dpiY / 72;
						pageWidthPx = getCurrentPrinterContext().getPaperWidth() * dpiX / 72 - leftMargin - rightMargin;
						pageHeightPx = getCurrentPrinterContext().getPaperHeight() * dpiY / 72 - bottomMargin - topMargin;
						// Caps a band at 16 MiB of ARGB pixels. At a width of 4850 px, 1024 rows
						// needs 19,865,600 bytes and is skipped without allocating; 512 rows needs
						// 9,932,800 and is tried.
						if (pageWidthPx * 4 * bandHeight < 16777216) {
							bitmap = Bitmap.createBitmap(pageWidthPx, bandHeight, Bitmap.Config.ARGB_8888);
							if (bitmap != null) {
								// Sized for 128 rows plus one, matching the 128-line chunks read
								// back from the band below.
								pixels = new int[pageWidthPx * 129];
								byte[] bytes = new byte[65536];	// 65536 = 4 * 128 * 128
								if (bytes != null) {
									// make sure some memory is still left after the band allocation
									Bitmap bitmap1 = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
									if (bitmap1 != null) {
										bitmap1.recycle();
										break;
									}
								}
							}
						}
					} catch (OutOfMemoryError e) {
						// On failure the band bitmap is released before the size halves. If the
						// band bitmap itself failed, freeMemory is tried once, and only after the
						// band has dropped below 256 rows.
						if (bitmap != null) {
							bitmap.recycle();
							bitmap = null;
						} else if (!memoryCleaned && bandHeight < 256) {
							MemoryUtils.freeMemory();
							memoryCleaned = true;
						}
						pixels = null;
					}
					bandHeight /= 2;
				} while (true);
				MemoryUtils.checkMemory();
				// A null bitmap here means no band size down to 8 rows fit, which is reported as a
				// page too large for memory.
				if (bitmap == null) {
					result = Result.PRINTING_ERROR;
					result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				}
				if (result == Result.OK) {
					jobMonitor.startSending();
					// HTTP transports receive the inherited login and password before the first
					// stream is opened.
					if (transport instanceof HttpTransport) {
						((HttpTransport) transport).setCredentials(login, password);
					}
					// Runs once per attempt. It loops again only through the continue that
					// switches an HTTP transport to secure mode; every other path breaks out or
					// throws.
					while (result == Result.OK) {
						// The stream is fetched again on each attempt, because the finally block
						// below closes the transport after every pass.
						OutputStream outputStream = transport.getOutputStream(false);
						// Creating order matrix
						int[][] orderMatrix;
						// Tiles four copies of the 3x3 template into 6x6. Top-left and
						// bottom-right use the template order; the other two read it with swapped,
						// mirrored indices and a reversed value (8 - t). The offsets +0, +1, +18
						// and +19 interleave all four into one ordering, and each entry is 254 -
						// 255*(2k+1)/37.
						if (isDraft) {
							orderMatrix = new int[6][6];
							for (int y = 0; y < 3; y++) {
								for (int x = 0; x < 3; x++) {
									orderMatrix[y + 0][x + 0] = 254 - 255 * (2 * RasterFile.cluster_template_3x[y][x] + 1) / (6 * 6 + 1);
								}
							}
							for (int y = 0; y < 3; y++) {
								for (int x = 0; x < 3; x++) {
									orderMatrix[y + 3][x + 3] = 254 - 255 * (2 * RasterFile.cluster_template_3x[y][x] + 1 + 1) / (6 * 6 + 1);
								}
							}
							for (int y = 0; y < 3; y++) {
								for (int x = 0; x < 3; x++) {
									orderMatrix[y + 3][x + 0] = 254 - 255 * (2 * (8 - RasterFile.cluster_template_3x[2 - x][2 - y]) + 1 + 18) / (6 * 6 + 1);
								}
							}
							for (int y = 0; y < 3; y++) {
								for (int x = 0; x < 3; x++) {
									orderMatrix[y + 0][x + 3] = 254 - 255 * (2 * (8 - RasterFile.cluster_template_3x[2 - x][2 - y]) + 1 + 19) / (6 * 6 + 1);
								}
							}
						} else {
							// The same construction at 8x8 from the 4x4 template, used by every
							// non-draft mode. With N=8, a template value of 0 in the top-left
							// gives 254 - 255/65 = 251.
							orderMatrix = new int[8][8];
							for (int y = 0; y < 4; y++) {
								for (int x = 0; x < 4; x++) {
									orderMatrix[y + 0][x + 0] = 254 - 255 * (2 * RasterFile.cluster_template_4x[y][x] + 1) / (8 * 8 + 1);
								}
							}
							for (int y = 0; y < 4; y++) {
								for (int x = 0; x < 4; x++) {
									orderMatrix[y + 4][x + 4] = 254 - 255 * (2 * RasterFile.cluster_template_4x[y][x] + 1 + 1) / (8 * 8 + 1);
								}
							}
							for (int y = 0; y < 4; y++) {
								for (int x = 0; x < 4; x++) {
									orderMatrix[y + 4][x + 0] = 254 - 255 * (2 * (15 - RasterFile.cluster_template_4x[3 - x][3 - y]) + 1 + 32) / (8 * 8 + 1);
								}
							}
							for (int y = 0; y < 4; y++) {
								for (int x = 0; x < 4; x++) {
									orderMatrix[y + 0][x + 4] = 254 - 255 * (2 * (15 - RasterFile.cluster_template_4x[3 - x][3 - y]) + 1 + 33) / (8 * 8 + 1);
								}
							}
						}
						// The size is 6 for draft and 8 otherwise; every row and column lookup
						// into the matrix below is taken modulo this size.
						int ditherMatrixSize = orderMatrix.length;
						// A non-decreasing 256-entry curve indexed by threshold value, so
						// thresholds must stay within 0..255; e.g. 1 becomes 3 and 255 stays 255.
						int[] greyScaleCorrection = new int[] {0, 3, 6, 9, 11, 13, 15, 17, 19, 20,
							22, 24, 25, 27, 28, 30, 31, 33, 34, 36,
							37, 39, 40, 41, 43, 44, 46, 47, 48, 49,
							51, 52, 53, 55, 56, 57, 58, 59, 61, 62,
							63, 64, 65, 67, 68, 69, 70, 71, 72, 74,
							75, 76, 77, 78, 79, 80, 81, 82, 83, 85,
							86, 87, 88, 89, 90, 91, 92, 93, 94, 95,
							96, 97, 98, 99, 100, 101, 102, 103, 104, 105,
							106, 107, 108, 109, 110, 111, 112, 113, 114, 115,
							116, 117, 118, 119, 120, 121, 122, 123, 124, 125,
							126, 127, 128, 129, 130, 131, 132, 132, 133, 134,
							135, 136, 137, 138, 139, 140, 141, 142, 143, 143,
							144, 145, 146, 147, 148, 149, 150, 151, 152, 152,
							153, 154, 155, 156, 157, 158, 159, 160, 160, 161,
							162, 163, 164, 165, 166, 166, 167, 168, 169, 170,
							171, 172, 172, 173, 174, 175, 176, 177, 178, 178,
							179, 180, 181, 182, 183, 183, 184, 185, 186, 187,
							188, 188, 189, 190, 191, 192, 193, 193, 194, 195,
							196, 197, 198, 198, 199, 200, 201, 202, 202, 203,
							204, 205, 206, 206, 207, 208, 209, 210, 210, 211,
							212, 213, 214, 214, 215, 216, 217, 218, 218, 219,
							220, 221, 222, 222, 223, 224, 225, 225, 226, 227,
							228, 229, 229, 230, 231, 232, 232, 233, 234, 235,
							236, 236, 237, 238, 239, 239, 240, 241, 242, 242,
							243, 244, 245, 245, 246, 247, 248, 248, 249, 250,
							251, 251, 252, 253, 254, 255};
						// Applied after the matrix is built and before any grayscale scaling,
						// because the table is indexed by the raw 0..255 threshold.
						for (int y = 0; y < ditherMatrixSize; y++) {
							for (int x = 0; x < ditherMatrixSize; x++) {
								orderMatrix[y][x] = greyScaleCorrection[orderMatrix[y][x]];
							}
						}
						// The grayscale test compares against luma weighted 299/587/114, whose
						// weights sum to 1000, so the thresholds are scaled by the same 1000.
						if (isGrayscale) {
							for (int y = 0; y < ditherMatrixSize; y++) {
								for (int x = 0; x < ditherMatrixSize; x++) {
									orderMatrix[y][x] = orderMatrix[y][x] * 1000;
								}
							}
						}
						// Each copy is sent as a complete job: start and mode-shift XML, a text
						// control block, setup commands, every page, then the end-job XML.
						// Cancellation is checked before each copy and each page.
						for (int copy = 0; copy < copies; copy++) {
							if (jobMonitor.isCancelled()) {
								break;
							}
							// The XML is encoded with the platform default charset by getBytes(),
							// and all three messages use the same fixed job id.
							String bjnp = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
								"<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">" +
								"<ivec:contents>" +
								"<ivec:operation>StartJob</ivec:operation>" +
								"<ivec:param_set servicetype=\"print\">" +
								"<ivec:jobID>00000001</ivec:jobID>" +
								"<ivec:bidi>0</ivec:bidi>" +
								"</ivec:param_set>" +
								"</ivec:contents>" +
								"</cmd>";
							outputStream.write(bjnp.getBytes());
							outputStream.flush();
							bjnp = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
								"" +
								"<ivec:contents>" +
								"<ivec:operation>VendorCmd</ivec:operation>" +
								"<ivec:param_set servicetype=\"print\">" +
								"<vcn:ijoperation>ModeShift</vcn:ijoperation>" +
								"<vcn:ijmode>1</vcn:ijmode>" +
								"<ivec:jobID>00000001</ivec:jobID>" +
								"</ivec:param_set>" +
								"</ivec:contents>" +
								"</cmd>";
							outputStream.write(bjnp.getBytes());
							outputStream.flush();
							outputStream.write(new byte[] {});
							// The text control block is written line by line, and its date line
							// comes from the shared formatter.
							outputStream.write("BJLSTART\n".getBytes());
							outputStream.write("ControlMode=Common\n".getBytes());
							String dateCommand = dateFormat.format(new Date()) + "\n";
							outputStream.write(dateCommand.getBytes());
							outputStream.write("BJLEND\n".getBytes());
							outputStream.write(new byte[] {});
							outputStream.flush();
							if (!isGSeries) {
								outputStream.write(new byte[] {});
							}
							outputStream.write(new byte[] {});
							outputStream.write(new byte[] {});
							// Resolution
							outputStream.write(new byte[] {0x1b, 0x28, 0x64, 0x04, 0x00, (byte) (dpiX >> 8), (byte) (dpiX & 0xff), (byte) (dpiY >> 8), (byte) (dpiY & 0xff)});
							outputStream.write(new byte[] {});
							// The mode header is 24 or 42 bytes, chosen by the model flag. Only
							// its first 15 bytes are set per mode; the rest stay zero. Draft is
							// tested first, so draft.gray sends the draft bytes.
							byte[] paperTypeCommand = new byte[isGSeries ? 24 : 42];
							if (isDraft) {
								paperTypeCommand[0] = (byte) 0x80;
								paperTypeCommand[1] = (byte) 0x00;
								paperTypeCommand[2] = (byte) 0x01;
								paperTypeCommand[3] = (byte) 0x01;
								paperTypeCommand[4] = (byte) 0x00;
								paperTypeCommand[5] = (byte) 0x02;
								paperTypeCommand[6] = (byte) 0x01;
								paperTypeCommand[7] = (byte) 0x00;
								paperTypeCommand[8] = (byte) 0x02;
								paperTypeCommand[9] = (byte) 0x01;
								paperTypeCommand[10] = (byte) 0x00;
								paperTypeCommand[11] = (byte) 0x02;
								paperTypeCommand[12] = (byte) 0x01;
								paperTypeCommand[13] = (byte) 0x00;
								paperTypeCommand[14] = (byte) 0x02;
							} else if (isPhoto) {
								if (isGSeries) {
									paperTypeCommand[0] = (byte) 0x80;
									paperTypeCommand[1] = (byte) 0x80;
									paperTypeCommand[2] = (byte) 0x01;
									paperTypeCommand[3] = (byte) 0x00;
									paperTypeCommand[4] = (byte) 0x00;
									paperTypeCommand[5] = (byte) 0x00;
									paperTypeCommand[6] = (byte) 0x02;
									paperTypeCommand[7] = (byte) 0x00;
									paperTypeCommand[8] = (byte) 0x04;
									paperTypeCommand[9] = (byte) 0x02;
									paperTypeCommand[10] = (byte) 0x00;
									paperTypeCommand[11] = (byte) 0x04;
									paperTypeCommand[12] = (byte) 0x02;
									paperTypeCommand[13] = (byte) 0x00;
									paperTypeCommand[14] = (byte) 0x04;
								} else {
									paperTypeCommand[0] = (byte) 0x80;
									paperTypeCommand[1] = (byte) 0x80;
									paperTypeCommand[2] = (byte) 0x01;
									paperTypeCommand[3] = (byte) 0x02;
									paperTypeCommand[4] = (byte) 0x00;
									paperTypeCommand[5] = (byte) 0x04;
									paperTypeCommand[6] = (byte) 0x02;
									paperTypeCommand[7] = (byte) 0x00;
									paperTypeCommand[8] = (byte) 0x04;
									paperTypeCommand[9] = (byte) 0x02;
									paperTypeCommand[10] = (byte) 0x00;
									paperTypeCommand[11] = (byte) 0x04;
									paperTypeCommand[12] = (byte) 0x00;
									paperTypeCommand[13] = (byte) 0x00;
									paperTypeCommand[14] = (byte) 0x00;
								}
							} else {
								paperTypeCommand[0] = (byte) 0x80;
								paperTypeCommand[1] = (byte) 0x80;
								paperTypeCommand[2] = (byte) 0x01;
								if (!isGSeries) {
									paperTypeCommand[3] = (byte) 0x02;
									paperTypeCommand[4] = (byte) 0x00;
									paperTypeCommand[5] = (byte) 0x03;
									paperTypeCommand[6] = (byte) 0x02;
									paperTypeCommand[7] = (byte) 0x00;
									paperTypeCommand[8] = (byte) 0x03;
									paperTypeCommand[9] = (byte) 0x01;
									paperTypeCommand[10] = (byte) 0x00;
									paperTypeCommand[11] = (byte) 0x02;
									paperTypeCommand[12] = (byte) 0x01;
									paperTypeCommand[13] = (byte) 0x00;
									paperTypeCommand[14] = (byte) 0x02;
								} else {
									paperTypeCommand[3] = (byte) 0x01;
									paperTypeCommand[4] = (byte) 0x00;
									paperTypeCommand[5] = (byte) 0x02;
									paperTypeCommand[6] = (byte) 0x02;
									paperTypeCommand[7] = (byte) 0x00;
									paperTypeCommand[8] = (byte) 0x03;
									paperTypeCommand[9] = (byte) 0x02;
									paperTypeCommand[10] = (byte) 0x00;
									paperTypeCommand[11] = (byte) 0x03;
									paperTypeCommand[12] = (byte) 0x01;
									paperTypeCommand[13] = (byte) 0x00;
									paperTypeCommand[14] = (byte) 0x02;
								}
							}
							outputStream.write(paperTypeCommand);
							outputStream.write(new byte[] {});
							// A fresh 46-byte buffer is filled by the paper-id blocks below. They
							// are independent ifs, so when an id matches more than one block, the
							// last match wins where their bytes overlap. Bytes 24-25 also set the
							// raster line width used later.
							paperTypeCommand = new byte[46];
							int cmdSize = 0;
							if ("letter".equals(paper.getId())) {
								paperTypeCommand[0] = 0x02;
								if (isGSeries) {
									paperTypeCommand[1] = (byte) 0x82;
								} else {
									paperTypeCommand[1] = 0x66;
								}
								paperTypeCommand[4] = 0x01;
								paperTypeCommand[5] = (byte) (256 - 32);
								paperTypeCommand[7] = 0x07;
								paperTypeCommand[12] = 0x02;
								paperTypeCommand[13] = 0x58;
								paperTypeCommand[16] = 0x00;
								paperTypeCommand[17] = (byte) (256 - 105);
								paperTypeCommand[20] = 0x00;
								paperTypeCommand[21] = 0x46;
								paperTypeCommand[24] = 0x12;
								paperTypeCommand[25] = (byte) (256 - 64);
								if (isGSeries) {
									paperTypeCommand[28] = 0x19;
									paperTypeCommand[29] = 0x0c;
								} else {
									paperTypeCommand[28] = 0x17;
									paperTypeCommand[29] = (byte) (256 - 9);
								}
								paperTypeCommand[40] = 0x13;
								paperTypeCommand[41] = (byte) (256 - 20);
								paperTypeCommand[44] = 0x19;
								paperTypeCommand[45] = (byte) (256 - 56);
								cmdSize = 13;
							}
							if ("legal".equals(paper.getId())) {
								paperTypeCommand[0] = 0x03;
								paperTypeCommand[1] = 0x1a;
								paperTypeCommand[4] = 0x01;
								paperTypeCommand[5] = (byte) (256 - 32);
								paperTypeCommand[7] = 0x07;
								paperTypeCommand[12] = 0x02;
								paperTypeCommand[13] = 0x58;
								paperTypeCommand[16] = 0x00;
								paperTypeCommand[17] = (byte) (256 - 105);
								paperTypeCommand[20] = 0x00;
								paperTypeCommand[21] = 0x46;
								paperTypeCommand[24] = 0x12;
								paperTypeCommand[25] = (byte) (256 - 64);
								if (isGSeries) {
									paperTypeCommand[28] = 0x20;
									paperTypeCommand[29] = 0x14;
								} else {
									paperTypeCommand[28] = 0x1e;
									paperTypeCommand[29] = (byte) (256 - 1);
								}
								paperTypeCommand[40] = 0x13;
								paperTypeCommand[41] = (byte) (256 - 20);
								paperTypeCommand[44] = 0x20;
								paperTypeCommand[45] = (byte) (256 - 48);
								cmdSize = 15;
							}
							if ("".equals(paper.getId())) {
								paperTypeCommand[0] = 0x01;
								paperTypeCommand[1] = (byte) 0xc2;
								paperTypeCommand[4] = 0x01;
								paperTypeCommand[5] = 0x4e;
								paperTypeCommand[7] = 0x00;
								paperTypeCommand[12] = 0x02;
								paperTypeCommand[13] = 0x58;
								paperTypeCommand[16] = 0x00;
								paperTypeCommand[17] = 0x50;
								paperTypeCommand[20] = 0x00;
								paperTypeCommand[21] = 0x46;
								paperTypeCommand[24] = 0x0d;
								paperTypeCommand[25] = 0x08;
								if (isGSeries) {
									paperTypeCommand[28] = 0x12;
									paperTypeCommand[29] = (byte) (256 - 92);
								} else {
									paperTypeCommand[28] = 0x11;
									paperTypeCommand[29] = (byte) (256 - 112);
								}
								paperTypeCommand[40] = 0x0d;
								paperTypeCommand[41] = (byte) (256 - 87);
								paperTypeCommand[44] = 0x13;
								paperTypeCommand[45] = 0x61;
								cmdSize = 1;
							}
							if ("".equals(paper.getId())) {
								paperTypeCommand[0] = 0x02;
								paperTypeCommand[1] = (byte) (256 - 112);
								paperTypeCommand[4] = 0x01;
								paperTypeCommand[5] = (byte) (256 - 32);
								paperTypeCommand[7] = 0x00;
								paperTypeCommand[12] = 0x02;
								paperTypeCommand[13] = 0x58;
								paperTypeCommand[16] = 0x00;
								paperTypeCommand[17] = 0x50;
								paperTypeCommand[20] = 0x00;
								paperTypeCommand[21] = 0x46;
								paperTypeCommand[24] = 0x12;
								paperTypeCommand[25] = (byte) (256 - 64);
								if (isGSeries) {
									paperTypeCommand[28] = 0x1a;
									paperTypeCommand[29] = (byte) (256 - 85);
								} else {
									paperTypeCommand[28] = 0x19;
									paperTypeCommand[29] = (byte) (256 - 105);
								}
								paperTypeCommand[40] = 0x13;
								paperTypeCommand[41] = 0x61;
								paperTypeCommand[44] = 0x1b;
								paperTypeCommand[45] = 0x68;
								cmdSize = 3;
							}
							if ("".equals(paper.getId())) {
								paperTypeCommand[0] = 0x02;
								paperTypeCommand[1] = 0x31;
								paperTypeCommand[4] = 0x01;
								paperTypeCommand[5] = (byte) (256 - 98);
								paperTypeCommand[7] = 0x00;
								paperTypeCommand[12] = 0x02;
								paperTypeCommand[13] = 0x58;
								paperTypeCommand[16] = 0x00;
								paperTypeCommand[17] = 0x50;
								paperTypeCommand[20] = 0x00;
								paperTypeCommand[21] = 0x46;
								paperTypeCommand[24] = 0x10;
								paperTypeCommand[25] = 0x2b;
								if (isGSeries) {
									paperTypeCommand[28] = 0x16;
									paperTypeCommand[29] = (byte) (256 - 6);
								} else {
									paperTypeCommand[28] = 0x15;
									paperTypeCommand[29] = (byte) (256 - 26);
								}
								paperTypeCommand[40] = 0x10;
								paperTypeCommand[41] = (byte) (256 - 52);
								paperTypeCommand[44] = 0x17;
								paperTypeCommand[45] = (byte) (256 - 73);
								cmdSize = 8;
							}
							// Under the model flag, only bytes 12-13, 24-29 and 40-45 are set
							// here; everything else stays zero from the new buffer.
							if ("Photo4x6".equals(paper.getId())) {
								cmdSize = 52;
								paperTypeCommand[12] = 0x02;
								paperTypeCommand[13] = 0x58;
								if (isGSeries) {
									paperTypeCommand[24] = 0x09;
									paperTypeCommand[25] = 0x60;
									paperTypeCommand[28] = 0x0e;
									paperTypeCommand[29] = 0x10;
								} else {
									paperTypeCommand[0] = (byte) 0x01;
									paperTypeCommand[1] = 0x3a;
									paperTypeCommand[4] = 0x00;
									paperTypeCommand[5] = (byte) 0xe0;
									paperTypeCommand[7] = 0x00;
									paperTypeCommand[16] = 0x00;
									paperTypeCommand[17] = 0x50;
									paperTypeCommand[20] = 0x00;
									paperTypeCommand[21] = 0x46;
									paperTypeCommand[24] = 0x08;
									paperTypeCommand[25] = (byte) 0xc0;
									paperTypeCommand[28] = 0x0c;
									paperTypeCommand[29] = 0x3f;
								}
								paperTypeCommand[40] = 0x09;
								paperTypeCommand[41] = 0x60;
								paperTypeCommand[44] = 0x0e;
								paperTypeCommand[45] = 0x10;
							}
							if ("Photo5x7".equals(paper.getId())) {
								paperTypeCommand[12] = 0x02;
								paperTypeCommand[13] = 0x58;
								if (isGSeries) {
									paperTypeCommand[24] = 0x0b;
									paperTypeCommand[25] = (byte) 0xb8;
									paperTypeCommand[28] = 0x10;
									paperTypeCommand[29] = 0x68;
								} else {
									paperTypeCommand[0] = (byte) 0x01;
									paperTypeCommand[1] = 0x76;
									paperTypeCommand[4] = 0x01;
									paperTypeCommand[5] = 0x1c;
									paperTypeCommand[7] = 0x00;
									paperTypeCommand[16] = 0x00;
									paperTypeCommand[17] = 0x50;
									paperTypeCommand[20] = 0x00;
									paperTypeCommand[21] = 0x46;
									paperTypeCommand[24] = 0x0b;
									paperTypeCommand[25] = 0x18;
									paperTypeCommand[28] = 0x0e;
									paperTypeCommand[29] = (byte) 0x97;
								}
								paperTypeCommand[40] = 0x0b;
								paperTypeCommand[41] = (byte) 0xb8;
								paperTypeCommand[44] = 0x10;
								paperTypeCommand[45] = 0x68;
								cmdSize = 55;
							}
							outputStream.write(paperTypeCommand);
							outputStream.write(new byte[] {});
							outputStream.write(new byte[] {});
							outputStream.write(new byte[] {});
							outputStream.flush();
							// Line width in bytes: bytes 24-25 are read as a high-byte-first dot
							// count, rounded up to whole bytes. Letter gives 0x12C0 = 4800 dots,
							// so 600 bytes, halved to 300 in draft. An id that matches no block
							// leaves it 0, and every row then encodes as empty.
							int bytesInLine = ((paperTypeCommand[24] & 0xff) * 256 + (paperTypeCommand[25] & 0xff) + 7) / 8;
							if (isDraft) {
								bytesInLine = bytesInLine / 2;
							}
							for (int page = 0; page < pageRenderers.size(); page++) {
								if (jobMonitor.isCancelled()) {
									break;
								}
								PageRenderer renderer = pageRenderers.elementAt(page);
								jobMonitor.setPageProgress(page, 0);
								outputStream.write(new byte[] {});
								outputStream.write(new byte[] {});
								outputStream.write(new byte[] {});
								outputStream.write(new byte[] {});
								if (isGrayscale) {
									outputStream.write(new byte[] {});
								} else if (isPhoto) {
									outputStream.write(new byte[] {});
								} else {
									outputStream.write(new byte[] {});
								}
								outputStream.flush();
								// The plane buffers hold eight rows at up to two bits per dot:
								// dotsInLine*2 = bytesInLine*16 bytes. enc receives one plane's
								// eight encoded lines at a time.
								int dotsInLine = bytesInLine * 8;
								int planeSize = dotsInLine * 2;
								byte[] planeCyan = new byte[planeSize];
								byte[] planeMagenta = new byte[planeSize];
								byte[] planeYellow = new byte[planeSize];
								byte[] planeBlack = new byte[planeSize];
								byte[] enc = new byte[dotsInLine * 4];
								Picture picture = renderer.getPicture();
								// Pages wider than tall are rotated by 270 degrees, and the band
								// offset then moves along x instead of y.
								boolean horizontal = picture.getWidth() > picture.getHeight();
								int rowsInGroup = 0;
								int y = 0;
								// Renders the page in bands of at most bandHeight rows into the
								// one shared bitmap; y is the first page row of the current band.
								while (y < pageHeightPx) {
									Canvas canvas = new PictureCanvas(bitmap);
									if (horizontal) {
										canvas.rotate(270, 0f, 0f);
										canvas.translate(-pageHeightPx, 0f);
									}
									if (horizontal) {
										canvas.translate(y, 0f);
									} else {
										canvas.translate(0f, -y);
									}
									// The last band may be shorter: a 6600-row page in 512-row
									// bands ends with 6600 - 12*512 = 456 rows.
									int printableArea = pageHeightPx - y;
									if (printableArea > bandHeight) {
										printableArea = bandHeight;
									}
									// Clears the band to white first, because white pixels are
									// skipped by the dither and content from the previous band
									// must not carry over.
									canvas.drawColor(Color.WHITE);
									Rect srcRect;
									if (!horizontal) {
										canvas.clipRect(new Rect(0, y, pageWidthPx, (y + printableArea)));
										// The picture is drawn into a rectangle widened by the
										// margins on every side, so the margin strips fall outside
										// the bitmap and only the image area lands on the band.
										srcRect = new Rect(-leftMargin, -topMargin, pageWidthPx + rightMargin, pageHeightPx + bottomMargin);
									} else {
										canvas.clipRect(new Rect(pageHeightPx - y, 0, (pageHeightPx - (y + printableArea)), pageWidthPx));
										srcRect = new Rect(-bottomMargin, -leftMargin, pageHeightPx + topMargin, pageWidthPx + rightMargin);
									}
									canvas.drawPicture(picture, srcRect);
									int bandY = 0;
									// Reads the band back in chunks of up to 128 rows, which is
									// the capacity of the pixel buffer.
									while (true) {
										int linesInBand = 128;
										if (bandY + 128 > printableArea) {
											linesInBand = printableArea - bandY;
										}
										bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, bandY, bitmap.getWidth(), linesInBand);
										int rowOffset = 0;
										for (int bmpY = 0; bmpY < linesInBand; bmpY++) {
											// The dither row is chosen by absolute page row, so
											// the pattern continues without a seam across band and
											// chunk boundaries.
											int[] ditherMatrixLine = orderMatrix[(y + bandY + bmpY) % ditherMatrixSize];
											// Grayscale is tested before draft, so draft.gray
											// renders through this one-plane path. A dot is set
											// when darkness (255000 - luma) exceeds the scaled
											// threshold; mid-gray 0x808080 has luma 128000 and
											// darkness 127000. Pure black is set and pure white
											// skipped without computing the formula.
											if (isGrayscale) {
												int pos = rowsInGroup * bytesInLine;
												int blackVector = 0;
												int shift = 128;
												// Dots are packed high bit first, eight per byte,
												// starting at rowsInGroup*bytesInLine; dots past
												// dotsInLine are not encoded, and a byte is stored
												// each time eight dots are packed.
												for (int i = 0; i < pageWidthPx && i < dotsInLine; i++) {
													int color2 = pixels[rowOffset + i];
													if (color2 == Color.BLACK) {
														blackVector |= shift;
													} else if (color2 != Color.WHITE && 255000 - (((color2 >> 16) & 0xff) * 299 + ((color2 >> 8) & 0xff) * 587 + (color2 & 0xff) * 114) > ditherMatrixLine[i % ditherMatrixSize]) {
														blackVector |= shift;
													}
													shift >>= 1;
													if (shift == 0) {
														planeBlack[pos] = (byte) blackVector;
														pos++;
														blackVector = 0;
														shift = 128;
													}
												}
											} else if (isDraft) {
												// The inverted red, green and blue act as cyan,
												// magenta and yellow amounts. All three above the
												// threshold give black; red and green but not blue
												// give cyan plus magenta; red without green gives
												// cyan, plus yellow if blue is above. Otherwise
												// green and blue set magenta and yellow
												// independently.
												int pos = rowsInGroup * bytesInLine;
												int blackVector = 0;
												int shift = 128;
												int cyanVector = 0;
												int magentaVector = 0;
												int yellowVector = 0;
												for (int i = 0; i < pageWidthPx && i < dotsInLine; i++) {
													int color2 = pixels[rowOffset + i];
													if (color2 == Color.BLACK) {
														blackVector |= shift;
													} else if (color2 != Color.WHITE) {
														int r = 255 - ((color2 >> 16) & 0xff);
														int g = 255 - ((color2 >> 8) & 0xff);
														int b = 255 - (color2 & 0xff);
														if (r > ditherMatrixLine[i % ditherMatrixSize]) {
															if (g > ditherMatrixLine[i % ditherMatrixSize]) {
																if (b > ditherMatrixLine[i % ditherMatrixSize]) {
																	blackVector |= shift;
																} else {
																	cyanVector |= shift;
																	magentaVector |= shift;
																}
															} else {
																cyanVector |= shift;
																if (b > ditherMatrixLine[i % ditherMatrixSize]) {
																	yellowVector |= shift;
																}
															}
														} else {
															if (g > ditherMatrixLine[i % ditherMatrixSize]) {
																magentaVector |= shift;
															}
															if (b > ditherMatrixLine[i % ditherMatrixSize]) {
																yellowVector |= shift;
															}
														}
													}
													shift >>= 1;
													if (shift == 0) {
														planeCyan[pos] = (byte) cyanVector;
														planeMagenta[pos] = (byte) magentaVector;
														planeYellow[pos] = (byte) yellowVector;
														planeBlack[pos] = (byte) blackVector;
														pos++;
														blackVector = cyanVector = magentaVector = yellowVector = 0;
														shift = 128;
													}
												}
											} else if (isPhoto) {
												// Two bits per dot: shift runs 192, 48, 12, 3, so a
												// set dot fills both bits of its pair and a byte
												// holds four dots in rows of 2*bytesInLine bytes.
												// Black sets all three colour planes, since this
												// mode has no black plane.
												int pos = rowsInGroup * bytesInLine * 2;
												int cyanVector = 0;
												int shift = 192;
												int magentaVector = 0;
												int yellowVector = 0;
												for (int i = 0; i < pageWidthPx && i < dotsInLine; i++) {
													int color2 = pixels[rowOffset + i];
													if (color2 == Color.BLACK) {
														cyanVector |= shift;
														magentaVector |= shift;
														yellowVector |= shift;
													} else if (color2 != Color.WHITE) {
														int r = 255 - ((color2 >> 16) & 0xff);
														int g = 255 - ((color2 >> 8) & 0xff);
														int b = 255 - (color2 & 0xff);
														if (r > ditherMatrixLine[i % ditherMatrixSize]) {
															cyanVector |= shift;
														}
														if (g > ditherMatrixLine[i % ditherMatrixSize]) {
															magentaVector |= shift;
														}
														if (b > ditherMatrixLine[i % ditherMatrixSize]) {
															yellowVector |= shift;
														}
													}
													shift >>= 2;
													if (shift == 0) {
														shift = 192;
														planeCyan[pos] = (byte) cyanVector;
														planeMagenta[pos] = (byte) magentaVector;
														planeYellow[pos] = (byte) yellowVector;
														pos++;
														cyanVector = magentaVector = yellowVector = 0;
													}
												}
											} else {
												// black and yellow use one bit per dot, cyan and magenta two bits per dot
												int pos = rowsInGroup * bytesInLine;
												int pos2 = pos * 2;
												int blackVector = 0;
												int shift = 128;
												int cyanVector = 0;
												// shift1 steps 128, 32, 8, 2, so a cyan or magenta
												// dot sets only the upper bit of its pair. Those
												// planes advance pos2 every four dots, while black
												// and yellow advance pos every eight.
												int shift1 = 128;
												int magentaVector = 0;
												int yellowVector = 0;
												for (int i = 0; i < pageWidthPx && i < dotsInLine; i++) {
													int color2 = pixels[rowOffset + i];
													if (color2 == Color.BLACK) {
														blackVector |= shift;
													} else if (color2 != Color.WHITE) {
														int r = 255 - ((color2 >> 16) & 0xff);
														int g = 255 - ((color2 >> 8) & 0xff);
														int b = 255 - (color2 & 0xff);
														if (r > ditherMatrixLine[i % ditherMatrixSize]) {
															if (g > ditherMatrixLine[i % ditherMatrixSize]) {
																if (b > ditherMatrixLine[i % ditherMatrixSize]) {
																	blackVector |= shift;
																} else {
																	cyanVector |= shift1;
																	magentaVector |= shift1;
																}
															} else {
																cyanVector |= shift1;
																if (b > ditherMatrixLine[i % ditherMatrixSize]) {
																	yellowVector |= shift;
																}
															}
														} else {
															if (g > ditherMatrixLine[i % ditherMatrixSize]) {
																magentaVector |= shift1;
															}
															if (b > ditherMatrixLine[i % ditherMatrixSize]) {
																yellowVector |= shift;
															}
														}
													}
													shift >>= 1;
													shift1 >>= 2;
													if (shift == 0) {
														shift = 128;
														planeYellow[pos] = (byte) yellowVector;
														planeBlack[pos] = (byte) blackVector;
														pos++;
														blackVector = 0;
														yellowVector = 0;
													}
													if (shift1 == 0) {
														planeCyan[pos2] = (byte) cyanVector;
														planeMagenta[pos2] = (byte) magentaVector;
														pos2++;
														cyanVector = 0;
														shift1 = 128;
														magentaVector = 0;
													}
												}
											}
											// Every eighth row, the buffered planes are encoded
											// and sent. Plane order and per-line byte counts
											// depend on the mode, and two-bit planes are twice as
											// wide.
											rowsInGroup++;
											if (rowsInGroup == 8) {
												int[] lineSizes;
												byte[][] planes;
												if (isGrayscale) {
													lineSizes = new int[] {bytesInLine};
													planes = new byte[][] {planeBlack};
												} else if (isDraft) {
													lineSizes = new int[] {bytesInLine, bytesInLine, bytesInLine, bytesInLine};
													planes = new byte[][] {planeCyan, planeMagenta, planeYellow, planeBlack};
												} else if (isPhoto) {
													lineSizes = new int[] {bytesInLine * 2, bytesInLine * 2, bytesInLine * 2};
													planes = new byte[][] {planeCyan, planeMagenta, planeYellow};
												} else {
													lineSizes = new int[] {bytesInLine * 2, bytesInLine * 2, bytesInLine, bytesInLine};
													planes = new byte[][] {planeCyan, planeMagenta, planeYellow, planeBlack};
												}
												// Run-length encode the 8 lines of every plane
												for (int plane = 0; plane < lineSizes.length; plane++) {
													// For each line, leading zero bytes become repeat
													// pairs (257 - n, 0x00) in runs of at most 128,
													// trailing zeros are dropped, the rest goes out as
													// literal blocks (count - 1, then the bytes), and
													// 0x80 ends the line. For example, 300 leading zeros
													// give 0x81 0x00, 0x81 0x00, 0xD5 0x00.
													int bp = 0;
													for (int line = 0; line < 8; line++) {
														int lineStart = lineSizes[plane] * line;
														int bundleStart;
														for (bundleStart = 0; bundleStart < lineSizes[plane] && planes[plane][lineStart + bundleStart] == 0; bundleStart++) {
														}
														// An all-zero line skips both steps and is sent as
														// the lone 0x80.
														if (bundleStart < lineSizes[plane]) {
															if (bundleStart > 1) {
																int repeats;
																for (int zeroCount = bundleStart; zeroCount > 0; zeroCount -= repeats) {
																	if (zeroCount > 128) {
																		repeats = 128;
																	} else {
																		repeats = zeroCount;
																	}
																	enc[bp++] = (byte) (257 - repeats);
																	enc[bp++] = 0x00;
																}
															} else {
																// A single leading zero is not sent as a repeat
																// pair; it is included at the start of the literal
																// data instead.
																bundleStart = 0;
															}
															int lineEnd;
															// The backward scan stops at the last nonzero byte,
															// which lies at or after bundleStart because a
															// nonzero byte was found there.
															for (lineEnd = lineSizes[plane] - 1; lineEnd > 0 && planes[plane][lineStart + lineEnd] == 0; lineEnd--) {
															}
															int count;
															for (int remaining = lineEnd - bundleStart + 1; remaining > 0; remaining -= count) {
																if (remaining > 128) {
																	count = 128;
																} else {
																	count = remaining;
																}
																enc[bp++] = (byte) (count - 1);
																System.arraycopy(planes[plane], lineStart + bundleStart, enc, bp, count);
																bp += count;
																bundleStart += count;
															}
														}
														enc[bp++] = (byte) 0x80;
													}
													outputStream.write(new byte[] {});
													outputStream.write(enc, 0, bp);
												}
												outputStream.flush();
												rowsInGroup = 0;
											}
											rowOffset += pageWidthPx;
										}
										bandY += linesInBand;
										// Progress is the share of page rows done; e.g. 1024 of
										// 4096 rows gives 25.
										jobMonitor.setPageProgress(page, (y + bandY) * 100 / pageHeightPx);
										if (bandY >= printableArea) {
											y += printableArea;
											break;
										}
									}
								}
								// A form feed ends each page.
								outputStream.write(0x0c);
								outputStream.flush();
							}
							outputStream.write(new byte[] {});
							outputStream.write(new byte[] {});
							outputStream.flush();
							bjnp = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
								"<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">" +
								"<ivec:contents>" +
								"<ivec:operation>EndJob</ivec:operation>" +
								"<ivec:param_set servicetype=\"print\">" +
								"<ivec:jobID>00000001</ivec:jobID>" +
								"</ivec:param_set>" +
								"</ivec:contents>" +
								"</cmd>";
							outputStream.write(bjnp.getBytes());
							outputStream.flush();
						}
						// Only getError is guarded by this try. A non-null error string makes the
						// job a transport error, and exceptions it throws are sorted below.
						try {
							String error = transport.getError();
							if (error != null) {
								result = Result.PRINTING_ERROR;
								ResultType type = ResultType.ERROR_TRANSPORT;
								type.setMessage(error);
								result.setType(type);
							}
						} catch (Exception e) {
							String message = e.getMessage();
							// The text must appear after the start of the message. On a non-secure
							// HTTP transport, the transport switches to secure and the whole job
							// is resent. The finally block still closes the transport first, and
							// the loop repeats because result is still OK.
							if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport && !((HttpTransport) transport).isSecure()) {
								((HttpTransport) transport).setSecure(true);
								continue;
							}
							if (message != null && message.indexOf("HTTP error 401") > 0) {
								result = Result.PRINTING_ERROR;
								ResultType type = ResultType.ERROR_UNAUTHORIZED;
								type.setMessage(e.getMessage());
								result.setType(type);
								break;
							}
							// Any other exception goes to the outer catch, where it becomes an
							// internal or a network error.
							throw e;
						} finally {
							try {
								// Closing runs after every attempt, including the retry path; a
								// failure to close overrides the result with an internal error.
								transport.close();
							} catch (Exception e1) {
								result = Result.PRINTING_ERROR;
								ResultType type = ResultType.ERROR_INTERNAL;
								type.setMessage(e1.getMessage());
								result.setType(type);
							}
						}
						// Leaves the attempt loop after a normal pass.
						break;
					}
				}
			} catch (Exception e) {
				// Connection failures recognised by their message text are reported as printer off
				// network, and everything else as internal; both carry the exception message.
				e.printStackTrace();
				result = Result.PRINTING_ERROR;
				ResultType type = ResultType.ERROR_INTERNAL;
				if (e.getMessage() != null && (e.getMessage().contains("failed to connect") || e.getMessage().contains("Connection timed out") || e.getMessage().contains("Host is down"))) {
					result = Result.PRINTING_ERROR;
					type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				type.setMessage(e.getMessage());
				result.setType(type);
				PrintersManager.reportException(e);
			} finally {
				// The band bitmap is released whatever the outcome.
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		} else {
			result = Result.PRINTING_ERROR;
			ResultType type = ResultType.ERROR_PRINTER_UNSUPPORTED;
			type.setMessage(printerName);
			result.setType(type);
			jobMonitor.finish(jobMonitor.isCancelled() ? Result.CANCEL : result, pageRenderers.size(), 0);
			return true;
		}
		// A cancelled job finishes as CANCEL, overriding any error, and the full page count is
		// passed on.
		jobMonitor.finish(jobMonitor.isCancelled() ? Result.CANCEL : result, pageRenderers.size(), 0);
		return true;
	}

}

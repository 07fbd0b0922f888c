/*
 * Drives a native ESC/P-R raster filter for one printer. The constructor builds the paper,
 * print-mode, tray and duplex options, either from a fixed pair of papers and modes for names
 * containing "epson l" or from a bundled `.dat` database line selected by the number at the end of
 * the printer name. checkPrintAllowed launches the filter executable named by `drv_name` and
 * renders each page in memory-sized horizontal bands. It writes RGB or gray rows to the process's
 * stdin while a ProcessOutputPump thread copies the process's stdout to the transport. After each
 * row the printing thread waits for the pump to drain output, so input and output advance
 * together.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torrofen.printhandutils.DirectoryUtils;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.printerparameters.Tray;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.util.MemoryUtils;
import com.torrofen.printservice.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Vector;

/**
 * Printer driver whose job output comes from an external filter process rather than from Java
 * code; it is usable for printing only when the constructor has set `drv_name`.
 */
public class DriverEscpr extends Driver {
	
	/**
	 * Output copier for the current filter process; replaced, after interrupting the old one, each
	 * time a process is started.
	 */
	private ProcessOutputPump pump;
	/**
	 * Pipe-separated driver descriptor: database header line plus "|" plus the driver id; null
	 * when no database entry was parsed, which checkPrintAllowed reports as an unsupported
	 * printer.
	 */
	private String drv_name; 
	
	/**
	 * Thread that reads the filter's stdout in 4 KB chunks and forwards it to the transport
	 * through an 8 KB staging buffer; write failures are kept in `error` for the printing thread,
	 * read failures are only logged.
	 */
	private class ProcessOutputPump extends Thread {
		
		InputStream input;
		OutputStream output;
		Exception error;
		boolean reading;
		long readStartTime;
		
		/**
		 * Staging buffer; `bufferLength` counts its filled bytes and is reset to 0 after every
		 * successful flush.
		 */
		final byte[] buffer = new byte[8192];
		int bufferLength = 0;
		
		
		/**
		 * Must be called once per instance, since it starts the thread; both streams must be set
		 * before run() reads them.
		 */
		public void startPumping(InputStream input, OutputStream output) throws Exception {
			this.input = input;
			this.output = output;
			start();
		}
		
		/**
		 * Flushes before a chunk would overflow the buffer, e.g. 6000 buffered bytes plus a
		 * 4096-byte chunk exceeds 8192, so the 6000 go out first; a failed flush ends the thread
		 * with `error` set.
		 */
		@Override
		public void run() {
			byte[] tmpBuf = new byte[4096];
			try {
				int r;
				while ((r = readChunk(tmpBuf)) != -1) {
					if (bufferLength + r > buffer.length) {
						if (!flushBuffer())
							return;
					}
					System.arraycopy(tmpBuf, 0, buffer, bufferLength, r);
					bufferLength += r;
				}
				flushBuffer();
			} catch (Exception e) {
				e.printStackTrace();
				PrintersManager.logError(e);
			}			
		}
		
		/**
		 * True when the pump has been blocked inside input.read for more than 10 ms, which the
		 * printing thread takes to mean that all currently available filter output has been
		 * consumed; a finished thread never counts as stalled.
		 */
		boolean isStalled() {
			if (!isAlive())
				return false;
			synchronized (this) {
				if (reading && System.currentTimeMillis() - readStartTime > 10)
					return true;
				return false;
			}
		}
		
		/**
		 * Brackets the blocking read with the `reading` flag and its start time under the instance
		 * lock, so isStalled sees a consistent pair.
		 */
		int readChunk(byte[] buffer) throws Exception {
			int r;
			synchronized (this) {
				reading = true;
				readStartTime = System.currentTimeMillis();
			}
			r = input.read(buffer);
			synchronized (this) {
				reading = false;
			}
			return r;
		}
		
		/**
		 * Returns false and stores the exception instead of throwing, so run() can stop quietly
		 * and the printing thread can rethrow it later.
		 */
		boolean flushBuffer() {
			try {
				// For bjnp addresses the buffer is cut just before each of two fixed six-byte
				// sequences, and each piece before a cut is written and flushed on its own; other
				// transports get the whole buffer in one write.
				if (transport.getAddress().startsWith("bjnp://")) {
					int flushStart = 0;
					for (int i = 0; i < bufferLength; i++) {
						// The `(i + 5) < bufferLength` check keeps the six-byte comparison inside
						// the filled part; a sequence split across two flushes is not detected.
						if (buffer[i] == 0x1b && (i + 5) < bufferLength && buffer[i + 1] == 0x5b && buffer[i + 2] == 0x4b && buffer[i + 3] == 0x02 && buffer[i + 4] == 0x00 && buffer[i + 5] == 0x00) {
							if (flushStart < i) {
								output.write(buffer, flushStart, i - flushStart);
								output.flush();
								flushStart = i;
							}
						} else if (buffer[i] == 0x3c && (i + 5) < bufferLength && buffer[i + 1] == 0x3f && buffer[i + 2] == 0x78 && buffer[i + 3] == 0x6d && buffer[i + 4] == 0x6c && buffer[i + 5] == 0x20) { 
							if (flushStart < i) {
								output.write(buffer, flushStart, i - flushStart);
								output.flush();
								flushStart = i;
							}
						}
					}
					// Sends the tail from the last cut point; it is not flushed here.
					if (flushStart < bufferLength) {
						output.write(buffer, flushStart, bufferLength - flushStart);
					}
				} else {
					output.write(buffer, 0, bufferLength);
				}
				bufferLength = 0;
			} catch (Exception e) {
				error = e;
				return false;
			}
			return true;
		}
		
		Exception getError() {
			return error;
		}
		
	}

	/**
	 * Fills the four options from one of two sources, then applies only the options that received
	 * at least one value.
	 */
	public DriverEscpr(String name, String model, Transport transport, Context context) {
		super(name, model, transport, context);
		
		Paper paper;
		PrinterOption optionPaper = new PrinterOption(context, "paper", R.string.parameter_paper, true);
		PrinterOption optionPrintoutmode = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
		PrinterOption optionTray = new PrinterOption(context, "tray", R.string.parameter_tray, false);
		PrinterOption optionDuplexmode = new PrinterOption(context, "duplexmode", R.string.parameter_duplexmode, false);
		// Only a lowercase "epson l" match takes this branch; it offers letter (612x792 points)
		// and A4 (595x842) with the whole sheet as printable area, plus colour and grayscale modes
		// at 360x360.
		if (name.contains("epson l")) {
			Rect pm = new Rect(0, 0, 612, 792);
			paper = new Paper(context, "letter", R.string.paper_letter, 612, 792, pm, "");
			optionPaper.addValue(paper);
			Paper defaultPaper = paper;
			pm = new Rect(0, 0, 595, 842);
			paper = new Paper(context, "a4", R.string.paper_a4, 595, 842, pm, "");
			optionPaper.addValue(paper);
			optionPaper.sortValues();
			// Hands A4 and letter to the inherited choosePaper and uses its result as the default.
			defaultPaper = choosePaper(paper, defaultPaper);
			optionPaper.setDefaultValue(defaultPaper);
			try {
				optionPaper.setValue(defaultPaper, false);
			} catch (Exception ex) {
				PrintersManager.logError(ex);
			}

			
			// The ".MONO" suffix of a mode name is what checkPrintAllowed turns into the MONO
			// colour argument.
			optionPrintoutmode.addValue(new PrintoutMode(context, "PLAIN_NORMAL", R.string.standard, "360x360", ""));
			optionPrintoutmode.addValue(new PrintoutMode(context, "PLAIN_NORMAL.MONO", R.string.standard_grayscale, "360x360", ""));
			for (OptionValue value : optionPrintoutmode.getValuesList()) {
				if (value.getName().equals("PLAIN_NORMAL")) {
					optionPrintoutmode.setDefaultValue(value);
					try {
						optionPrintoutmode.setValue(value, false);
					} catch (Exception ex) {
						PrintersManager.logError(ex);
					}
				}
			}
			
		} else {
			// get driver data from the bundled database
			model.indexOf(" series");
			// The printer name is expected as "<database>|...|<line>": the text before the first
			// "|" names the asset, the number after the last "|" selects the driver line; a
			// missing "|" or a non-numeric tail throws here, outside the try.
			int pos = Integer.parseInt(name.substring(name.lastIndexOf("|") + 1));
			try {
				InputStream is = context.getAssets().open("printservice/" + name.substring(0, name.indexOf("|")) + ".dat"); // open database
				InputStreamReader ir = new InputStreamReader(is);
				BufferedReader reader = new BufferedReader(ir, 8192);
				// compute location
				String drv_file_base = reader.readLine(); // read drv file base name
				reader.readLine(); // skip the second header line
				// pos is the driver line's number in the file, the two header lines counted (the
				// first driver line is 3, as DriverHost.DriverTable numbers its entries), so pos - 2
				// more lines are read and the loop leaves the target line in driverLine.
				int skip = pos - 1 - 1;
				String driverLine = null;
				while (skip > 0 && (driverLine = reader.readLine()) != null && driverLine.length() > 0) skip--;
				
				// read driver info 
				// skip lines until an empty line
				String line;
				while ((line = reader.readLine()) != null && line.length() > 0);
				// build paper list
				Vector<String> paper_list = new Vector<String>();
				// After the driver lines and one empty line come four blocks, each ended by an
				// empty line or the end of the file: papers, trays, print modes, duplex modes;
				// items are later referenced by their zero-based index within a block.
				while ((line = reader.readLine()) != null && line.length() > 0)
					paper_list.add(line);
				// build tray list
				Vector<String> tray_list = new Vector<String>();	
				while ((line = reader.readLine()) != null && line.length() > 0)
					tray_list.add(line);
				// build printout modes list
				Vector<String> pm_list = new Vector<String>();
				while ((line = reader.readLine()) != null && line.length() > 0)
					pm_list.add(line);

				Vector<String> duplex_list = new Vector<String>();
				while ((line = reader.readLine()) != null && line.length() > 0)
					duplex_list.add(line);
				// parse vectors to options			
				String[] parts = driverLine.split("\\|"); // parse driver base name
				drv_name = drv_file_base + "|" + parts[0];
				reader.close();
				// For example, "0-2,5;1" yields list {"0-2","5"} and default 1; an empty range
				// part gives an empty list and no values.
				int b = parts[1].indexOf(";");
				int defaultPaper = Integer.parseInt(parts[1].substring(b + 1));
				String[] list;
				if (parts[1].substring(0, b).length() != 0)
					list = parts[1].substring(0, b).split("\\,");
				else
					list = new String[0];
				Paper a4 = null;
				Paper paperLetter = null;
				Paper def = null;
				int indx = -1;
				// Each range "a-b" expands to block indexes a..b inclusive, and a single number n
				// stands for n..n, so "0-2,5" adds papers 0, 1, 2 and 5.
				for (String s : list) {
					String[] prs = new String[2];
					int separatorPos = s.indexOf("-");
					if (separatorPos < 0) {
						prs[0] = s;
						prs[1] = s;
					} else {
						prs[0] = s.substring(0, separatorPos);
						prs[1] = s.substring(separatorPos + 1);
					}
					for (int i = Integer.parseInt(prs[0]); i <= Integer.parseInt(prs[1]); i++) {
						// Paper line fields: [0] name, [1] label, [2] "width height" in points,
						// [3] printable area as "left bottom right top" measured from the sheet's
						// bottom edge.
						String[] ps = ((String)paper_list.get(i)).split("\\|");
						String[] size = ps[2].split("\\ ");
						float width = Float.parseFloat(size[0]);
						float height = Float.parseFloat(size[1]);
						String[] areaStrings = ps[3].split("\\ ");
						float left = Float.parseFloat(areaStrings[0]);
						float top = Float.parseFloat(areaStrings[1]);
						float right = Float.parseFloat(areaStrings[2]);
						float bottom = Float.parseFloat(areaStrings[3]);
						RectF printableArea = new RectF(left, top, right, bottom);

						// Flips the area to top-down coordinates: with height 792 and area 18 36
						// 594 774 the rect becomes left 18, top 792-774=18, right 594, bottom
						// 792-36=756.
						Rect printableAreaRect = new Rect(Math.round(printableArea.left), Math.round(height - printableArea.bottom), Math.round(printableArea.right), Math.round(height - printableArea.top));
						Paper paper2 = null;
						int iPamare;
						try {
							// Derives a string resource name from the label by lowercasing,
							// dropping parentheses and hyphens and joining space runs with "_",
							// e.g. "US Legal" becomes `paper_us_legal`; when no such field exists
							// the id is 0 and the raw label is used.
							iPamare = R.string.class.getField("paper_" + ps[1].toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_")).getInt(null);
						} catch (Exception ex) {
							iPamare = 0;
						}
						if (iPamare == 0) {
							// Converts points to inches at 72 per inch with a dot decimal
							// separator: 612x792 gives "PaperSize=8.50x11.00".
							paper2 = new Paper(context, ps[0], ps[1], Math.round(width), Math.round(height), printableAreaRect, "PaperSize=" + numberFormat.format(width / 72.0) + "x" + numberFormat.format(height / 72.0));
						} else  {
							paper2 = new Paper(context, ps[0], iPamare, Math.round(width), Math.round(height), printableAreaRect, "PaperSize=" + numberFormat.format(width / 72.0) + "x" + numberFormat.format(height / 72.0));
						}
						if (paper2.getName().equalsIgnoreCase("a4")) {
							a4 = paper2;
						}
						if (paper2.getName().equalsIgnoreCase("letter")) {
							paperLetter = paper2;
						}
						// `indx` starts at -1 and is pre-incremented, so the default index counts
						// papers in the order they were added, across all ranges; with list
						// "0-2,5" and default 3, paper 5 becomes the default.
						if (defaultPaper == ++indx) {
							def = paper2;
						}
						optionPaper.addValue(paper2);
					}

				}
				optionPaper.sortValues();
				// When the printer offers both A4 and letter, choosePaper's pick overrides the
				// database default.
				if (paperLetter != null && a4 != null)
					def = choosePaper(a4, paperLetter);

				optionPaper.setDefaultValue(def);
				try {
					optionPaper.setValue(def, false);
				} catch (Exception ex) {						
					PrintersManager.logError(ex);
				}

				b = parts[2].indexOf(";");
				defaultPaper = Integer.parseInt(parts[2].substring(b + 1));
				if (parts[2].substring(0, b).length() != 0)
					list = parts[2].substring(0, b).split("\\,");
				else
					list = new String[0];
				// Here `indx` starts at 0 and is post-incremented, which yields the same numbering
				// as the paper loop.
				indx = 0;
				for (String s : list) {
					String[] prs = new String[2];
					int separatorPos = s.indexOf("-");
					if (separatorPos < 0) {
						prs[0] = s;
						prs[1] = s;
					} else {
						prs[0] = s.substring(0, separatorPos);
						prs[1] = s.substring(separatorPos + 1);
					}
					for (int i = Integer.parseInt(prs[0]); i <= Integer.parseInt(prs[1]); i++) {
						// Tray line fields: [0] name, [1] label looked up as a resource without a
						// prefix, optional [2] passed as the third Tray argument when present.
						String[] prtokens = ((String)tray_list.get(i)).split("\\|");
						int iTrayName;
						try {
							iTrayName = R.string.class.getField(prtokens[1].toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_")).getInt(null);
						} catch (Exception ex) {
							iTrayName = 0;
						}
						Tray tray;
						if (iTrayName == 0) {
							if (prtokens.length < 3) {
								tray = new Tray(context, prtokens[0], prtokens[1], "");
							} else {
								tray = new Tray(context, prtokens[0], prtokens[1], prtokens[2]);	
							}
						} else {
							if (prtokens.length < 3) {
								tray = new Tray(context, prtokens[0], iTrayName, "");
							} else {
								tray = new Tray(context, prtokens[0], iTrayName, prtokens[2]);	
							}
						}						
						optionTray.addValue(tray);
						if (defaultPaper == indx) {
							optionTray.setDefaultValue(tray);
							try {
								optionTray.setValue(tray, false);
							} catch (Exception ex) {						
								PrintersManager.logError(ex);
							}
						}					
						indx++;
					}
				}

				b = parts[3].indexOf(";");
				defaultPaper = Integer.parseInt(parts[3].substring(b + 1));
				if (parts[3].substring(0, b).length() != 0)
					list = parts[3].substring(0, b).split("\\,");
				else
					list = new String[0];
				indx = 0;
				for (String s : list) {
					String[] prs = new String[2];
					int separatorPos = s.indexOf("-");
					if (separatorPos < 0) {
						prs[0] = s;
						prs[1] = s;
					} else {
						prs[0] = s.substring(0, separatorPos);
						prs[1] = s.substring(separatorPos + 1);
					}
					for (int i = Integer.parseInt(prs[0]); i <= Integer.parseInt(prs[1]); i++) {
						String[] prtokens = ((String)pm_list.get(i)).split("\\|");
						// A mode line with an empty third field gets the resolution "300".
						if (prtokens[2].length() == 0) {
							prtokens[2] = "300";
						}						
						PrintoutMode pm;
						int iModeName;
						try {
							iModeName = R.string.class.getField(prtokens[1].toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_")).getInt(null);
						} catch (Exception ex) {
							iModeName = 0;
						}
						if (iModeName == 0) {
							pm = new PrintoutMode(context, prtokens[0], prtokens[1], prtokens[2]);
						} else {
							pm = new PrintoutMode(context, prtokens[0], iModeName, prtokens[2]);
						}
						
						optionPrintoutmode.addValue(pm);
						if (defaultPaper == indx) {
							optionPrintoutmode.setDefaultValue(pm);
							try {
								optionPrintoutmode.setValue(pm, false);
							} catch (Exception ex) {						
								PrintersManager.logError(ex);
							}
						}					
						indx++;
					}
				}

				b = parts[4].indexOf(";");
				defaultPaper = Integer.parseInt(parts[4].substring(b + 1));
				if (parts[4].substring(0, b).length() != 0)
					list = parts[4].substring(0, b).split("\\,");
				else
					list = new String[0];
				indx = 0;
				for (String s : list) {
					String[] prs = new String[2];
					int separatorPos = s.indexOf("-");
					if (separatorPos < 0) {
						prs[0] = s;
						prs[1] = s;
					} else {
						prs[0] = s.substring(0, separatorPos);
						prs[1] = s.substring(separatorPos + 1);
					}
					for (int i = Integer.parseInt(prs[0]); i <= Integer.parseInt(prs[1]); i++) {
						String[] prtokens = ((String)duplex_list.get(i)).split("\\|");
						int iDuplexmodeName;
						try {
							iDuplexmodeName = R.string.class.getField(prtokens[1].toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_")).getInt(null);
						} catch (Exception ex) {
							iDuplexmodeName = 0;
						}
						DuplexMode duplex;
						if (iDuplexmodeName == 0) {
							duplex = new DuplexMode(context, prtokens[0], prtokens[1]);
						} else {
							duplex = new DuplexMode(context, prtokens[0], iDuplexmodeName);	
						}					
						optionDuplexmode.addValue(duplex);
						if (defaultPaper == indx) {
							optionDuplexmode.setDefaultValue(duplex);
							try {
								optionDuplexmode.setValue(duplex, false);
							} catch (Exception ex) {						
								PrintersManager.logError(ex);
							}
						}					
						indx++;
					}
				}
			} catch (Exception e) {
				PrintersManager.logError(e);
				e.printStackTrace();
			}
		}

		// Options left empty, as happens when the database read fails, are not applied.
		if (optionPaper.getValuesList().size() > 0)
			applyOption(optionPaper);
		if (optionPrintoutmode.getValuesList().size() > 0)
			applyOption(optionPrintoutmode);
		if (optionTray.getValuesList().size() > 0)
			applyOption(optionTray);
		if (optionDuplexmode.getValuesList().size() > 0)
			applyOption(optionDuplexmode);
		
	}
	
	/**
	 * Static, so it is ready before any constructor runs even though it is declared after the
	 * constructor; the fixed US symbols keep "." as the decimal point on every device locale.
	 */
	private static final DecimalFormat numberFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
	/**
	 * Always returns true once the base check passes; success, cancellation and every error are
	 * reported only through monitor.finish, with the number of pages printed across all copies.
	 */
	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> pageRenderers, int copies, JobMonitor monitor) {
		if (!super.checkPrintAllowed(pageRenderers, copies, monitor)) {
			return false;
		}
		Result result = Result.OK;
		
		monitor.start();
	
		// Only the database branch of the constructor sets `drv_name`, so every other printer ends
		// here with an unsupported-printer result.
		if (this.drv_name == null) {
			result = Result.PRINTING_ERROR;
			ResultType resultType = ResultType.ERROR_PRINTER_UNSUPPORTED;
			resultType.setMessage(printerName);
			result.setType(resultType);
			monitor.finish(monitor.isCancelled() ? Result.CANCEL : result, pageRenderers.size(), 0);
			return true;
		}
		
		int printed = 0;
		boolean memoryTrimmed = false;
		int pageHeight = 1024;

		int margin_left = 0;
		int margin_top = 0;
		
		int printableWidth = 0;
		int printableHeight = 0;
		int xdpi, ydpi;
		Bitmap bmp = null;
		byte[] buf = null;
		int rowBytes = 0;
		try {
			String[] prtokens = drv_name.split("\\|");
			xdpi = getCurrentPrinterContext().getHorizontalResolution();
			ydpi = getCurrentPrinterContext().getVerticalResolution();
			// Halves both resolutions together until neither exceeds 600: 1200x1200 becomes
			// 600x600, and 2400x1200 becomes 1200x600 and then 600x300.
			while (xdpi > 600 || ydpi > 600) {
				xdpi /= 2;
				ydpi /= 2;
			}
	
				// try to create default band in memory
				while (pageHeight > 4) {
					// Each attempt starts from 1024 rows and halves on failure; it stops at the
					// first band that fits and leaves `bmp`, `buf` and `rowBytes` sized for it.
					MemoryUtils.freeMemory();
					try {
						// Margins and the printable size are points converted at the current
						// resolution, e.g. a left imageable edge of 18 points at 360 dpi gives
						// 18*360/72 = 90 pixels.
						margin_left = getCurrentPrinterContext().getImageableArea().left * xdpi / 72;
						int margin_right = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageableArea().right) * xdpi / 72;
						margin_top = getCurrentPrinterContext().getImageableArea().top * ydpi / 72;
						int margin_bottom = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageableArea().bottom) * ydpi / 72;
						printableWidth = (getCurrentPrinterContext().getPaperWidth() * xdpi / 72 - margin_left - margin_right);
						printableHeight = (getCurrentPrinterContext().getPaperHeight() * ydpi / 72 - margin_top - margin_bottom);

						// Caps one ARGB band at 16 MiB: a width of 5000 pixels gives 5000*4*1024 =
						// 20,480,000 bytes, so the band drops to 512 rows.
						if (printableWidth * 4 * pageHeight >= 16777216
								|| (bmp = Bitmap.createBitmap(printableWidth, pageHeight, Bitmap.Config.ARGB_8888)) == null) {
							pageHeight /= 2;
							continue;
						}
						rowBytes = bmp.getRowBytes();
						buf = new byte[rowBytes * pageHeight];
						
						// make sure some memory is still left for rendering
						byte[] smallB = new byte[0x10000];
						// A spare 64 KB array and a 1024x256 bitmap probe that memory remains for
						// the renderer; the probe bitmap is released immediately.
						Bitmap smallBmp = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
	
						if (smallBmp == null || smallB == null) {
							pageHeight /= 2;
							continue;
						}
						
						smallBmp.recycle();
					
						break;
					} catch (OutOfMemoryError err) {
						// An out-of-memory error after the band bitmap exists releases it and
						// retries smaller; the one-time memory trim is reserved for bitmap
						// creation failing at heights below 256.
						if (bmp != null) {
							bmp.recycle();
							bmp = null;
						} else {
							// ensure not to perform this if bmp creation failed
							if (!memoryTrimmed && pageHeight < 256) {
								MemoryUtils.trimMemory();
								memoryTrimmed = true;
							}
						}
						buf = null;
					}
					// The `continue` paths have already halved, so each failure halves exactly
					// once.
					pageHeight /= 2;
				}
	
			// no band could be allocated
			MemoryUtils.freeMemory();
			// A null bitmap here means the height fell to 4 or less without any band fitting.
			if (bmp == null) {
				result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			if (result == Result.OK) {
				monitor.startSending();
				if (transport instanceof HttpTransport) {
					((HttpTransport)transport).setCredentials(login, password);
				}
				printed = 0;
				// Runs once; only the HTTP 426 path below repeats it, after the transport has been
				// marked as needing an upgrade.
				while (result == Result.OK) {
					OutputStream os = transport.openOutput(false);
					// Fields of `drv_name`: [0] selects the directory holding the filter, [2] is
					// the executable file name, [3] its first argument.
					File dir = DirectoryUtils.getDirectory(context, prtokens[0]);
					File drv_file = new File(dir, prtokens[2]);
					String paperName = getCurrentPrinterContext().getPaperOption().getValue().getName();
					String mode;
					String trayName = "";
					String duplexName = "";
					
					PrinterOption option = getCurrentPrinterContext().getOption("printoutmode");
					OptionValue optionValue = null;
					if (option != null) {
						optionValue = option.getValue();
					} 
					// A mode name such as "PLAIN_NORMAL.MONO" becomes quality "PLAIN_NORMAL" with
					// colour mode MONO; names without the suffix print in COLOR.
					String quality2 = optionValue != null ? optionValue.getName() : "";
					if (quality2.endsWith(".MONO")) {
						mode = "MONO";
						quality2 = quality2.substring(0, quality2.length() - ".MONO".length());
					} else {
						mode = "COLOR";
					}
					
					option = getCurrentPrinterContext().getOption("duplexmode");
					optionValue = null;
					if (option != null) {
						optionValue = option.getValue();
					} 
					
					duplexName = optionValue != null ? optionValue.getName() : "None";
					
					option = getCurrentPrinterContext().getOption("tray");
					optionValue = null;
					if (option != null) {
						optionValue = option.getValue();
					} 
					
					trayName = optionValue != null ? optionValue.getName() : "Auto";
					
					// Arguments are positional: executable, driver argument, printable width and
					// height in pixels, horizontal dpi, colour mode, paper, quality, duplex
					// ("None" if unset), tray ("Auto" if unset), then three zeros.
					String[] execStrings = new String[] {
						drv_file.getAbsolutePath(), 
						prtokens[3], 
						String.valueOf(printableWidth),
						String.valueOf(printableHeight),
						String.valueOf(xdpi),
						mode,
						paperName,
						quality2,
						duplexName,
						trayName,
						"0",
						"0",
						"0"
					};
					
					// The filter runs with its own directory as the working directory.
					Process p = Runtime.getRuntime().exec(execStrings, null, drv_file.getParentFile());
					if (pump != null)
						pump.interrupt();
					// The pump must be running before any rows are written, because the wait after
					// each row depends on it consuming the filter's output.
					pump = new ProcessOutputPump();
					pump.startPumping(p.getInputStream(), os);

					// Stderr is collected as newline-joined lines in a one-element array so the
					// anonymous thread can assign it; the text is used only to explain a broken
					// pipe.
					final String[] stderrdata = new String[1];
					final Process proc = p;
					Thread stderrThread = new Thread() {
					  @Override
					  public void run() {
					    try {
							DataInputStream in = new DataInputStream(proc.getErrorStream());
							String line;
							while ((line = in.readLine()) != null){
								if (stderrdata[0] == null) stderrdata[0] = line;
								else stderrdata[0] += "\n" + line;
							}
						} catch (Exception e) {
							e.printStackTrace();
							PrintersManager.logError(e);
						}
					  }
					};	
					stderrThread.start();
											
					OutputStream out = p.getOutputStream();
					
					try {
						// Only the low byte is sent, so 300 pages are announced as 44.
						int totalPages = 0;
						for (int i = 0; i < copies; i++) {
							totalPages += pageRenderers.size();
						}
						// total number of pages
						out.write(new byte[] { (byte)(totalPages & 0xFF) });
						int currentPage = 0;
						for (int i = 0; i < copies; i++) {
							if (monitor.isCancelled()) {
								break;
							}
							for (int j = 0; j < pageRenderers.size(); j++) {
								if (monitor.isCancelled()) {
									break;
								}
								// index of the page that follows
							    out.write(new byte[] { (byte)(currentPage & 0xFF) } );
								currentPage++;
								monitor.startPage(j);
								PageRenderer pageRenderer = pageRenderers.elementAt(j);
								monitor.setPageProgress(j, 0);
								// Walks the printable height in steps of the band height; the last
								// band is shorter, e.g. height 3000 with 1024-row bands gives
								// bands of 1024, 1024 and 952 rows.
								for (int k = 0; k < printableHeight; k += pageHeight) {
									int h = printableHeight - k;
									if (h > pageHeight)
										h = pageHeight;
									// Frees the previous band, or the allocation probe on the
									// first pass, before rendering the next one.
									if (bmp != null) {
										bmp.recycle();
										bmp = null;
										MemoryUtils.freeMemory();
									}
									Rect dstRect = new Rect(margin_left, margin_top + k, margin_left + printableWidth, margin_top + k + h);
									try {
										bmp = pageRenderer.render(dstRect);
									} catch (OutOfMemoryError err) {
										// retry the same band with a smaller height
										MemoryUtils.freeMemory();
										// Halves the band, shrinks the pixel buffer, and moves `k`
										// back so the loop increment lands on the same band: at
										// k=1024 with 512 rows, it becomes 256 rows and k=768,
										// then the next pass renders from 1024 again.
										pageHeight /= 2;
										if (pageHeight < 4)
											throw new Exception(context.getString(R.string.error_oom));
										buf = new byte[rowBytes * pageHeight];
										k -= pageHeight;
										continue;
									}
									// Fills `buf` with the band's ARGB_8888 pixels row by row,
									// `rowBytes` apart; the conversion below overwrites the same
									// array.
									bmp.copyPixelsToBuffer(ByteBuffer.wrap(buf));
									
									// Output per row is 1 byte per pixel in MONO and 3 in COLOR,
									// so a 2000-pixel row sends 2000 or 6000 bytes; `skiprows` is
									// the row padding beyond width*4.
									int rowLength = bmp.getWidth() * (mode.equals("MONO") ? 1 : 3);
									int filter = (mode.equals("MONO") ? 1 : 3) * printableWidth;
									int skiprows = bmp.getRowBytes() - bmp.getWidth() * 4;
									int bufptr = 0;
									for (int y = 0; y < dstRect.height(); y++) {
										// convert the RGBA row in place
										int outBufferPtr = 0;
										// Conversion is in place: each row's output starts at
										// index 0 and grows by at most 3 bytes per 4 bytes read,
										// so it never overtakes the input pointer.
										while (true) {
											if (mode.equals("MONO")) {
												// The weights 306, 601 and 117 sum to 1024, so the
												// shift by 10 gives a weighted average of the first
												// three bytes; white 255,255,255 stays 255.
												buf[outBufferPtr] = (byte)((306 * (int)(0xFF & buf[bufptr]) + 601 * (int)(0xFF & buf[bufptr + 1]) + 117 * (int)(0xFF & buf[bufptr + 2])) >> 10);
												outBufferPtr++;
											} else {
												buf[outBufferPtr] = buf[bufptr];
												buf[outBufferPtr + 1] = buf[bufptr + 1];
												buf[outBufferPtr + 2] = buf[bufptr + 2];
												outBufferPtr += 3;
											}
											
											bufptr += 4;
											if (outBufferPtr >= rowLength)
												break;
										}
										// Pads a row narrower than the printable width with 0xFF
										// bytes up to `filter` bytes.
										bufptr += skiprows;
										while (outBufferPtr < filter) buf[outBufferPtr++] = (byte)0xFF;
										out.write(buf, 0, outBufferPtr);
	
										out.flush();
										// After each row, waits until the pump is blocked on an
										// empty read or has ended; an ended pump with a stored
										// write error aborts the job with that error.
										while (pump.isAlive() && !pump.isStalled()) {
											Thread.yield();
										}
										if (!pump.isAlive()) {
											Exception pumpError = pump.getError();
											if (pumpError != null) {
												throw pumpError;
											}
										}
									}
									monitor.setPageProgress(j, (k + h) * 100 / printableHeight);
								}
								printed++;
								
							}	
						}
						// Closing stdin ends the filter's input; the filter exits, the pump reads
						// the end of its output and writes the last buffered bytes, and only then
						// is the pump's final error checked.
						monitor.finishSending();
						out.close();								
						p.waitFor();
						// the pump writes the process's last buffered output once it reads the end
						pump.join();
						Exception finalPumpError = pump.getError();
						if (finalPumpError != null) {
							throw finalPumpError;
						}
					} catch (Exception e) {
						// On any failure the process is destroyed and both ends are closed before
						// the error propagates.
						try {
							out.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						p.destroy();
						try {
							os.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// A pipe failure while the filter printed to stderr is rethrown with the
						// stderr text as message, unless the failure is the pump's own write
						// error.
						if (stderrdata[0] != null && (e != pump.getError()) && (e instanceof IOException || "Broken pipe".equals(e.getMessage()))) {
							throw new Exception(stderrdata[0], e);
						}
						throw e;
					}
					os.flush();
		
					String s;
					try {
						// A non-null transport message marks the job as a transport error even
						// though all data was sent.
						s = this.transport.getErrorMessage();
						if (s != null) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_TRANSPORT;
							resultType.setMessage(s);
							result.setType(resultType);
						}
					} catch (Exception e) {
						s = e.getMessage();
						// An HTTP 426 reported after the start of the message, on an HTTP
						// transport not yet upgraded, requests an upgrade and restarts the whole
						// job; a 401 becomes an unauthorized result.
						if (s != null && s.indexOf("HTTP error 426") > 0 &&
								this.transport instanceof HttpTransport && !((HttpTransport)transport).isUpgraded()) {
							((HttpTransport)transport).setUpgradeRequired(true);
							continue;
						}
						if (s != null && s.indexOf("HTTP error 401") > 0) {
							result = Result.PRINTING_ERROR;
							ResultType.ERROR_UNAUTHORIZED.setMessage(e.getMessage());
							result.setType(ResultType.ERROR_UNAUTHORIZED);
							break;
						}
						throw e;
					} finally {
						try {
							// Runs on every exit from the status check, including the 426 restart,
							// so each attempt closes its transport.
							this.transport.close();
						} catch (Exception ec) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_INTERNAL;
							resultType.setMessage(ec.getMessage());
							result.setType(resultType);
						}
					}
					// Leaves the retry loop after one completed pass.
					break;
				}
			}
		} catch (Exception e1) {
	        e1.printStackTrace();
			result = Result.PRINTING_ERROR;
			String message = e1.getMessage();
			ResultType resultType = ResultType.ERROR_INTERNAL;
			// Connection-failure texts in the message are reported as the printer being
			// unreachable; any other exception is an internal error carrying its message.
			if (message != null && (
					message.contains("failed to connect") ||
					message.contains("Connection timed out") ||
					message.contains("Host is down"))) {
				resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			resultType.setMessage(message);
			result.setType(resultType);
			PrintersManager.logError(e1);
		} finally {
			if (bmp != null) {
				bmp.recycle();
			}	
		}

		// A cancelled job reports CANCEL whatever the result was; `printed` counts pages finished
		// across all copies.
		monitor.finish(monitor.isCancelled() ? Result.CANCEL : result, pageRenderers.size(), printed);
		return true;
	}
	
}

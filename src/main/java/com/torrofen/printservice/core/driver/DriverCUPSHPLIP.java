/*
 * Builds a printer driver from a bundled model table, then prints by feeding CUPS raster data
 * through an external filter program. The constructor reads the asset table and finds the model's
 * row by the index after the last "|" in the name. It turns that row's range specs into paper,
 * tray, print mode, paper type, color and duplex option values, each with a default.
 * checkPrintAllowed sizes a render band that fits in memory and starts the filter with the chosen
 * values' parameters and the model's PPD. It renders each page band by band into the filter's
 * input while a StreamPump carries the filter's output to the transport, and the outcome,
 * including cancel, goes to the JobMonitor.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrinterOptionValueImpl;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.printerparameters.Tray;
import com.torrofen.printservice.core.transport.LowBandwidthTransport;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.cups.RasterFile;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.R;
import com.torrofen.printservice.util.MemoryUtils;
import com.torrofen.printhandutils.DirectoryUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

/**
 * Fields set by the constructor are read by checkPrintAllowed; ijsSession outlives a single job on
 * the same instance.
 */
public class DriverCUPSHPLIP extends Driver
{
	/**
	 * Header line of the table joined by "|" to the model name, later split to find the filter's
	 * directory key and executable. Stays null when parsing fails before the model row is used,
	 * which makes printing report an unsupported printer.
	 */
	protected String drv_name;
	/**
	 * Ninth field of the model row: the PPD file name looked up in the data directory's ppd
	 * folder.
	 */
	protected String drv_params;
	private HashSet<String> constraint_list;
	/**
	 * Pump of the most recent filter run; a new run interrupts the previous one before replacing
	 * it.
	 */
	private DriverIJS.StreamPump ijsSession;
	/**
	 * Two decimals with a period separator whatever the device locale, since the symbols are fixed
	 * to Locale.US.
	 */
	private static final DecimalFormat decimalFormat = new DecimalFormat("0.00",new DecimalFormatSymbols(Locale.US));
	String[] drv_envp; 

	public DriverCUPSHPLIP(String ppdName, String printerName, Transport transport, Context context)
	{
		super(ppdName, printerName, transport, context);

		// A "drv_hplip_cups" name shares the "drv_hplip" asset: "drv_hplip_cups|7" reads
		// printservice/drv_hplip.dat and selects row index 7.
		String file_name = ppdName.replace("drv_hplip_cups", "drv_hplip");
		int index = Integer.parseInt(file_name.substring(file_name.lastIndexOf("|") + 1));
		int i1 = R.string.parameter_paper;
		PrinterOption option = new PrinterOption(context, "paper", i1, true);
		int i2 = R.string.parameter_tray;
		PrinterOption optionTray = new PrinterOption(context, "tray", i2, false);
		int i3 = R.string.parameter_printoutmode;
		PrinterOption optionPrintout = new PrinterOption(context, "printoutmode", i3, false);
		int i4 = R.string.parameter_duplexmode;
		PrinterOption optionDuplex = new PrinterOption(context, "duplexmode", i4, false);
		int i5 = R.string.parameter_papertype;
		PrinterOption optionPapertype = new PrinterOption(context, "papertype", i5, false);
		int i6 = R.string.parameter_colormode;
		PrinterOption optionColor = new PrinterOption(context, "color_mode", i6, false);

		// Table layout: a header, one skipped line, model rows up to a blank line, the option key
		// line, one skipped line, then six blank-line-ended sections: paper, paper type, input
		// slot, print mode, color, duplex.
		try {
			String line;
			AssetManager localAssetManager = context.getAssets();
			String dat = "printservice/" + file_name.substring(0, file_name.indexOf("|")) + ".dat";
			InputStream assetStream = localAssetManager.open(dat);
			InputStreamReader assetReader = new InputStreamReader(assetStream);
			BufferedReader dataReader = new BufferedReader(assetReader, 8192);

			String header = dataReader.readLine();
			dataReader.readLine();
			// the model line is line index of the file, counting the two header lines
			i6 = index - 1 - 1;
			String modelLine = null;
			// Reads index minus 2 rows so modelLine ends on the wanted row; index 5 reads three
			// rows and keeps the third. A blank line or end of file stops early, and with index 2
			// or less no row is read, so modelLine stays null and the split below throws into the
			// outer catch.
			while (i6 > 0) {
				modelLine = dataReader.readLine();
				if ((modelLine == null) || (modelLine.length() == 0)) {
					break;
				}
				i6--;
			}
			// skip the rest of the model list
			do {
				line = dataReader.readLine();
			} while ((line != null) && (line.length() > 0));

			// Column names in section order; each value's parameter is built as its section's
			// column, "=", and the value's key.
			String[] optionKeys = dataReader.readLine().split("\\|");
			dataReader.readLine();

			Vector<String> lines_paper = new Vector<String>();
			while (((line = dataReader.readLine()) != null) && (line.length() > 0)) {
				lines_paper.add(line);
			}
			Vector<String> lines_paper_type = new Vector<String>();
			while (((line = dataReader.readLine()) != null) && (line.length() > 0)) {
				lines_paper_type.add(line);
			}
			Vector<String> lines_input_slot = new Vector<String>();
			while (((line = dataReader.readLine()) != null) && (line.length() > 0)) {
				lines_input_slot.add(line);
			}
			Vector<String> lines_printout = new Vector<String>();
			while (((line = dataReader.readLine()) != null) && (line.length() > 0)) {
				lines_printout.add(line);
			}
			Vector<String>  lines_color = new Vector<String>();
			while (((line = dataReader.readLine()) != null) && (line.length() > 0)) {
				lines_color.add(line);
			}
			Vector<String>  lines_duplex = new Vector<String>();
			while (((line = dataReader.readLine()) != null) && (line.length() > 0)) {
				lines_duplex.add(line);
			}

			// Model row fields: 0 the name (text after ";" dropped), 1 to 6 the specs for paper,
			// paper type, tray, print mode, color and duplex, 7 comma-separated constraints, 8 the
			// PPD name.
			String[] params = modelLine.split("\\|");
			int num = params[0].indexOf(";");
			
			drv_name = header + "|" + (num >= 0 ? params[0].substring(0, num) : params[0]);
			drv_params = params[8];

			constraint_list = new HashSet<String>();
			String[] constraints = params[7].split("\\,");
			for (String element : constraints) {
				constraint_list.add(element);
			}

			num = params[1].indexOf(";");
			if (num != -1)
			{
				i1 = Integer.parseInt(params[1].substring(num + 1));
				String paperParams[] = null;
				String paperParam = (num < 0 ? "" : params[1].substring(0, num));
				if (paperParam.length() == 0) paperParams = new String[] {};
				else paperParams = paperParam.split("\\,"); 
									
				Paper paperDefault = null;
				Paper paperA4 = null;
				Paper paperLetter = null;
									
				// Running count of papers added, matched against the default position in i1.
				i3 = 0;
				for(String param : paperParams) {
					num = param.indexOf("-");
					int from = Integer.parseInt(num < 0 ? param : param.substring(0, num));
					int to = Integer.parseInt(num < 0 ? param : param.substring(num + 1));
					for (int k = from; k <= to; k++) {
						// Paper line: key, display name, "width height", and a four-number
						// printable area whose y values are measured from the bottom edge.
						String[] paperValues = lines_paper.get(k).split("\\|");
						String[] paperSize = paperValues[2].split("\\ ");
						float f1 = Float.parseFloat(paperSize[0]);
						float f2 = Float.parseFloat(paperSize[1]);
						String[] paperArea = paperValues[3].split("\\ ");
						RectF rectf = new RectF(Float.parseFloat(paperArea[0]), Float.parseFloat(paperArea[1]), Float.parseFloat(paperArea[2]), Float.parseFloat(paperArea[3]));
						// Flips the area's y values into a top-down Rect: on a 612x792 page, area
						// 18 16 594 756 gives Rect(18, 36, 594, 776).
						Rect printable_area = new Rect(Math.round(rectf.left), Math.round(f2 - rectf.bottom), Math.round(rectf.right), Math.round(f2 - rectf.top));
						String str = paperValues[1];
						try {
							// Finds a localized label by cleaned name, so "A4 (Borderless)"
							// becomes the R.string field paper_a4_borderless; when no such field
							// exists the id is 0 and the raw table name is shown.
							String str2 = "paper_" + str.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
							Class<R.string> cl = R.string.class;
							i4 = cl.getField(str2).getInt(null);
						}
						catch (Exception exception1) {
							i4 = 0;
						}
						Paper paper = i4 == 0 ? new Paper(context, paperValues[0], str, Math.round(f1), Math.round(f2), printable_area, optionKeys[0] + "=" + paperValues[0]) : new Paper(context, paperValues[0], i4, Math.round(f1), Math.round(f2), printable_area, optionKeys[0] + "=" + paperValues[0]);
						if (paper.getName().equalsIgnoreCase("a4"))
							paperA4 = paper;
						if (paper.getName().equalsIgnoreCase("letter"))
							paperLetter = paper;
						// Since i3 counts across all ranges, the default is the i1-th paper added,
						// not line i1 of the section.
						if (i1 == i3) paperDefault = paper;
						option.addValue(paper); i3++;
					}
				}
				// The default is kept by reference, so sorting the values does not change which
				// paper is default.
				option.sortValues();
				// When both A4 and Letter are offered, choosePaper overrides the table
				// default. Otherwise the table default is used, which may be null if the index
				// matched nothing.
				Paper defaultPaper = ((paperLetter != null) && (paperA4 != null)) ? choosePaper(paperA4, paperLetter) : paperDefault;
				option.setDefaultValue(defaultPaper);
				try {
					option.setValue(defaultPaper, false);
				}
				catch (Exception exception1) {
					PrintersManager.reportException(exception1);
				}
			}

			num = params[2].indexOf(";");
			if (num != -1)
			{
				i1 = Integer.parseInt(params[2].substring(num + 1));
				String paperTypeAttributes[] = null;
				String paperTypeAttribute = (num < 0 ? "" : params[2].substring(0, num));
				if (paperTypeAttribute.length() == 0) paperTypeAttributes = new String[] {};
				else paperTypeAttributes = paperTypeAttribute.split("\\,"); 

				// Paper type follows the paper pattern without size data or the paper_ prefix, and
				// sets its default when the running count reaches i1.
				i3 = 0;
				for(String attribute : paperTypeAttributes) {
					num = attribute.indexOf("-");
					int from = Integer.parseInt(num < 0 ? attribute : attribute.substring(0, num));
					int to = Integer.parseInt(num < 0 ? attribute : attribute.substring(num + 1));
					for(int j = from; j <= to; j++) {
						String[] paperTypeValues = lines_paper_type.get(j).split("\\|");
						String str = paperTypeValues[1];
						try {
							String str2 = str.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
							Class<R.string> cl = R.string.class;
							i4 = cl.getField(str2).getInt(null);
						}
						catch (Exception exception1) {
							i4 = 0;
						}
						PrinterOptionValueImpl paperType = i4 == 0 ? new PrinterOptionValueImpl(context, paperTypeValues[0], str, optionKeys[1] + "=" + paperTypeValues[0]) : new PrinterOptionValueImpl(context, paperTypeValues[0], i4, optionKeys[1] + "=" + paperTypeValues[0]);
						optionPapertype.addValue(paperType);
						if (i1 == i3) {
							optionPapertype.setDefaultValue(paperType);
							try {
								optionPapertype.setValue(paperType, false);
							}
							catch (Exception exception1) {
								PrintersManager.reportException(exception1);
							}
						}
						i3++;
					}
				}
			}
			
			num = params[3].indexOf(";");
			if (num != -1)
			{
				i1 = Integer.parseInt(params[3].substring(num + 1));
				String trayAttributes[] = null;
				String trayAttribute = params[3].substring(0, num);
				if (trayAttribute.length() == 0) trayAttributes = new String[] {};
				else trayAttributes = trayAttribute.split("\\,"); 
				
				i3 = 0;
				for(String attribute : trayAttributes) {
					num = attribute.indexOf("-");
					int from = Integer.parseInt(num < 0 ? attribute : attribute.substring(0, num));
					int to = Integer.parseInt(num < 0 ? attribute : attribute.substring(num + 1));
					for(int j = from; j <= to; j++) {
						String[] trayValues = lines_input_slot.get(j).split("\\|");
						String str = trayValues[1];
						try {
							String str2 = str.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
							Class<R.string> cl = R.string.class;
							i4 = cl.getField(str2).getInt(null);
						}
						catch (Exception exception1) {
							i4 = 0;
						}
						Tray tray = i4 == 0 ? new Tray(context, trayValues[0], str, optionKeys[2] + "=" + trayValues[0]) : new Tray(context, trayValues[0], i4, optionKeys[2] + "=" + trayValues[0]);
						optionTray.addValue(tray);
						if (i1 == i3) {
							optionTray.setDefaultValue(tray);
							try {
								optionTray.setValue(tray, false);
							}
							catch (Exception exception1) {
								PrintersManager.reportException(exception1);
							}
						}
						i3++;
					}
				}
			}
			
			num = params[4].indexOf(";");
			if (num != -1)
			{
				i1 = Integer.parseInt(params[4].substring(num + 1));
				String printoutAttributes[] = null;
				String printoutAttribute = params[4].substring(0, num);
				if (printoutAttribute.length() == 0) printoutAttributes = new String[] {};
				else printoutAttributes = printoutAttribute.split("\\,");

				i3 = 0;
				for(String attribute : printoutAttributes) {
					num = attribute.indexOf("-");
					int from = Integer.parseInt(num < 0 ? attribute : attribute.substring(0, num));
					int to = Integer.parseInt(num < 0 ? attribute : attribute.substring(num + 1));
					for(int j = from; j <= to; j++) {
						// Print mode line: key, display name and resolution.
						String[] printoutValues = lines_printout.get(j).split("\\|");
						// resolution defaults to 300 when not given
						if (printoutValues[2].length() == 0) {
							printoutValues[2] = "300";
						}
						String str = printoutValues[1];
						try {
							String str2 = str.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
							Class<R.string> cl = R.string.class;
							i4 = cl.getField(str2).getInt(null);
						}
						catch (Exception exception1) {
							i4 = 0;
						}
						PrintoutMode printoutMode = i4 == 0 ? new PrintoutMode(context, printoutValues[0], str, printoutValues[2], optionKeys[3] + "=" + printoutValues[0]) : new PrintoutMode(context, printoutValues[0], i4, printoutValues[2], optionKeys[3] + "=" + printoutValues[0]);
						optionPrintout.addValue(printoutMode);
						if (i1 == i3) {
							optionPrintout.setDefaultValue(printoutMode);
							try {
								optionPrintout.setValue(printoutMode, false);
							}
							catch (Exception exception1) {
								PrintersManager.reportException(exception1);
							}
						}
						i3++;
					}
				}
			}
			
			num = params[5].indexOf(";");
			if (num != -1)
			{
				i1 = Integer.parseInt(params[5].substring(num + 1));
				String colorAttributes[] = null;
				String colorAttribute = params[5].substring(0, num);
				if (colorAttribute.length() == 0) colorAttributes = new String[] {};
				else colorAttributes = colorAttribute.split("\\,"); 

				i3 = 0; 
				for(String attribute : colorAttributes) {
					num = attribute.indexOf("-");
					int from = Integer.parseInt(num < 0 ? attribute : attribute.substring(0, num));
					int to = Integer.parseInt(num < 0 ? attribute : attribute.substring(num + 1));
					for(int j = from; j <= to; j++) {
						String[] colorValues = lines_color.get(j).split("\\|");
						String str = colorValues[1];
						try {
							String str2 = str.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
							Class<R.string> cl = R.string.class;
							i4 = cl.getField(str2).getInt(null);
						}
						catch (Exception exception1) {
							i4 = 0;
						}
						PrinterOptionValueImpl printerOptionValue = i4 == 0 ? new PrinterOptionValueImpl(context, colorValues[0], str, optionKeys[4] + "=" + colorValues[0]) : new PrinterOptionValueImpl(context, colorValues[0], i4, optionKeys[4] + "=" + colorValues[0]);
						optionColor.addValue(printerOptionValue);
						if (i1 == i3) {
							optionColor.setDefaultValue(printerOptionValue);
							try {
								optionColor.setValue(printerOptionValue, false);
							}
							catch (Exception exception1) {
								PrintersManager.reportException(exception1);
							}
						}
						i3++;
					}
				}
			}

			num = params[6].indexOf(";");
			if (num != -1)
			{
				i1 = Integer.parseInt(params[6].substring(num + 1));
				String duplexAttributes[] = null;
				String duplexAttribute = params[6].substring(0, num);
				if (duplexAttribute.length() == 0) duplexAttributes = new String[] {};
				else duplexAttributes = duplexAttribute.split("\\,");
				
				i3 = 0; 
				for(String attribute : duplexAttributes) {
					num = attribute.indexOf("-");
					int from = Integer.parseInt(num < 0 ? attribute : attribute.substring(0, num));
					int to = Integer.parseInt(num < 0 ? attribute : attribute.substring(num + 1));
					for(int j = from; j <= to; j++) {
						String[] duplexValues = lines_duplex.get(j).split("\\|");
						String str = duplexValues[1];
						try {
							String str2 = str.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
							Class<R.string> cl = R.string.class;
							i4 = cl.getField(str2).getInt(null);
						}
						catch (Exception exception1) {
							i4 = 0;
						}
						// A third field "Rotated" marks back sides as turned; printing then
						// renders them bottom-up and reverses each band.
						boolean backRotate = (duplexValues.length > 2) && "Rotated".equals(duplexValues[2]);
						DuplexMode duplexMode = i4 == 0 ? new DuplexMode(context, duplexValues[0], str, backRotate, optionKeys[5] + "=" + duplexValues[0]) : new DuplexMode(context, duplexValues[0], i4, backRotate, optionKeys[5] + "=" + duplexValues[0]);
						optionDuplex.addValue(duplexMode);
						if (i1 == i3) {
							optionDuplex.setDefaultValue(duplexMode);
							try {
								optionDuplex.setValue(duplexMode, false);
							}
							catch (Exception exception1) {
								PrintersManager.reportException(exception1);
							}
						}
						i3++;
					}
				}
			}
		}
		catch (Exception exception)
		{
			PrintersManager.reportException(exception);
			exception.printStackTrace();
		}
		// Only paper, print mode, tray and duplex go to applyOption, each only when it received at
		// least one value.
		if (option.getValuesList().size() > 0)
			applyOption(option);
		if (optionPrintout.getValuesList().size() > 0)
			applyOption(optionPrintout);
		if (optionTray.getValuesList().size() > 0)
			applyOption(optionTray);
		if (optionDuplex.getValuesList().size() > 0)
			applyOption(optionDuplex);
	}

	/**
	 * Always returns true; success, failure or cancel is reported through jobMonitor.finishJob
	 * instead. Duplex padding may append a null page to the caller's pages vector.
	 */
	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> pages, int copies, JobMonitor jobMonitor) {
		Result result = Result.OK;
		jobMonitor.reset();
		
		if (drv_name == null) {
			result = Result.PRINTING_ERROR;
			ResultType resultType = ResultType.ERROR_PRINTER_UNSUPPORTED;
			resultType.setMessage(printerName);
			result.setResultType(resultType);
		} else {
			Bitmap bitmap = null;
			try {
				// tmp[0] selects the executable and data directories, tmp[2] names the filter
				// executable, and tmp[3] is searched for "h470".
				String[] tmp = drv_name.split("\\|");
				int x_dpi = this.getCurrentPrinterContext().getDpiX();
				int y_dpi = this.getCurrentPrinterContext().getDpiY();
				// Halves both axes together until both are at most 600, keeping their ratio:
				// 2400x1200 becomes 1200x600, then 600x300.
				while((x_dpi > 600) || (y_dpi > 600)) {
					x_dpi = x_dpi / 2;
					y_dpi = y_dpi / 2;
				}
				
				boolean isH470 = tmp[3].toLowerCase().indexOf("h470") != -1;
				// Over Bluetooth this model gets a third of the resolution, never below 100 dpi.
				// For example, 600 becomes 200.
				if (isH470 && transport.getClass().equals(LowBandwidthTransport.class)) {
					x_dpi = x_dpi / 3;
					if (x_dpi < 100) x_dpi = 100;
					y_dpi = y_dpi / 3;
					if (y_dpi < 100) y_dpi = 100;
				}

				boolean freeRam_ = false;
				int leftClip = 0;
				int rightClip = 0;
				int topClip = 0;
				int bottomClip = 0;
				int rmWClip_ = 0;
				int bandHeightClip_ = 0;
				int[] pixels = null;
				int bandGraphicHeight;
				// find the largest band height for which the band buffers fit into memory
				for (bandGraphicHeight = 1024; bandGraphicHeight > 4; bandGraphicHeight = bandGraphicHeight / 2) {
					try {
						MemoryUtils.gc();
						// Margins in points (1/72 inch) become device pixels; the right and bottom
						// formulas make rightClip and bottomClip margin sizes. A 612x792 page with
						// margins (18,16,594,756) at 300 dpi gives leftClip 75, rightClip 75,
						// rmWClip_ 2400, topClip 66, bottomClip 150 and bandHeightClip_ 3084.
						leftClip = this.getCurrentPrinterContext().getMargins().left * x_dpi / 72;
						rightClip = (this.getCurrentPrinterContext().getWidth() - this.getCurrentPrinterContext().getMargins().right) * x_dpi / 72;
						topClip = this.getCurrentPrinterContext().getMargins().top * y_dpi / 72;
						bottomClip = (this.getCurrentPrinterContext().getHeight() - this.getCurrentPrinterContext().getMargins().bottom) * y_dpi / 72;
						rmWClip_ = getCurrentPrinterContext().getWidth() * x_dpi / 72 - leftClip - rightClip;
						bandHeightClip_ = getCurrentPrinterContext().getHeight() * y_dpi / 72 - topClip - bottomClip;
						// Skips heights whose ARGB band, at 4 bytes a pixel, reaches 16 MiB: a
						// 4800-pixel width rules out 1024 rows (19,660,800 bytes) and takes 512.
						if (rmWClip_ * 4 * bandGraphicHeight >= 0x1000000) {
							continue;
						}
						// This bitmap and the pixel array reserve the band's memory; the bitmap is
						// recycled before the first band is rendered, while pixels is reused for
						// every band.
						bitmap = Bitmap.createBitmap(rmWClip_, bandGraphicHeight, Bitmap.Config.ARGB_8888);
						if (bitmap == null) {
							continue;
						}
						bitmap.getRowBytes();
						pixels = new int[rmWClip_ * bandGraphicHeight];
						// Allocates 64 KiB and a 1024x256 bitmap as a headroom probe; the height
						// is accepted only once both allocations succeed.
						if ((new byte[65536]) != null) {
							Bitmap bitmap2 = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (bitmap2 != null) {
								bitmap2.recycle();
								break;
							}
						}
					} 
					catch (OutOfMemoryError e) {
						// The band bitmap is released before the next, smaller try; if none had
						// been made, freeRam runs once, and only for heights under 256.
						if (bitmap != null) {
							bitmap.recycle();
							bitmap = null;
						} else if (!freeRam_ && (bandGraphicHeight < 256)) {
							MemoryUtils.freeRam();
							freeRam_ = true;
						}
						pixels = null;
					}
				}
				MemoryUtils.gc();
				// A null bitmap here means no height fit in memory.
				if (bitmap == null) {
					result = Result.PRINTING_ERROR;
					result.setResultType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				}
				if (result == Result.OK) {
					jobMonitor.startPrinting();
					if (transport instanceof HttpTransport) {
						((HttpTransport)this.transport).setCredentials(this.login, this.password);
					}
					// Runs once; it repeats only when a 426 reply switches an HTTP transport to a
					// secure connection.
					while (result == Result.OK) {
						File ijsserver_file = new File(DirectoryUtils.getExecutableDir(context, tmp[0]), tmp[2]);
						File ppd_file = new File(DirectoryUtils.getDataDir(context, tmp[0]), "ppd" + File.separator + drv_params);
						
						Paper papper = ((Paper)getCurrentPrinterContext().getPaperOption().getCurrentValue());
						PrinterOption printoutOption = getCurrentPrinterContext().getOption("printoutmode");
						PrintoutMode printoutMode = null;
						if (printoutOption != null) printoutMode = (PrintoutMode)printoutOption.getCurrentValue();
						PrinterOption trayOption = getCurrentPrinterContext().getOption("tray");
						Tray tray = null;
						if (trayOption != null) tray = (Tray)trayOption.getCurrentValue();
						PrinterOption duplexOption = getCurrentPrinterContext().getOption("duplexmode");
						DuplexMode duplexMode = null;
						if (duplexOption != null) duplexMode = (DuplexMode)duplexOption.getCurrentValue();
						PrinterOption colorOption = getCurrentPrinterContext().getOption("color_mode");
						if (colorOption != null) colorOption.getCurrentValue();
						PrinterOption paperTypeOption = getCurrentPrinterContext().getOption("papertype");
						if (paperTypeOption != null) {
							paperTypeOption.getCurrentValue();
						}
						String ijsServerParams = "";
						// Joins the comma lists of the paper, print mode, duplex and tray values
						// with spaces in that order, so "a,b" and "c" give "a b c". Color and
						// paper type values are read but add nothing.
						for (String element: papper.drv_params.split("\\,"))
							ijsServerParams = ijsServerParams + " " + element;
						for (String element: ((printoutMode == null) || (printoutMode.drv_params == null) ? new String[0] : printoutMode.drv_params.split("\\,")))
							ijsServerParams = ijsServerParams + " " + element;
						for (String element: ((duplexMode == null) || (duplexMode.drv_params == null) ? new String[0] : duplexMode.drv_params.split("\\,")))
							ijsServerParams = ijsServerParams + " " + element;
						for (String element: ((tray == null) || (tray.drv_params == null) ? new String[0] : tray.drv_params.split("\\,")))
							ijsServerParams = ijsServerParams + " " + element;
						ijsServerParams = ijsServerParams.trim();
						OutputStream ijsInput = transport.openOutputStream(false);
						// The filter gets the PPD path through its environment and all joined
						// parameters as one argument, and runs in its executable's directory.
						Process ijsProcess = Runtime.getRuntime().exec(new String[] { ijsserver_file.getAbsolutePath(), "1", "android", "document", "1", ijsServerParams}, new String[] { "ANDROID_ROOT=/system", "ANDROID_DATA=/data", "PPD=" + ppd_file.getAbsolutePath() } , ijsserver_file.getParentFile());
						if (ijsSession != null) ijsSession.interrupt();
						// For bjnp printers the session writes each printer command on its own.
						boolean skip_page_headers = transport.getUri().startsWith("bjnp://");
						ijsSession = new DriverIJS.StreamPump(skip_page_headers);
						ijsSession.attachStreams(ijsProcess.getInputStream(), ijsInput);
						// Single-element array lets the stderr reader thread store the filter's
						// error text, lines joined by newlines.
						final String[] ijsError_tmp = new String[1];
						final Process errorProcess = ijsProcess;
						Thread ijs_error_read_thread = new Thread()
						{
							@Override
							public void run()
							{
								try
								{
									DataInputStream errorStream = new DataInputStream(errorProcess.getErrorStream());
									String line;
									while ((line = errorStream.readLine()) != null) {
										if (ijsError_tmp[0] == null) ijsError_tmp[0] = line;
										else ijsError_tmp[0] = ijsError_tmp[0] + "\n" + line;
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
									PrintersManager.reportException(e);
								}
							}
						};
						ijs_error_read_thread.start();
						OutputStream os = ijsProcess.getOutputStream();
						
						try
						{
							RasterFile raster = new RasterFile(ppd_file, ijsServerParams);
							raster.writeFileHeader(os);
							// A duplex job with an odd page count gets a null page, so the last
							// sheet's back prints blank.
							if ((duplexMode != null) && (!duplexMode.getName().equals("None")) && (pages.size() % 2 == 1)) {
								pages.add(null);
							}
							// Each copy sends every page in order; a cancel stops the loops
							// between pages.
							for (int i = 0; (i < copies) && (jobMonitor.isCancelled() == false); i++)
								for (int pageIndex = 0; (pageIndex < pages.size()) && (jobMonitor.isCancelled() == false); pageIndex++)
								{
									jobMonitor.startPage(pageIndex);
									PageRenderer page = pages.elementAt(pageIndex);
									// Every page has the size of the printable area in pixels.
									raster.writePageHeader(os, rmWClip_ * 1, bandHeightClip_ * 1);
									jobMonitor.setPageProgress(pageIndex, 0);
									for (int tmpClip = 0; tmpClip < bandHeightClip_; )
									{
										int clippedBandHeight;
										// A band covers the remaining rows, capped at the current
										// height: 3084 rows at 1024 give bands of 1024, 1024, 1024
										// and 12.
										if ((clippedBandHeight = bandHeightClip_ - tmpClip) > bandGraphicHeight) {
											clippedBandHeight = bandGraphicHeight;
										}
										// Frees the previous band before rendering the next, so at
										// most one band bitmap is held at a time.
										if (bitmap != null) {
											bitmap.recycle();
											bitmap = null;
											MemoryUtils.gc();
										}
										try {
											if (page != null) {
												if ((duplexMode != null) && (duplexMode.isBackSideRotated()) && (pageIndex % 2 == 1))
												{
													// back side is rendered from the bottom of the page
													int bottom = bottomClip + bandHeightClip_;
													// Mirrors the page: the x range starts at rightClip
													// and bands run upward from the bottom. With the 300
													// dpi example, the first band covers rows 2210 to
													// 3234.
													bitmap = page.render(new Rect(rightClip, bottom - clippedBandHeight - tmpClip, rmWClip_ + rightClip, bottom - tmpClip));
												}
												else {
													bitmap = page.render(new Rect(leftClip, tmpClip + topClip, rmWClip_ + leftClip, tmpClip + topClip + clippedBandHeight));
												}
											} else {
												bitmap = Bitmap.createBitmap(rmWClip_, clippedBandHeight, Bitmap.Config.ARGB_8888);
												// A null padding page becomes a white band, as -1 is
												// opaque white in ARGB.
												bitmap.eraseColor(-1);
											}
										}
										catch (OutOfMemoryError e) {
											// retry the band with half the height
											MemoryUtils.gc();
											// tmpClip does not advance, so the same rows are
											// retried at the smaller height; the pixel array,
											// sized for the larger height, still fits.
											bandGraphicHeight = bandGraphicHeight / 2;
											if (bandGraphicHeight < 4)
												throw new Exception(this.context.getString(R.string.error_oom));
											continue;
										}
										
										bitmap.getPixels(pixels, 0, rmWClip_, 0, 0, rmWClip_, clippedBandHeight);
										if ((duplexMode != null) && (duplexMode.isBackSideRotated()) && (pageIndex % 2 == 1)) {
											// On rotated back sides, reversing the band's pixels
											// turns the band by 180 degrees, to match the
											// bottom-up rendering. Only the rows of this band are
											// reversed; the array may hold more.
											int bandPixels = rmWClip_ * clippedBandHeight;
											// For a 2x2 band, pixels a b c d become d c b a.
											for (int q = 0; q < bandPixels / 2; q++) {
												int temp = pixels[q];
												pixels[q] = pixels[(bandPixels - q - 1)];
												pixels[(bandPixels - q - 1)] = temp;
											}
										}

										// Sends the band's rows, placed at row tmpClip of the
										// page.
										raster.writePageStripe(os, pixels, tmpClip, clippedBandHeight, 1);
										tmpClip += clippedBandHeight;
										// Percent of rows sent: 2048 of 3084 rows gives 66.
										jobMonitor.setPageProgress(pageIndex, tmpClip * 100 / bandHeightClip_);
									}
								}
							// Closing the filter's input ends its raster stream; waiting for the
							// filter and then the pump lets all output reach the transport before
							// errors are checked.
							os.close();
							ijsProcess.waitFor();
							while (ijsSession.isAlive()) { Thread.yield();
							}
							Exception exceptionTemp = ijsSession.getError();
							if (exceptionTemp != null) throw exceptionTemp;
						}
						catch (Exception exception) {
							// The filter may still wait for raster data on its input; it is ended so
							// that the session sees the end of its output.
							ijsProcess.destroy();
							while (ijsSession.isAlive()) Thread.yield(); 
							// Stderr text, if any, becomes the message, unless the exception is
							// the pump's own error, which is rethrown unchanged.
							if ((ijsError_tmp[0] != null) && (exception != ijsSession.getError()))
								throw new Exception(ijsError_tmp[0], exception);
							throw exception;
						}
						ijsInput.flush();
						try
						{
							// Failures the transport records without throwing become a transport
							// error.
							String ijsError = transport.getError();
							if (ijsError != null) {
								result = Result.PRINTING_ERROR;
								ResultType resultType = ResultType.ERROR_TRANSPORT;
								resultType.setMessage(ijsError);
								result.setResultType(resultType);
							}
						}
						catch (Exception e)
						{
							String message = e.getMessage();
							// A 426 on a plain HTTP connection retries the whole job securely; the
							// finally block still closes the transport first.
							if ((message != null) && (message.indexOf("HTTP error 426") > 0) && (transport instanceof HttpTransport) && !((HttpTransport)transport).isSecure()) {
								// the server asks for a secure connection, so the job is sent again
								((HttpTransport)transport).setSecure(true);
								continue;
							}
							// Errors other than 401 go to the outer catch; a 401 ends the job as
							// unauthorized.
							if ((message == null) || (message.indexOf("HTTP error 401") <= 0))
								throw e;
							result = Result.PRINTING_ERROR;
							ResultType.ERROR_UNAUTHORIZED.setMessage(e.getMessage());
							result.setResultType(ResultType.ERROR_UNAUTHORIZED);
							break;
						}
						finally
						{
							// Runs after each pass; a failure to close turns the result into an
							// internal error.
							try {
								transport.close();
							}
							catch (Exception e) {
								result = Result.PRINTING_ERROR;
								ResultType resultType = ResultType.ERROR_INTERNAL;
								resultType.setMessage(e.getMessage());
								result.setResultType(resultType);
							}
						}
						// Leaves after one pass unless a 426 retry took the continue above.
						break;
					}
				}

			}
			catch (Exception e) {
				e.printStackTrace();
				result = Result.PRINTING_ERROR;
				String errorMessage = e.getMessage();
				ResultType resultType = ResultType.ERROR_INTERNAL;
				// Connection failure messages map to an unreachable printer; any other message
				// stays an internal error.
				if ((errorMessage != null) && ((errorMessage.contains("failed to connect")) || (errorMessage.contains("Connection timed out")) || (errorMessage.contains("Host is down")))) {
					resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				resultType.setMessage(errorMessage);
				result.setResultType(resultType);
				PrintersManager.reportException(e);
			}
			finally
			{
				// Releases the last band bitmap on every path.
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
		// A cancel overrides the result, and the page count includes any padding page.
		jobMonitor.finishJob(jobMonitor.isCancelled() ? Result.CANCEL : result, pages.size(), 0);
		return true;
	}
}

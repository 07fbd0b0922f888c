/*
 * Builds a printer driver from a bundled asset data file and prints through an external IJS server
 * process. The constructor reads the driver line, one model line and four blank-line-separated
 * sections (paper, tray, print mode, duplex). From these it fills the option groups and sets
 * modelKey, stpOptions and stpEnv. checkPrintAllowed picks a resolution and a band height that
 * fits in memory, starts the IJS process, passes it key=value parameters, and feeds each page as
 * rendered RGB rows. A StreamPump thread copies the process output to the transport stream, and
 * the send loop waits on the pump after every IJS command. IJSException builds its message from
 * bytes left in the pump buffer.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torrofen.printhandutils.DirectoryUtils;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrinterOptionValue;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.printerparameters.Tray;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.LowBandwidthTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.hammermill.premium.R;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.util.MemoryUtils;
import common.print.api.system.IjsClient;
import logging.ErrorLogger;

import java.io.BufferedReader;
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

public class DriverIJS extends Driver {
	
	/**
	 * Formats inch values for the default PaperSize parameter; Locale.US keeps a dot as decimal
	 * separator on any device locale, so 612 points gives 612/72 = "8.50".
	 */
	private static final DecimalFormat TWO_DECIMAL_FORMAT = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
	
	/**
	 * Holds the driver line plus '|' plus the model name; stays null if the constructor fails
	 * before it is set, and checkPrintAllowed then reports the printer as unsupported.
	 */
	protected String modelKey;
	/**
	 * Comma-separated key=value pairs sent to the IJS server as parameters for every job; null
	 * when there are none.
	 */
	protected String stpOptions;
	protected StreamPump pump;
	
	/**
	 * Environment for the IJS process; set only for gutenprint driver lines, otherwise null.
	 */
	String[] stpEnv;
	
	/**
	 * getMessage blocks until the pump thread has ended, so the buffer no longer changes, then
	 * reports any bytes still unflushed in it; after a successful final flush bufferLength is 0
	 * and the message is just "IJS Error".
	 */
	class IJSException extends Exception {
		@Override
		public String getMessage() {
			while (pump.isAlive()) {
  				Thread.yield();
  			}
			synchronized (pump) {
				String msg = new String(pump.buffer, 0, pump.bufferLength);
				if (msg.length() > 0) msg = "IJS Error: " + msg; 
				else msg = "IJS Error";
				return msg;
			}
		}
	}
	
	/**
	 * Copies input to output on its own thread, collecting 4096-byte reads in an 8192-byte buffer
	 * and writing only when the next read would overflow it and at end of stream.
	 */
	static class StreamPump extends Thread {
		InputStream input;
		OutputStream output;
		/**
		 * Read by IJSException under the pump's lock; bufferLength counts the valid bytes from
		 * index 0.
		 */
		final byte[] buffer = new byte[8192];
		int bufferLength = 0;
		/**
		 * reading and readStartTime are set around each blocking read and only read by isStalled,
		 * both under the pump's lock.
		 */
		boolean reading;
		Exception error;
		long readStartTime;
		/**
		 * When true, each flush is split at command headers so every command reaches the output in
		 * its own write.
		 */
		boolean rawMode;
		
		public StreamPump(boolean rawMode) {
			super();
			this.rawMode	= rawMode;
		}
		
		/**
		 * Marks the read under the lock but performs the read outside it, so isStalled never waits
		 * on a blocked read; returns -1 at end of stream.
		 */
		int readChunk(byte[] buffer) throws IOException {
			int length;
			synchronized (this) {
				reading = true;
				readStartTime = System.currentTimeMillis();
			}
			length = input.read(buffer);
			synchronized (this) {
				reading = false;
			}
			return length;
		}
		
		/**
		 * Streams must be set before start() so run() sees them; because a Thread can be started
		 * only once, each pump takes one pair of streams.
		 */
		public void attachStreams(InputStream input, OutputStream output) {
			this.input 		= input;
			this.output 	= output;
			start();
		}
		
		/**
		 * On a write failure the exception is stored in error, false is returned and bufferLength
		 * is left unchanged; on success the buffer is emptied.
		 */
		boolean flushBuffer() {
			try {
				if (rawMode) {
					// split the output before each command header so that every command is written separately
					int lastLE = 0;
					for (int i = 0; i < bufferLength; i++) {
						// Splits before an ESC '[' 'K' header followed by the bytes 2, 0, 0; the
						// lastLE < i test avoids writing an empty segment when a header sits at
						// the current start.
						if (buffer[i] == 27 && (i + 5) < bufferLength && buffer[i + 1] == '[' && buffer[i + 2] == 'K' && buffer[i + 3] == 2 && buffer[i + 4] == 0 && buffer[i + 5] == 0 && lastLE < i) {
							output.write(buffer, lastLE, i - lastLE);
							output.flush();
							lastLE = i;
						} else if (buffer[i] == '<' && (i + 5) < bufferLength && buffer[i + 1] == '?' && buffer[i + 2] == 'x' && buffer[i + 3] == 'm' && buffer[i + 4] == 'l' && buffer[i + 5] == ' ' && lastLE < i) {
							output.write(buffer, lastLE, i - lastLE);
							output.flush();
							lastLE = i;
						}
					}
					// The tail after the last header is written without a flush of its own.
					if (lastLE < bufferLength) output.write(buffer, lastLE, bufferLength - lastLE);
				} else {
					output.write(buffer, 0, bufferLength);
				}
                 
				bufferLength = 0;
				return true;
			} catch (Exception e) {
				error = e;
			}
			return false;
		}
		
		/**
		 * Only flushBuffer sets this; a read failure in run() is logged instead, so error stays
		 * null in that case.
		 */
		Exception getError() {
			return error;
		}
		
		/**
		 * True once the thread has sat inside a read for more than 10 ms, which the sender takes
		 * as the process having drained its input; a finished thread never counts as stalled.
		 */
		boolean isStalled() {
			if (!isAlive()) return false;
			synchronized (this) {
				if (reading && (System.currentTimeMillis() - readStartTime) > 10) {
					return true;
				}
				return false;
			}
		}
		
		@Override
		public void run() {
			try {
				byte[] chunk = new byte[4096];
				while (true) {
					int length;
					length = readChunk(chunk);
					if (length == -1) break;
					// A read returns at most 4096 bytes, so after a flush the chunk always fits:
					// with 6000 bytes buffered and 3000 read, 9000 > 8192 triggers a flush and the
					// chunk is copied to index 0.
					if ((bufferLength + length) > buffer.length) {
						// A failed write ends the thread with error set, which the sender sees
						// once isAlive() turns false.
						if (!flushBuffer()) return;
					}
					System.arraycopy(chunk, 0, buffer, bufferLength, length);
					bufferLength += length;
				}
				// Final flush at end of stream; a failure here is recorded in error.
				flushBuffer();
			} catch (Exception e) {
				e.printStackTrace();
				ErrorLogger.log("", "", e);
			}
		}
		
	}
	
	/**
	 * model_name text before the first '|' names the asset printservice/<name>.dat, and the number
	 * after the last '|' is the 1-based line number of this model's line in that file.
	 */
	public DriverIJS(String model_name, String optional_attributes, Transport transport, Context context) {
 		super(model_name, optional_attributes, transport, context);
 		
		optional_attributes.indexOf(" series");
		// Parsed outside the try, so a bad number makes the constructor throw instead of being
		// logged.
		final int driver_index = Integer.parseInt(model_name.substring(model_name.lastIndexOf("|") + 1));
		
		// Groups are created before the try so that whatever was parsed before a failure can still
		// be applied at the end.
		PrinterOption paperGroup = new PrinterOption(context, "paper", R.string.parameter_paper, true);
		PrinterOption trayGroup = new PrinterOption(context, "tray", R.string.parameter_tray, false);
		PrinterOption printoutGroup = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
		PrinterOption duplexGroup = new PrinterOption(context, "duplexmode", R.string.parameter_duplexmode, false);

		try {
			String ppd_fname = model_name.substring(0, model_name.indexOf("|"));
	    	InputStream raw_stream = context.getAssets().open("printservice/" + ppd_fname + ".dat");
			InputStreamReader raw_stream_redaer = new InputStreamReader(raw_stream);
			BufferedReader buffered_raw_stream_reader = new BufferedReader(raw_stream_redaer, 8192);
			String line = null;
			String model_line = null;
			Vector<String> paper_data = null;
			Vector<String> tray_data = null;
			Vector<String> printout_data = null;
			Vector<String> duplex_data = null;
			String[] tokens = null;
			String[] model_tokens = null;
			
			// The first line is the driver line; the second is read and discarded.
			line = buffered_raw_stream_reader.readLine();
			String driver_line = line;
			buffered_raw_stream_reader.readLine();

			for (int i = (driver_index - 1) - 1; i > 0; i--) {
				model_line = buffered_raw_stream_reader.readLine();
				if (model_line == null || model_line.length() <= 0) break;
			}
			// skip the remaining model lines up to the next empty line
			while (true) {
				line = buffered_raw_stream_reader.readLine();
				if (line == null || line.length() <= 0) break;
			}

			// Each section's list index is the line's 0-based position within its section, which
			// is what the model line's range fields refer to.
			paper_data = new Vector<String>();
			while (true) {
				line = buffered_raw_stream_reader.readLine();
				if (line == null || line.length() <= 0) break;
				paper_data.add(line);
			}
			
			tray_data = new Vector<String>();
			while (true) {
				line = buffered_raw_stream_reader.readLine();
				if (line == null || line.length() <= 0) break;
				tray_data.add(line);
			}
			
			printout_data = new Vector<String>();
			while (true) {
				line = buffered_raw_stream_reader.readLine();
				if (line == null || line.length() <= 0) break;
				printout_data.add(line);
			}
			
			duplex_data = new Vector<String>();
			while (true) {
				line = buffered_raw_stream_reader.readLine();
				if (line == null || line.length() <= 0) break;
				duplex_data.add(line);
			}
			
			int default_paper = 0;
			String[] rdefault_papers = new String[] {};
			int default_tray = 0;
			String[] rdefault_tray = new String[] {};
			int default_printout = 0;
			String[] rdefault_printout = new String[] {};
			int default_duplex = 0;
			String[] rdefault_duplex = new String[] {};
			
			// tokens[0] of the driver line keys the data directory and tokens[1] carries the
			// version text.
			tokens = driver_line.split("\\|");
			model_tokens = model_line.split("\\|");
			// A ';' in the model name starts a suffix that is dropped from modelKey.
			int ambiguity_index = model_tokens[0].indexOf(";");
			// Builds the whole driver line plus the model name with any ";..." suffix removed.
			// checkPrintAllowed later splits this on '|' and reads parts 0, 2 and 3, so the driver line
			// must keep that field order.
			modelKey = driver_line + "|" + (ambiguity_index < 0 ? model_tokens[0] : model_tokens[0].substring(0, ambiguity_index));
			if (driver_line.indexOf("gutenprint") >= 0) {
				// Trims trailing characters above '9', so "5.2.14a" becomes STP_VERSION=5.2.14.
				int j = tokens[1].length() - 1;
				while (tokens[1].charAt(j) > '9') j--;
				String stp_version = "STP_VERSION=" + tokens[1].substring(0, j + 1);
				stpOptions = stp_version;
				// Points the child process at this driver's data directory.
				String[] local_stpEnv = new String[] { "STP_DATA_PATH=" + DirectoryUtils.getDataDir(context, tokens[0]).getAbsolutePath() };
				stpEnv = local_stpEnv;
			} else {
				stpOptions = null;
				stpEnv = null;
			}
			
			// An optional sixth model field adds extra options, joined with a comma. checkPrintAllowed
			// splits stpOptions on ',' and '=', so each entry must be a "key=value" pair.
			if (model_tokens.length > 5) stpOptions = stpOptions == null ? model_tokens[5] : stpOptions + "," + model_tokens[5];
			
			buffered_raw_stream_reader.close();
			
			ambiguity_index = model_tokens[1].indexOf(";");
			default_paper = Integer.parseInt(model_tokens[1].substring(ambiguity_index + 1));
			String paper_string = model_tokens[1].substring(0, ambiguity_index);
			if (paper_string.length() == 0) {
				rdefault_papers = new String[] {};
			} else {
				rdefault_papers = paper_string.split("\\,");
			}
			
			int count = 0;
			String tmp = null;

			Paper a4 = null;
			Paper letter = null;
			Paper default_paper_parameter = null;
			for (int i = 0; i < rdefault_papers.length; i++) {
				// An entry is either "a" or "a-b", and both bounds are inclusive.
				int begin = (tmp = rdefault_papers[i]).indexOf("-") < 0 ? Integer.parseInt(rdefault_papers[i]) : Integer.parseInt(rdefault_papers[i].substring(0, tmp.indexOf("-")));
				int end = (tmp = rdefault_papers[i]).indexOf("-") < 0 ? Integer.parseInt(rdefault_papers[i]) : Integer.parseInt(rdefault_papers[i].substring(tmp.indexOf("-") + 1));
				for (int j = begin; j <= end; j++) {
					String line_data = paper_data.get(j);
					// Paper lines read id|name|"width height"|"left lower right upper"|optional
					// driver parameters, in points (72 per inch).
					tokens = line_data.split("\\|");

					Rect domain = null;
					float paper_width = 0;
					float paper_height = 0;
					float left = 0;
					float upper = 0;
					float right = 0;
					float bottom = 0;
					Paper paper = null;

					String dimensions[] = tokens[2].split("\\ ");
					paper_width = Float.parseFloat(dimensions[0]);
					paper_height = Float.parseFloat(dimensions[1]);
					
					String[] bborders = tokens[3].split("\\ ");
					left = Float.parseFloat(bborders[0]);
					upper = Float.parseFloat(bborders[1]);
					right = Float.parseFloat(bborders[2]);
					bottom = Float.parseFloat(bborders[3]);

					RectF imgarea = new RectF(left, upper, right, bottom);
					// Flips the vertical axis to a top-left origin: on an 842-high sheet with area
					// "18 30 577 800", domain top is 842-800 = 42 and bottom is 842-30 = 812.
					domain = new Rect(Math.round(imgarea.left), Math.round(paper_height - imgarea.bottom), Math.round(imgarea.right), Math.round(paper_height - imgarea.top));
					
					// Turns the display name into a resource field name: "A4 (Borderless)" becomes
					// paper_a4_borderless, looked up by reflection; a missing field leaves the id
					// at 0 and the raw name is used.
					String temp_paper_name = tokens[1].toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
					int paper_id = 0;
					
					try {
						paper_id = R.string.class.getField("paper_" + temp_paper_name).getInt(null);
					} catch (Exception ex) {}
					
					if (paper_id != 0) {
						// Without a fifth field the driver parameter defaults to the size in
						// inches, e.g. 612x792 points gives "PaperSize=8.50x11.00".
						paper = new Paper(context, tokens[0], paper_id, Math.round(paper_width), Math.round(paper_height), domain, tokens.length > 4 ? tokens[4]
								: "PaperSize=" + TWO_DECIMAL_FORMAT.format(paper_width / 72.0) + "x" + TWO_DECIMAL_FORMAT.format(paper_height / 72.0));
					} else {
						paper = new Paper(context, tokens[0], tokens[1], Math.round(paper_width), Math.round(paper_height), domain, tokens.length > 4 ? tokens[4]
								: "PaperSize=" + TWO_DECIMAL_FORMAT.format(paper_width / 72.0) + "x" + TWO_DECIMAL_FORMAT.format(paper_height / 72.0));
					}
					
					if (paper.getId().equalsIgnoreCase("a4")) {
						a4 = paper;
					}
					if (paper.getId().equalsIgnoreCase("letter")) {
						letter = paper;
					}
					
					// count advances for every paper, so the default is picked by position across
					// all listed ranges.
					if (default_paper != count++) {
						// skip
					} else {
						default_paper_parameter = paper;
					}
					paperGroup.addValue(paper);
				}
			}
			
			// Sorting happens after the default is chosen; the default is held by reference, so
			// its position does not matter.
			paperGroup.sortValues();
			// When both A4 and Letter exist, choosePaper replaces the default taken from
			// the data file.
			if (letter != null && a4 != null) {
				default_paper_parameter = choosePaper(a4, letter);
			}
			
			// If the default index exceeds the number of papers, default_paper_parameter is still
			// null here.
			paperGroup.setDefaultValue((PrinterOptionValue) default_paper_parameter);
			try {
				paperGroup.setValue((PrinterOptionValue) default_paper_parameter, false);
			} catch (Exception e) {
				e.printStackTrace();
				ErrorLogger.log("", "", e);
			}
			
			// Tray lines read id|name|driver parameters, with the same range and default syntax;
			// their resource names carry no prefix.
			ambiguity_index = model_tokens[2].indexOf(";");
			default_tray = Integer.parseInt(model_tokens[2].substring(ambiguity_index + 1));
			String reverse_trays = model_tokens[2].substring(0, ambiguity_index);
			if (reverse_trays.length() == 0) {
				rdefault_tray = new String[] {};
			} else {
				rdefault_tray = reverse_trays.split("\\,");
			}
			
			count = 0;
			for (int i = 0; i < rdefault_tray.length; i++) {
				
				int begin = (tmp = rdefault_tray[i]).indexOf("-") < 0 ? Integer.parseInt(rdefault_tray[i]) : Integer.parseInt(rdefault_tray[i].substring(0, tmp.indexOf("-")));
				int end = (tmp = rdefault_tray[i]).indexOf("-") < 0 ? Integer.parseInt(rdefault_tray[i]) : Integer.parseInt(rdefault_tray[i].substring(tmp.indexOf("-") + 1));

				for (int j = begin; j <= end; j++) {

					String line_data = (String) tray_data.get(j);
					tokens = line_data.split("\\|");
					
					String temp_tray_name = tokens[1].toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
					int tray_id = 0;
					
					try {
						tray_id = R.string.class.getField(temp_tray_name).getInt(null);
					} catch (Exception ex) {}
					
					Tray tray = null;
					if (tray_id == 0) {
						tray = new Tray(context, tokens[0], tokens[1], tokens[2]);
					} else {
						tray = new Tray(context, tokens[0], tray_id, tokens[2]);
					}
					trayGroup.addValue(tray);
					if (default_tray == count++) {
						trayGroup.setDefaultValue((PrinterOptionValue) tray);
						try {
							trayGroup.setValue((PrinterOptionValue) tray, false);
						} catch (Exception e) {
							e.printStackTrace();
							ErrorLogger.log("", "", e);
						}
					}
				}
			}
			
			// Print mode lines read id|name|resolution|driver parameters; an empty resolution is
			// replaced with "300".
			ambiguity_index = model_tokens[3].indexOf(";");
			default_printout = Integer.parseInt(model_tokens[3].substring(ambiguity_index + 1));
			String reverse_printout = model_tokens[3].substring(0, ambiguity_index);
			if (reverse_printout.length() == 0) {
				rdefault_printout = new String[] {};
			} else {
				rdefault_printout = reverse_printout.split("\\,");
			}
			
			count = 0;
			for (int i = 0; i < rdefault_printout.length; i++) {

				int begin = (tmp = rdefault_printout[i]).indexOf("-") < 0 ? Integer.parseInt(rdefault_printout[i]) : Integer.parseInt(rdefault_printout[i].substring(0, tmp.indexOf("-")));
				int end = (tmp = rdefault_printout[i]).indexOf("-") < 0 ? Integer.parseInt(rdefault_printout[i]) : Integer.parseInt(rdefault_printout[i].substring(tmp.indexOf("-") + 1));

				for (int j = begin; j <= end; j++) {
					PrintoutMode printout = null;

					String line_data = (String) printout_data.get(j);
					tokens = line_data.split("\\|");
					
					if (tokens[2].length() == 0) {
						tokens[2] = "300";
					}
					
					String temp_printout_name = tokens[1].toLowerCase();
					temp_printout_name = temp_printout_name.replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
					int printout_id = 0;
					
					try {
						printout_id = R.string.class.getField(temp_printout_name).getInt(null);
					} catch (Exception ex) {}
					
					if (printout_id == 0) {
						printout = new PrintoutMode(context, tokens[0], tokens[1], tokens[2], tokens[3]);
					} else {
						printout = new PrintoutMode(context, tokens[0], printout_id, tokens[2], tokens[3]);
					}
					printoutGroup.addValue(printout);
					if (default_printout != count++) {
						// skip
					} else {
						printoutGroup.setDefaultValue((PrinterOptionValue) printout);
						try {
							printoutGroup.setValue((PrinterOptionValue) printout, false);
						} catch (Exception e) {
							e.printStackTrace();
							ErrorLogger.log("", "", e);
						}
					}
				}
			}
			
			// Duplex lines read id|name|driver parameters.
			ambiguity_index = model_tokens[4].indexOf(";");
			default_duplex = Integer.parseInt(model_tokens[4].substring(ambiguity_index + 1));
			String reverse_duplex = model_tokens[4].substring(0, ambiguity_index);
			if (reverse_duplex.length() == 0) {
				rdefault_duplex = new String[] {};
			} else {
				rdefault_duplex = reverse_duplex.split("\\,");
			}
			
			count = 0;
			for (int i = 0; i < rdefault_duplex.length; i++) {
				int begin = (tmp = rdefault_duplex[i]).indexOf("-") < 0 ? Integer.parseInt(rdefault_duplex[i]) : Integer.parseInt(rdefault_duplex[i].substring(0, tmp.indexOf("-")));
				int end = (tmp = rdefault_duplex[i]).indexOf("-") < 0 ? Integer.parseInt(rdefault_duplex[i]) : Integer.parseInt(rdefault_duplex[i].substring(tmp.indexOf("-") + 1));

				for (int j = begin; j <= end; j++) {
					DuplexMode duplex = null;

					line = duplex_data.get(j);
					tokens = line.split("\\|");

					String temp_duplex_name = tokens[1].toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
					int duplex_id = 0;
					
					try {
						duplex_id = R.string.class.getField(temp_duplex_name).getInt(null);
					} catch (Exception ex) {}
					
					if (duplex_id == 0 ) {
						duplex = new DuplexMode(context, tokens[0], tokens[1], false, tokens[2]);
					} else {
						duplex = new DuplexMode(context, tokens[0], duplex_id, false, tokens[2]);
					}
					duplexGroup.addValue(duplex);
					if (default_duplex != count++) {
						// skip
					} else {
						duplexGroup.setDefaultValue((PrinterOptionValue) duplex);
						try {
							duplexGroup.setValue((PrinterOptionValue) duplex, false);
						} catch (Exception e) {
							e.printStackTrace();
							ErrorLogger.log("", "", e);
						}
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLogger.log("", "", e);
		}
		
		// Only groups that received values are applied, in the order paper, print mode, tray,
		// duplex.
		if (paperGroup.getValuesList().size() > 0) {
			applyOption(paperGroup);
		}
		
		if (printoutGroup.getValuesList().size() > 0) {
			applyOption(printoutGroup);
		}
		
		if (trayGroup.getValuesList().size() > 0) {
			applyOption(trayGroup);
		}
		
		if (duplexGroup.getValuesList().size() > 0) {
			applyOption(duplexGroup);
		}
 	}
	
	/**
	 * Always returns true; the outcome goes to the JobMonitor through finish(), where cancellation
	 * overrides any other result.
	 */
	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> pages, int copies, JobMonitor pi) {
		Result result = Result.OK;
		
		pi.start();
		
		int pagesPrinted = 0;
		
		if (modelKey == null) {
			result = Result.PRINTING_ERROR;
			ResultType unsupported = ResultType.ERROR_PRINTER_UNSUPPORTED;
			unsupported.setMessage(printerName);
			result.setError(unsupported);
			pi.finish(pi.needCancel() ? Result.CANCEL
					: result, pages.size(), pagesPrinted);
			return true;
		}
		
		Bitmap page_upload_buf = null;
		try {
			IjsClient ijs = null;
			// modelParts[0] keys the executable directory, modelParts[2] is the executable's file
			// name and modelParts[3] is tested for "h470".
			String[] modelParts = modelKey.split("\\|");
			
			// Lower bound for band height in the memory probe.
			int auto_max_sz = 4;
			int res_x = getCurrentPrinterContext().getResolutionX();
			int res_y = getCurrentPrinterContext().getResolutionY();
			int band_height = 1024;
			int top_margin = 0;
			int bottom_margin = 0;
			int left_margin = 0;
			int right_margin = 0;
			int page_width = 0;
			int page_height = 0;
			int line_size = 0;
			
			byte[] page_upload_buf_bytes = null;
			
			// Halves both axes together until neither exceeds 600 dpi: 1200x2400 becomes 600x1200,
			// then 300x600.
			while (res_x > 600 || res_y > 600) {
				res_x /= 2;
				res_y /= 2;
			}
			
			// For an h470 model on the low-bandwidth transport, resolution is divided by 3 with a
			// floor of 100, so 300 becomes 100 and 150 becomes 100.
			if (modelParts[3].toLowerCase().indexOf("h470") >= 0 && transport.getClass().equals(LowBandwidthTransport.class)) {
				if ((res_x /= 3) < 100) res_x = 100;
				if ((res_y /= 3) < 100) res_y = 100;
			}
			
			// find the tallest band that fits into memory
			while (band_height > auto_max_sz) {
				MemoryUtils.freeMemory();

				// Points are converted to pixels with res/72, so an 18-point left edge at 300 dpi
				// is 75 pixels.
				left_margin = getCurrentPrinterContext().getImageArea().left * res_x / 72;
				right_margin = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) * res_x / 72;
				top_margin = getCurrentPrinterContext().getImageArea().top * res_y / 72;
				bottom_margin = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) * res_y / 72;

				page_width = getCurrentPrinterContext().getPaperWidth() * res_x / 72 - left_margin - right_margin;
				page_height = getCurrentPrinterContext().getPaperHeight() * res_y / 72 - top_margin - bottom_margin;

				// Rejects bands of 16 MiB or more of ARGB data: a 2400-pixel width keeps 1024 rows
				// (9,830,400 bytes), while 5000 pixels needs 20,480,000 and drops to 512.
				if (page_width * 4 * band_height >= 16777216) {
					band_height /= 2;
					continue;
				}
				
				try {
					// Probes memory by allocating the band bitmap, its byte copy and a spare
					// 1024x256 bitmap; only when all three succeed does the loop exit with
					// page_upload_buf kept.
					page_upload_buf = Bitmap.createBitmap(page_width, band_height, Bitmap.Config.ARGB_8888);
					if (page_upload_buf == null) {
						band_height /= 2;
						continue;
					}
					line_size = page_upload_buf.getRowBytes();
					page_upload_buf_bytes = new byte[line_size * band_height];
					Bitmap test_buf = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
					if (test_buf != null) {
						test_buf.recycle();
						break;
					}
					band_height /= 2;
					continue;
				} catch (OutOfMemoryError outofmem) {}
				
				// Reached after an OutOfMemoryError: frees this pass's buffers before trying half
				// the height.
				if (page_upload_buf != null) {
					page_upload_buf.recycle();
					page_upload_buf = null;
				}
				page_upload_buf_bytes = null;
				
				band_height /= 2;
			}
			MemoryUtils.freeMemory();
			if (page_upload_buf == null) {
				result = Result.PRINTING_ERROR;
				result.setError(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			if (result == Result.OK) {
				pi.startingPrintJob();
				
				if (transport instanceof HttpTransport) {
					((HttpTransport) transport).setCredentials(login, password);
				}
				// Runs one attempt per pass; it repeats only when the server answers HTTP 426 and
				// the transport is switched to secure.
				Page_Loop: while (result == Result.OK) {

					OutputStream output = transport.getOutputStream(false);
					// Fixed parameters for an 8-bit, 3-channel RGB raster of the computed size and
					// resolution; each entry is split on '=' into key and value.
					String[] str_opt_array = new String[7];
					str_opt_array[0] = "OutputFD=2";
					str_opt_array[1] = "NumChan=3";
					str_opt_array[2] = "BitsPerSample=8";
					str_opt_array[3] = "ColorSpace=DeviceRGB";
					str_opt_array[4] = "Width="+String.valueOf(page_width);
					str_opt_array[5] = "Height="+String.valueOf(page_height);
					str_opt_array[6] = "Dpi="+res_x+"x"+res_y;
					
					// Parameters go in this order: fixed, model options, print mode, duplex, tray,
					// paper; empty entries are skipped only in the last four lists.
					String[] stp_opt_array = stpOptions == null ? new String[] {} : stpOptions.split("\\,");
					String[] paperStpOptions = ((Paper) getCurrentPrinterContext().getPaperOption().getValue()).drv_params.split("\\,");
					String[] printoutmodeStpOptions = null;
					PrinterOption printoutmodeGroup = getCurrentPrinterContext().getOption("printoutmode");
					if (printoutmodeGroup != null) {
						if (((PrintoutMode)printoutmodeGroup.getValue()).drv_params != null) {
							printoutmodeStpOptions = ((PrintoutMode)printoutmodeGroup.getValue()).drv_params.split("\\,");
						} else {
							printoutmodeStpOptions = new String[] {}; 
						}
					} else {
						printoutmodeStpOptions = new String[] {}; 
					}
					String[] duplexmodeStpOptions = null;
					PrinterOption duplexmodeGroup = getCurrentPrinterContext().getOption("duplexmode");
					if (duplexmodeGroup != null) {
						if (((DuplexMode)duplexmodeGroup.getValue()).drv_params != null) {
							duplexmodeStpOptions = ((DuplexMode)duplexmodeGroup.getValue()).drv_params.split("\\,");
						} else {
							duplexmodeStpOptions = new String[] {}; 
						}
					} else {
						duplexmodeStpOptions = new String[] {}; 
					}
					String[] trayStpOptions = null;
					PrinterOption trayGroup = getCurrentPrinterContext().getOption("tray");
					if (trayGroup != null) {
						if (((Tray)trayGroup.getValue()).drv_params != null) {
							trayStpOptions = ((Tray)trayGroup.getValue()).drv_params.split("\\,");
						} else {
							trayStpOptions = new String[] {}; 
						}
					} else {
						trayStpOptions = new String[] {}; 
					}
					File exec_location = DirectoryUtils.getExecutableDir(context, modelParts[0]);
					// A new IJS process is started for every attempt, with the model's
					// environment.
					ijs = new IjsClient(new File(exec_location, modelParts[2]), stpEnv);

					if (pump != null) pump.interrupt();

					pump = new StreamPump(transport.getAddress().startsWith("bjnp://"));
					// The pump carries the process output to the transport, so page data flows
					// page, sendData, process, pump, transport.
					pump.attachStreams(ijs.outputStream, output);

					try {
						// handshake, open and beginJob must succeed in this order; a false result
						// raises IJSException, whose message is taken from the pump.
						if (!ijs.handshake()) throw new IJSException();
						if (!ijs.open()) throw new IJSException();
						if (!ijs.beginJob(0)) throw new IJSException();

						for (int j = 0; j < str_opt_array.length; j++) {
							String[] param = str_opt_array[j].split("\\=");
							if (!ijs.setParam(0, param[0], param[1])) throw new IJSException();
						}
						for (int j = 0; j < stp_opt_array.length; j++) {
							String[] param = stp_opt_array[j].split("\\=");
							if (!ijs.setParam(0, param[0], param[1])) throw new IJSException();
						}
						for (int j = 0; j < printoutmodeStpOptions.length; j++) {
							if (!printoutmodeStpOptions[j].equals("")) {
								String[] param = printoutmodeStpOptions[j].split("\\=");
								// The Quality:SpeedMech key is never passed to the server.
								if (!"Quality:SpeedMech".equals(param[0]) && !ijs.setParam(0, param[0], param[1])) throw new IJSException();
							}
						}
						for (int j = 0; j < duplexmodeStpOptions.length; j++) {
							if (!duplexmodeStpOptions[j].equals("")) {
								String[] param = duplexmodeStpOptions[j].split("\\=");
								if (!ijs.setParam(0, param[0], param[1])) throw new IJSException();
							}
						}
						for (int j = 0; j < trayStpOptions.length; j++) {
							if (!trayStpOptions[j].equals("")) {
								String[] param = trayStpOptions[j].split("\\=");
								if (!ijs.setParam(0, param[0], param[1])) throw new IJSException();
							}
						}
						for (int j = 0; j < paperStpOptions.length; j++) {
							if (!paperStpOptions[j].equals("")) {
								String[] param = paperStpOptions[j].split("\\=");
								if (!ijs.setParam(0, param[0], param[1])) throw new IJSException();
							}
						}
						// Every copy renders every page again; cancellation is checked before each
						// copy and each page.
						for (int c = 0; c < copies; c++) {
							if (pi.needCancel()) break;
							for (int p = 0; p < pages.size(); p++) {
								if (pi.needCancel()) break;
								pi.preparePage(p);
								PageRenderer page = pages.elementAt(p);
								if (!ijs.beginPage()) throw new IJSException();
								while (pump.isAlive() && (!pump.isStalled())) Thread.yield();
								if (!pump.isAlive()) {
									Exception e = pump.getError();
									if (e != null) throw e;
								}
								pi.sendingPage(p, 0);
								
								for (int j = 0, k; j < page_height; ) {
									// extract upload band
									if ((k = page_height - j) > band_height) k = band_height;
									
									if (page_upload_buf != null) {
										page_upload_buf.recycle();
										page_upload_buf = null;
										MemoryUtils.freeMemory();
									}
									try {
										// The fragment rectangle is in pixels, shifted by the
										// margins so only the image area is rendered.
										page_upload_buf = page.renderFragment(new Rect(left_margin, top_margin + j, left_margin + page_width
												, top_margin + j + k));
									} catch (OutOfMemoryError outofmem) {
										// retry the same band with half the height
										MemoryUtils.freeMemory();
										// On OutOfMemoryError the same band is retried at half
										// height with a smaller byte buffer; going below 4 rows
										// ends the job with an out-of-memory error.
										if ((band_height /= 2) < 4)
											throw new Exception(context.getString(R.string.error_oom));
										page_upload_buf_bytes = new byte[line_size * band_height];
										continue;
									}

									// ARGB_8888 pixels are copied as four bytes per pixel with
									// alpha last, and rows may carry padding.
									page_upload_buf.copyPixelsToBuffer(ByteBuffer.wrap(page_upload_buf_bytes));
									
									// pack each RGBA row into RGB in place and send it
									int off = 0, dst = 0;
									// Padding bytes at the end of each bitmap row beyond width *
									// 4.
									int line_size_wout_padding_sz = page_upload_buf.getRowBytes() - page_upload_buf.getWidth() * 4;
									int even_sz = page_upload_buf.getWidth() * 3;
									
									// Packs one row at a time in place: dst restarts at 0 while
									// off advances four bytes per pixel, so the write never passes
									// unread data; a 2-pixel row gives dst 6 and off 8.
									for (int r = 0; r < k; r++) {
										for (dst = 0; dst < even_sz; off++) {
											page_upload_buf_bytes[dst++] = page_upload_buf_bytes[off++];
											page_upload_buf_bytes[dst++] = page_upload_buf_bytes[off++];
											page_upload_buf_bytes[dst++] = page_upload_buf_bytes[off++];
										}
										off += line_size_wout_padding_sz;
										// Sends the packed row of width * 3 bytes, then waits on
										// the pump as after other commands.
										if (!ijs.sendData(0, page_upload_buf_bytes, 0, dst)) throw new IJSException();
										while (pump.isAlive() && (!pump.isStalled())) Thread.yield();
										if (!pump.isAlive()) {
											Exception e = pump.getError();
											if (e != null) throw e;
										}
									}

									j += k;
									// Progress is the percentage of rows sent: 512 of 2048 rows
									// gives 25.
									pi.sendingPage(p, (j * 100) / page_height);
								}
								
								if (!ijs.endPage()) throw new IJSException();
								while (pump.isAlive() && (!pump.isStalled())) Thread.yield();
								if (!pump.isAlive()) {
									Exception e = pump.getError();
									if (e != null) throw e;
								}
								
								pagesPrinted++;
								
								// Frees the page after each pass; the next copy renders it again.
								page.release();
							}
						}
						pi.finishingPrintJob();
						// endJob, close and a zero exit code are all required; the pump is then
						// left to finish so its last bytes reach the transport before its error is
						// checked.
						if (!ijs.endJob(0)) throw new IJSException();
						while (pump.isAlive() && (!pump.isStalled())) Thread.yield();
						if (!pump.isAlive()) {
							Exception e = pump.getError();
							if (e != null) throw e;
						}
						if (!ijs.close()) throw new IJSException();
						if (ijs.waitForExit() != 0) throw new IJSException();
						while (pump.isAlive()) Thread.yield();
						Exception e = pump.getError();
						if (e != null) throw e;
					} catch (Exception e) {
						try {
							output.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						try {
							ijs.destroy();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						throw e;
					}
					
					output.flush();
					
					try {
						// A non-null transport error string turns the result into a transport
						// error.
						String error = transport.getError();
						if (error != null) {
							result = Result.PRINTING_ERROR;
							ResultType transportError = ResultType.ERROR_TRANSPORT;
							transportError.setMessage(error);
							result.setError(transportError);
						}
					} catch (Exception e) {
						String message = e.getMessage();
						// HTTP 426 over an insecure connection switches to secure and resends the
						// whole job; the finally block still closes the transport first.
						if (message != null && message.indexOf("HTTP error 426") > 0
								&& transport instanceof HttpTransport && !((HttpTransport) transport).isSecure()) {
							// the server requires a secure connection: send the job again
							((HttpTransport) transport).setSecure(true);
							continue Page_Loop;
						}
						// Only HTTP 401 becomes an unauthorized result here; any other failure
						// goes to the outer handler.
						if (message == null || message.indexOf("HTTP error 401") <= 0) {
							throw e;
						}
						result = Result.PRINTING_ERROR;
						ResultType.ERROR_UNAUTHORIZED.setMessage(e.getMessage());
						result.setError(ResultType.ERROR_UNAUTHORIZED);
						break;
					} finally {
						try {
							// Closes the transport after every attempt; a close failure overrides
							// the result with an internal error.
							transport.close();
						} catch (Exception e) {
							result = Result.PRINTING_ERROR;
							ResultType internalError = ResultType.ERROR_INTERNAL;
							internalError.setMessage(e.getMessage());
							result.setError(internalError);
						}
					}
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			ErrorLogger.log("", "", e);
			
			result = Result.PRINTING_ERROR;
			String msg = e.getMessage();
			ResultType err = ResultType.ERROR_INTERNAL;
			if (msg != null && (
					msg.contains("failed to connect")
	    			|| msg.contains("Connection timed out")
	    			|| msg.contains("Host is down")
	    	)) {
	    		err = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
	    	}
			err.setMessage(msg);
			result.setError(err);
		} finally {
			if (page_upload_buf != null) page_upload_buf.recycle();
		}

		pi.finish(pi.needCancel() ? Result.CANCEL : result,
				pages.size(), pagesPrinted);
		return true;
	}

}

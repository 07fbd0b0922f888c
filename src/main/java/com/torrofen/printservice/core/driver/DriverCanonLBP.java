/*
 * Prints a job on a laser printer by turning each page into a dithered 1-bit raster in a bit-level
 * compressed stream. The constructor registers the paper, printout-mode and duplex options.
 * checkPrintAllowed does the whole job in a fixed order. It first sizes a reusable band bitmap and
 * work buffers against memory limits. On USB it then runs a request/reply handshake and keeps the
 * job header for the closing exchange. After that, for each copy and page, it renders bands,
 * dithers and compresses them in chunks of up to 128 rows, and writes them behind page and band
 * headers, ending with page, job and error bookkeeping.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transport.UsbTransport;
import com.torrofen.printservice.cups.RasterFile;
import com.torrofen.printservice.util.MemoryUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class DriverCanonLBP extends Driver {
	
	/**
	 * Sets up the options that the job later reads: the current "paper" value supplies the margins
	 * and the comma-separated drv_params, which are parsed into p_width and p_height.
	 */
	public DriverCanonLBP(String pid, String name, Transport transport, Context context) {
		super(pid, name, transport, context);

		// papers
		PrinterOption option = new PrinterOption(context, "paper", R.string.parameter_paper, true);

		// Sizes are in points (1/72 inch) and the Rect is the printable area; for letter the
		// margins are 14 points on each side (612 - 598 = 14).
		Paper paper = new Paper(context, "letter", R.string.paper_letter, 612, 792, new Rect(14, 14, 598, 778), "1,608");
		option.addValue(paper);
		Paper paper_a4 = new Paper(context, "", R.string.paper_a4, 595, 841, new Rect(13, 14, 582, 827), "9,592");
		option.addValue(paper_a4);

		// Sorting happens before the default is picked, so the list order does not depend on
		// insertion order.
		option.sortValues();
		
		paper = choosePaper(paper_a4, paper);

		option.setDefaultValue(paper);
		try {
			// Passing false applies the value without further side effects from this call; a
			// failure is only reported, so construction always finishes.
			option.setValue(paper, false);
		} catch (Exception e) { PrintersManager.reportException(e); }
		
		applyOption(option);
		
		// printoutmode
		option = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
		
		String mode_normal = pid.endsWith("") ? "" : "";

		option.addValue(new PrintoutMode(context, "normal", R.string.printoutmode_normal, mode_normal, ""));

		// With a single added value, this loop makes "normal" both the default and the current
		// value.
		for (OptionValue value : option.getValuesList()) {
			if (value.getValue().equals("normal")) {
				option.setDefaultValue(value);
				try {
					option.setValue(value, false);
				} catch (Exception e) { PrintersManager.reportException(e); }
			}
			
		}

		applyOption(option);
		
		// duplex
		option =  new PrinterOption(context, "duplexmode", R.string.parameter_duplexmode, false);
		// Duplex offers only the "None" value, so two-sided output is never selected here.
		DuplexMode duplex = new DuplexMode(context, "None", R.string.off);
		option.addValue(duplex);
		
		for (OptionValue value : option.getValuesList()) {
			if (value.getValue().equals("None")) {
				option.setDefaultValue(value);
				try {
					option.setValue(value, false);
				} catch (Exception e) { PrintersManager.reportException(e); }
			}
		}
		applyOption(option);
	}	
	
	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> job, int jobId, JobMonitor jobMonitor) {
		// The base class decides first; when it refuses, nothing is started and the monitor is
		// left untouched.
		if (!super.checkPrintAllowed(job, jobId, jobMonitor)) {
			return false;
		}
		Result result = Result.OK;
		
		jobMonitor.startJob();
		
		int printed = 0;
		
		Bitmap pool_bitmap = null;
		try {
			// Every pixel size below comes from point values scaled by dpi / 72, using integer
			// division that truncates.
			int dpiX = getCurrentPrinterContext().getDpiX();
			int dpiY = getCurrentPrinterContext().getDpiY();
			
			// Margins in device pixels; for example, letter at 600 dpi gives page_left = 14 * 600
			// / 72 = 116 and page_right = (612 - 598) * 600 / 72 = 116.
			int page_left   = getCurrentPrinterContext().getImageArea().left * dpiX / 72;
			int page_right  = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) * dpiX / 72;
			int page_top    = getCurrentPrinterContext().getImageArea().top * dpiY / 72;
			int page_bottom = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) * dpiY / 72;

			// Printable size in pixels; for the same letter example, w = 612 * 600 / 72 - 116 -
			// 116 = 5100 - 232 = 4868.
			int w = (getCurrentPrinterContext().getPaperWidth() * dpiX / 72) - page_left - page_right;
			int h = (getCurrentPrinterContext().getPaperHeight() * dpiY / 72) - page_top - page_bottom;
			
			int pixels[] = null;
			byte buffer_temp[] = null;
			
			// Tries band heights of 1024, 512, … down to 8 lines and keeps the first that fits.
			// For w = 4868, 1024 lines need 4868 * 4 * 1024 ≈ 19.9 MB, which is under the 32 MB
			// cap, so that size is tried first.
			int line_size = 1024;
			boolean memory_released = false;
			while (line_size > 4) {
				MemoryUtils.gc();

				// try to allocate a band of line_size lines, staying below 32 MB
				if (w * 4 * line_size < 32 * 1024 * 1024) {
					boolean out_of_memory = false;
					try {
						pool_bitmap = Bitmap.createBitmap(w, line_size, Bitmap.Config.ARGB_8888);
						if (pool_bitmap != null) {
							// The pixel buffer holds 132 rows of width w, enough for the largest
							// chunk of 128 rows read by getPixels later.
							pixels = new int[w * 132];
							buffer_temp = new byte[128 * 1024];

							// check that some memory is still left
							if (new byte[64 * 1024] != null) {
								// A spare 1024x256 bitmap is allocated and freed at once, so that
								// the chosen band size still leaves headroom for rendering.
								Bitmap bm = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
								if (bm != null) {
									bm.recycle();
									// Breaking before the halving step leaves line_size equal to
									// the band height that was actually allocated; later band
									// rendering relies on that.
									break;
								}
							}
						}
					} catch (OutOfMemoryError e) {
						out_of_memory = true;
					}
					// If the band bitmap existed, it is dropped and a smaller size is tried. If
					// the bitmap itself could not be made at a small size,
					// MemoryUtils.releaseMemory runs once per job.
					if (out_of_memory) {
						if (pool_bitmap != null) {
							pool_bitmap.recycle();
							pool_bitmap = null;
						}
						else
						{
							if (!memory_released && line_size < 256) {
								MemoryUtils.releaseMemory();
								memory_released = true;
							}
						}
						pixels = null;
						buffer_temp = null;
					}
				}

				line_size /= 2;
			}
			
			MemoryUtils.gc();
			
			// When no size down to 8 lines could be allocated, the job is reported as a page too
			// large for memory and nothing is sent.
			if (pool_bitmap == null) { 
				result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			// initialization			
			if (result == Result.OK) {
				jobMonitor.beginPrint();
			}
			if (result == Result.OK) {

				// flush is true only for USB. Only that path reads printer replies, flushes after
				// each message and waits on status; other transports get a one-way stream.
				OutputStream os = transport.openOutputStream(false);
				boolean flush = transport instanceof UsbTransport;

				// opack is an 8x8 threshold matrix built from the 4x4 cluster template in four
				// quadrants. Each quadrant uses different offsets or a mirrored template, so
				// neighbouring cells dither differently.
				int opack[][] = new int[8][8]; // Dithering thresholds

				for (int i = 0; i < 4; i++) {
					for (int k = 0; k < 4; k++) {
						// Thresholds are on a 0..255000 darkness scale. For a template value of 0,
						// the threshold is 254000 - 1 * 255000 / 65 = 254000 - 3923 = 250077, so
						// only very dark pixels pass it.
						opack[i][k] = 254000 - (RasterFile.cluster_template_4x[i][k] * 2 + 1) * 255000 / 65;
					}
				}

				for (int i = 0; i < 4; i++) {
					for (int k = 0; k < 4; k++) {
						opack[i+4][k+4] = 254000 - (RasterFile.cluster_template_4x[i][k] * 2 + 1 + 1) * 255000 / 65;
					}
				}

				for (int i = 0; i < 4; i++) {
					for (int k = 0; k < 4; k++) {
						opack[i+4][k] = 254000 - ((15 - RasterFile.cluster_template_4x[3-k][3-i]) * 2 + 1 + 32) * 255000 / 65;
					}
				}

				for (int i = 0; i < 4; i++) {
					for (int k = 0; k < 4; k++) {
						opack[i][k+4] = 254000 - ((15 - RasterFile.cluster_template_4x[3-k][3-i]) * 2 + 1 + 33) * 255000 / 65;
					}
				}

				byte header[];
				if (!flush) {
					os.write(new byte[] {  });
					header = null;
				} else {
					InputStream is = ((UsbTransport) transport).getInputStream();
					byte reply[] = new byte[6];

					// each command is answered by a 6 byte header followed by its body
					os.write(new byte[] {  });
					os.flush();
					is.read(reply);
					// Each reply begins with a 6-byte header whose bytes 2..3 hold the total
					// length, low byte first. For reply[2] = 0x20 and reply[3] = 0, the body is 32
					// - 6 = 26 bytes, and it is read to keep the stream in step.
					is.read(new byte[((0xff & reply[2]) + ((0xff & reply[3]) << 8)) - 6]);

					os.write(new byte[] {  });
					os.flush();
					is.read(reply);
					is.read(new byte[((0xff & reply[2]) + ((0xff & reply[3]) << 8)) - 6]);

					os.write(new byte[] {  });
					os.flush();
					is.read(reply);
					byte printer_info[] = new byte[((0xff & reply[2]) + ((0xff & reply[3]) << 8)) - 6];
					// This reply body is kept because its first two bytes are copied into the job
					// header, and from there into the closing message.
					is.read(printer_info);

					if (pid.endsWith("")) {
						os.write(new byte[] {  });
						os.flush();
						is.read(reply);
						is.read(new byte[((0xff & reply[2]) + ((0xff & reply[3]) << 8)) - 6]);
					}

					// Byte 2 equals the header's 76-byte length (0x4c). Byte 20 starts at 1 and is
					// changed to 6 when the same array is resent at job end, so the array must
					// stay alive until then.
					header = new byte[] { 
							(byte) 0xa1, (byte) 0xe1, (byte) 0x4c,
							0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
							0x01, 0x01,
							printer_info[0], printer_info[1],
							0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
							0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
							0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
							0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

					os.write(header);
					os.flush();
					is.read(reply);
					is.read(new byte[((0xff & reply[2]) + ((0xff & reply[3]) << 8)) - 6]);

					// wait until the printer reports it is ready
					for (int l = 0; l < 5; l++) {
						os.write(new byte[] {  });
						os.flush();
						is.read(reply);
						is.read(new byte[((0xff & reply[2]) + ((0xff & reply[3]) << 8)) - 6]);

						// A low nibble of 0 in reply byte 4 ends the wait; otherwise up to 5 tries
						// are made, one second apart, and printing goes on even if none succeeds.
						if ((0xf & reply[4]) == 0) {
							break;
						}

						// sleep 1 second
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) { }
					}

					os.write(new byte[] {  });
					os.flush();
					is.read(reply);
					is.read(new byte[((0xff & reply[2]) + ((0xff & reply[3]) << 8)) - 6]);

					os.write(new byte[] {  });
					os.flush();
					is.read(reply);
					is.read(new byte[((0xff & reply[2]) + ((0xff & reply[3]) << 8)) - 6]);

					os.write(new byte[] {  });
					os.flush();
					is.read(reply);
					is.read(new byte[((0xff & reply[2]) + ((0xff & reply[3]) << 8)) - 6]);

					os.write(new byte[] {  });
					os.flush();
					is.read(reply);
					is.read(new byte[((0xff & reply[2]) + ((0xff & reply[3]) << 8)) - 6]);
				}

				Paper paper = (Paper) getCurrentPrinterContext().getOption("paper").getCurrentValue();
				// drv_params is split on commas: the first field goes into the page header and job
				// header, and the second is the byte width of each compressed row (x stops at
				// p_height * 8 pixels).
				int p_width = Integer.parseInt(paper.drv_params.split(",")[0]), p_height = Integer.parseInt(paper.drv_params.split(",")[1]);
				boolean is5000 = pid.endsWith("");
				// pages_sent counts pages over all copies; the USB status polls compare the
				// printer's page counters against it.
				int pages_sent = 0;

				// The page sequence is repeated up to jobId times, and a cancellation stops both
				// loops before the next page.
				for (int copy = 0; copy < jobId && !jobMonitor.isCancelled(); copy++) {
					for (int page = 0; page < job.size() && !jobMonitor.isCancelled(); page++) {
						jobMonitor.startPage(page);
						pages_sent++;
						PageRenderer renderer = job.elementAt(page);

						if (flush) {
							os.write(new byte[] {  });
							byte page_header[] = new byte[is5000 ? 72 : 44];
							page_header[0] = -96;
							page_header[1] = -48;
							// Byte 2 carries the header length (72 or 44), and bytes 4..5 and any
							// unset bytes stay zero.
							page_header[2] = (byte) page_header.length;
							page_header[3] = 0;
							page_header[6] = -68;
							page_header[7] = 9;
							// Byte 8 depends only on whether the first drv_params field is 1.
							page_header[8] = (byte) (p_width == 1 ? 13 : 2);
							page_header[16] = 1;
							page_header[17] = -127;
							page_header[18] = 4;
							page_header[19] = 0;
							page_header[20] = 1;
							page_header[21] = 1;
							page_header[22] = 2;
							page_header[23] = 0;
							page_header[24] = 0;
							page_header[25] = 0;
							// Bytes 26..37 hold six 16-bit little-endian values: left offset, top
							// offset, row byte width, printable height, then paper width and
							// height in pixels.
							page_header[26] = (byte) (page_left & 0xff);
							page_header[27] = (byte) (page_left >> 8 & 0xff);
							page_header[28] = (byte) (page_top & 0xff);
							page_header[29] = (byte) (page_top >> 8 & 0xff);
							page_header[30] = (byte) (p_height & 0xff);
							page_header[31] = (byte) (p_height >> 8 & 0xff);
							page_header[32] = (byte) (h & 0xff);
							page_header[33] = (byte) (h >> 8 & 0xff);
							page_header[34] = (byte) (paper.width * dpiX / 72 & 0xff);
							page_header[35] = (byte) (paper.width * dpiX / 72 >> 8 & 0xff);
							page_header[36] = (byte) (paper.height * dpiY / 72 & 0xff);
							page_header[37] = (byte) (paper.height * dpiY / 72 >> 8 & 0xff);
							page_header[38] = 0;
							page_header[39] = 0;
							page_header[40] = 1;
							os.write(page_header);
							os.write(new byte[] {  });
							os.write(new byte[] {  });
							os.write(new byte[] {  });
							os.flush();
						} else {
							// Non-USB streams send a job header before every page. Its length goes
							// in byte 2 and p_width in byte 4, in the same way as the page header.
							byte job_header[] = new byte[is5000 ? 128 : 112];
							job_header[0] = 2;
							job_header[1] = 0;
							job_header[2] = (byte) job_header.length;
							job_header[3] = 0;
							job_header[4] = (byte) p_width;
							job_header[5] = 0;
							job_header[6] = 0;
							job_header[7] = 0;
							// The paper name is copied as UTF-16LE into bytes 8..71; at most 64
							// bytes (32 characters) fit, and a longer name is cut off.
							byte paper_name[] = paper.getName().getBytes("UTF-16LE");
							for (int n = 0; n < paper_name.length && n < 64; n++) {
								job_header[n + 8] = paper_name[n];
							}
							job_header[72] = 0;
							job_header[73] = 0;
							job_header[74] = 0;
							job_header[75] = 0;
							job_header[76] = 7;
							job_header[77] = 0;
							job_header[78] = 0;
							job_header[79] = 0;
							job_header[80] = 0;
							job_header[81] = 0;
							job_header[82] = 0;
							job_header[83] = 0;
							job_header[84] = 1;
							job_header[85] = 0;
							job_header[86] = 0;
							job_header[87] = 0;
							job_header[88] = 1;
							job_header[89] = 0;
							job_header[90] = 0;
							job_header[91] = 0;
							job_header[92] = 1;
							job_header[93] = 0;
							job_header[94] = 0;
							job_header[95] = 0;
							job_header[96] = 0;
							job_header[97] = 0;
							job_header[98] = 0;
							job_header[99] = 0;
							job_header[100] = -7;
							job_header[101] = 8;
							job_header[102] = 0;
							os.write(job_header);

							byte page_header[] = new byte[is5000 ? 72 : 44];
							page_header[0] = -96;
							page_header[1] = -48;
							page_header[2] = (byte) page_header.length;
							page_header[3] = 0;
							page_header[6] = -68;
							page_header[7] = 9;
							page_header[8] = (byte) (p_width == 1 ? 13 : 2);
							page_header[16] = 1;
							page_header[17] = -127;
							page_header[18] = 4;
							page_header[19] = 0;
							page_header[20] = 1;
							page_header[21] = 1;
							page_header[22] = 2;
							page_header[23] = 0;
							page_header[24] = 0;
							page_header[25] = 0;
							page_header[26] = (byte) (page_left & 0xff);
							page_header[27] = (byte) (page_left >> 8 & 0xff);
							page_header[28] = (byte) (page_top & 0xff);
							page_header[29] = (byte) (page_top >> 8 & 0xff);
							page_header[30] = (byte) (p_height & 0xff);
							page_header[31] = (byte) (p_height >> 8 & 0xff);
							page_header[32] = (byte) (h & 0xff);
							page_header[33] = (byte) (h >> 8 & 0xff);
							page_header[34] = (byte) (paper.width * dpiX / 72 & 0xff);
							page_header[35] = (byte) (paper.width * dpiX / 72 >> 8 & 0xff);
							page_header[36] = (byte) (paper.height * dpiY / 72 & 0xff);
							page_header[37] = (byte) (paper.height * dpiY / 72 >> 8 & 0xff);
							os.write(page_header);
							os.write(new byte[] {  });
							os.write(new byte[] {  });
						}

						jobMonitor.setPageProgress(page, 0);

						int y = 0;
						// Renders the page band by band; y advances only after a band has been
						// fully encoded, so a retried band starts again at the same y.
						while (y < h && !jobMonitor.isCancelled()) {
							int band_height = h - y;
							if (band_height > line_size) {
								band_height = line_size;
							}
							// The band bitmap from the memory probe or the previous band is freed
							// before the next render, so only one band is held at a time.
							if (pool_bitmap != null) {
								pool_bitmap.recycle();
								pool_bitmap = null;
								MemoryUtils.gc();
							}
							int band_top = y + page_top;
							try {
								pool_bitmap = renderer.getBitmapFragment(new Rect(page_left, band_top, w + page_left, band_top + band_height));
							} catch (OutOfMemoryError e) {
								// retry the band with half the height
								MemoryUtils.gc();
								// On running out of memory the band height is halved and the same
								// band is rendered again; once it falls below 4 the job fails with
								// the out-of-memory message.
								line_size /= 2;
								if (line_size < 4) {
									throw new Exception(context.getString(R.string.error_oom));
								}
								continue;
							}

							// Splits the band into chunks of up to 128 rows, and each chunk
							// becomes one independently decodable compressed block.
							int band_y = 0;
							while (true) {
								// The buffer must be zeroed because the encoder only ORs 1-bits
								// into it.
								for (int n = 0; n < buffer_temp.length; n++) {
									buffer_temp[n] = 0;
								}

								// The history, previous row and swap flags start fresh in every
								// chunk, so the first row of a chunk can never refer to a row from
								// an earlier chunk.
								byte history[] = new byte[16];
								byte empty_line[] = new byte[p_height];
								byte prev_line[] = new byte[p_height];
								byte line[] = new byte[p_height];
								int rows;
								if (band_y + 128 > band_height) {
									rows = band_height - band_y;
								} else {
									rows = 128;
								}
								pool_bitmap.getPixels(pixels, 0, pool_bitmap.getWidth(), 0, band_y, pool_bitmap.getWidth(), rows);

								int out_pos = 0;
								int out_mask = 128;
								int offset = 0;
								int history_size = 0;
								boolean up_swapped = false;
								boolean left_swapped = false;

								for (int row = 0; row < rows; row++) {
									System.arraycopy(line, 0, prev_line, 0, line.length);
									System.arraycopy(empty_line, 0, line, 0, line.length);
									// The threshold row is chosen from the absolute page row mod 8
									// and the column from x mod 8, so the pattern lines up across
									// bands and chunks.
									int threshold[] = opack[(y + band_y + row) % 8];

									// convert the row to 1 bit per pixel
									int value = 0;
									boolean white = false;
									int pos = 0;
									int mask = 128;
									for (int x = 0; x < w && x < p_height * 8; x++) {
										int pixel = pixels[offset + x];
										// Pure white pixels are skipped. line is pre-zeroed, so
										// only the partial byte built before the white run has to
										// be stored.
										if (pixel == -1) {
											if (!white) {
												line[pos] = (byte) value;
												pos++;
												white = true;
											}
										} else {
											if (white) {
												// On leaving a white run, the byte position and bit
												// mask are recomputed from x, and the stored byte is
												// reloaded so that bits already set in it are kept.
												mask = 128 >> x % 8;
												pos = x / 8;
												value = line[pos];
												white = false;
											}
											if (pixel == -16777216) {
												value |= mask;
											} else if (255000 - ((pixel >> 16 & 0xff) * 299 + (pixel >> 8 & 0xff) * 587 + (pixel & 0xff) * 114) > threshold[x % 8]) {
												value |= mask;
											}
											mask >>= 1;
											if (mask == 0) {
												line[pos] = (byte) value;
												pos++;
												value = 0;
												mask = 128;
											}
										}
									}

									// compress the row as repeats of the previous row, the shifted previous row,
									// the previous byte or the byte before it, or as literal bytes
									int col = 0;
									// Each step either emits one literal byte or a run that copies
									// bytes from the previous row, the previous row shifted one
									// byte, one byte back or two bytes back.
									while (col < line.length) {
										int same_up;
										int same_up_shifted;
										if (row > 0) {
											same_up = 0;
											while (col + same_up < p_height && line[col + same_up] == prev_line[col + same_up]) {
												same_up++;
											}
											same_up_shifted = 0;
											// Compares against the previous row one byte further
											// right, so content that moved by 8 pixels still
											// counts as a repeat.
											while (col + same_up_shifted + 1 < p_height && line[col + same_up_shifted] == prev_line[col + same_up_shifted + 1]) {
												same_up_shifted++;
											}
										} else {
											same_up = 0;
											same_up_shifted = 0;
										}
										int same_left = 0;
										if (col > 0) {
											while (col + same_left < p_height && line[col + same_left] == line[col + same_left - 1]) {
												same_left++;
											}
										}
										int same_left2 = 0;
										if (col > 1) {
											while (col + same_left2 < p_height && line[col + same_left2] == line[col + same_left2 - 2]) {
												same_left2++;
											}
										}

										// When no source repeats more than one byte, a literal is
										// cheaper. It uses the 16-entry move-to-front history if
										// the byte is there, otherwise a raw byte code.
										if (same_up_shifted <= 1 && same_up <= 1 && same_left <= 1 && same_left2 <= 1) {
											int index;
											for (index = 0; index < history_size && history[index] != line[col]; index++) { }
											if (index != history_size) {
												// byte from history
												int bit = 8;
												for (int k = 0; k < 6; k++) {
													if (k == 0) {
														buffer_temp[out_pos] |= out_mask;
													} else if (k > 1) {
														if ((15 - index & bit) != 0) {
															buffer_temp[out_pos] |= out_mask;
														}
														bit >>= 1;
													}
													out_mask >>= 1;
													if (out_mask == 0) {
														out_pos++;
														out_mask = 128;
													}
												}
												for (; index > 0; index--) {
													history[index] = history[index - 1];
												}
												history[0] = line[col];
											} else {
												// A nonzero byte not in history is coded as 1101
												// followed by its 8 bits, 12 bits in all; a zero
												// byte uses the 8-bit code 11111101 instead.
												if (line[col] != 0) {
													for (int k = 0; k < 4; k++) {
														if (k != 2) {
															buffer_temp[out_pos] |= out_mask;
														}
														out_mask >>= 1;
														if (out_mask == 0) {
															out_pos++;
															out_mask = 128;
														}
													}
													int bit = 128;
													for (int k = 0; k < 8; k++) {
														if ((line[col] & bit) != 0) {
															buffer_temp[out_pos] |= out_mask;
														}
														bit >>= 1;
														out_mask >>= 1;
														if (out_mask == 0) {
															out_pos++;
															out_mask = 128;
														}
													}
												} else {
													for (int k = 0; k < 8; k++) {
														if (k != 6) {
															buffer_temp[out_pos] |= out_mask;
														}
														out_mask >>= 1;
														if (out_mask == 0) {
															out_pos++;
															out_mask = 128;
														}
													}
												}
												// A new literal is pushed onto the front of the
												// history, which grows to at most 16 entries; once
												// it is full, the oldest entry drops off.
												if (history_size < 16) {
													history_size++;
												}
												for (int k = history_size - 1; k > 0; k--) {
													history[k] = history[k - 1];
												}
												history[0] = line[col];
											}
											col++;
										} else {
											int cmd;
											int run;
											// The longest run wins, and ties favour previous row,
											// then shifted previous row, then one byte back, then
											// two bytes back. The chosen run is always at least 2
											// here.
											if (same_up >= same_up_shifted && same_up >= same_left && same_up >= same_left2) {
												// Within each pair, whichever kind was used last
												// gets the shorter code. Up runs use 0 (1 bit) or
												// 1100, and each use of 1100 flips up_swapped; left
												// runs use 1110 or 111110, and 111110 flips
												// left_swapped.
												cmd = up_swapped ? 2 : 0;
												run = same_up;
											} else if (same_up_shifted >= same_up && same_up_shifted >= same_left && same_up_shifted >= same_left2) {
												run = same_up_shifted;
												cmd = up_swapped ? 0 : 2;
											} else if (same_left >= same_up && same_left >= same_up_shifted && same_left >= same_left2) {
												cmd = left_swapped ? 5 : 3;
												run = same_left;
											} else {
												cmd = left_swapped ? 3 : 5;
												run = same_left2;
											}
											col += run;
											// Runs above 127 start with the escape 11111100,
											// followed by run / 128 in the length code below; the
											// remainder mod 128 is coded after the command.
											if (run > 127) {
												int high = run / 128;
												run %= 128;
												for (int k = 0; k < 8; k++) {
													if (k < 6) {
														buffer_temp[out_pos] |= out_mask;
													}
													out_mask >>= 1;
													if (out_mask == 0) {
														out_pos++;
														out_mask = 128;
													}
												}
												int bits = 0;
												int limit;
												while (true) {
													// Picks the smallest bits with value ≤ 2^(bits+2) -
													// 1; for 5 that is bits = 1, with limit 7.
													limit = (1 << (bits + 2)) - 1;
													if (high <= limit) {
														break;
													}
													bits++;
												}
												for (int k = 0; k <= bits; k++) {
													if (k != bits) {
														buffer_temp[out_pos] |= out_mask;
													}
													out_mask >>= 1;
													if (out_mask == 0) {
														out_pos++;
														out_mask = 128;
													}
												}
												// Values below 4 get 0 then a short tail: 1 gives
												// 00, 2 gives 011 and 3 gives 010.
												if (high < 4) {
													for (int k = 0; k < (high == 1 ? 1 : 2); k++) {
														if (k == 0 && high != 1 || k == 1 && high == 2) {
															buffer_temp[out_pos] |= out_mask;
														}
														out_mask >>= 1;
														if (out_mask == 0) {
															out_pos++;
															out_mask = 128;
														}
													}
												} else {
													int rest = limit - high;
													int bit = 1 << bits;
													for (int k = 0; k <= bits; k++) {
														if ((rest & bit) != 0) {
															buffer_temp[out_pos] |= out_mask;
														}
														bit >>= 1;
														out_mask >>= 1;
														if (out_mask == 0) {
															out_pos++;
															out_mask = 128;
														}
													}
												}
											}
											if (cmd == 0) {
												out_mask >>= 1;
												if (out_mask == 0) {
													out_pos++;
													out_mask = 128;
												}
											} else if (cmd == 2) {
												up_swapped = !up_swapped;
												for (int k = 0; k < 4; k++) {
													if (k < 2) {
														buffer_temp[out_pos] |= out_mask;
													}
													out_mask >>= 1;
													if (out_mask == 0) {
														out_pos++;
														out_mask = 128;
													}
												}
											} else if (cmd == 3) {
												for (int k = 0; k < 4; k++) {
													if (k < 3) {
														buffer_temp[out_pos] |= out_mask;
													}
													out_mask >>= 1;
													if (out_mask == 0) {
														out_pos++;
														out_mask = 128;
													}
												}
											} else {
												left_swapped = !left_swapped;
												for (int k = 0; k < 6; k++) {
													if (k < 5) {
														buffer_temp[out_pos] |= out_mask;
													}
													out_mask >>= 1;
													if (out_mask == 0) {
														out_pos++;
														out_mask = 128;
													}
												}
											}
											// Larger values are coded as bits ones, a zero, then
											// limit - run in bits + 1 bits. For run = 5 the code
											// is 10 followed by 7 - 5 = 2 as 10, giving 1010.
											if (run != 0) {
												int bits = 0;
												int limit;
												while (true) {
													limit = (1 << (bits + 2)) - 1;
													if (run <= limit) {
														break;
													}
													bits++;
												}
												for (int k = 0; k <= bits; k++) {
													if (k != bits) {
														buffer_temp[out_pos] |= out_mask;
													}
													out_mask >>= 1;
													if (out_mask == 0) {
														out_pos++;
														out_mask = 128;
													}
												}
												if (run < 4) {
													for (int k = 0; k < (run == 1 ? 1 : 2); k++) {
														if (k == 0 && run != 1 || k == 1 && run == 2) {
															buffer_temp[out_pos] |= out_mask;
														}
														out_mask >>= 1;
														if (out_mask == 0) {
															out_pos++;
															out_mask = 128;
														}
													}
												} else {
													int rest = limit - run;
													int bit = 1 << bits;
													for (int k = 0; k <= bits; k++) {
														if ((rest & bit) != 0) {
															buffer_temp[out_pos] |= out_mask;
														}
														bit >>= 1;
														out_mask >>= 1;
														if (out_mask == 0) {
															out_pos++;
															out_mask = 128;
														}
													}
												}
											} else {
												// A remainder of 0, after a long run that was an
												// exact multiple of 128, is coded as six ones.
												for (int k = 0; k < 6; k++) {
													buffer_temp[out_pos] |= out_mask;
													out_mask >>= 1;
													if (out_mask == 0) {
														out_pos++;
														out_mask = 128;
													}
												}
											}
										}
									}
									offset += w;
								}

								// end of band marker, then pad to a multiple of 4 bytes
								for (int k = 0; k < 10; k++) {
									// The chunk ends with 1111111000, and the padding then fills
									// with 1-bits up to a byte boundary and a multiple of 4 bytes.
									if (k < 7) {
										buffer_temp[out_pos] |= out_mask;
									}
									out_mask >>= 1;
									if (out_mask == 0) {
										out_pos++;
										out_mask = 128;
									}
								}
								while (out_pos % 4 != 0 || out_mask != 128) {
									buffer_temp[out_pos] |= out_mask;
									out_mask >>= 1;
									if (out_mask == 0) {
										out_pos++;
										out_mask = 128;
									}
								}
								// Every encoded byte is XORed with 0x43 after padding and before
								// sending, so the padding bits are transformed too.
								for (int n = 0; n < out_pos; n++) {
									buffer_temp[n] ^= 0x43;
								}

								if (!flush) {
									// Non-USB band headers are 8 bytes holding the row count
									// (16-bit) and the total size out_pos + 8 (32-bit); the two
									// layouts differ only in which field comes first.
									if (is5000) {
										byte band_header[] = new byte[8];
										band_header[0] = 0;
										band_header[1] = -126;
										band_header[2] = (byte) (rows & 0xff);
										band_header[3] = (byte) (rows >> 8 & 0xff);
										int size = out_pos + 8;
										band_header[4] = (byte) (size & 0xff);
										band_header[5] = (byte) (size >> 8 & 0xff);
										band_header[6] = (byte) (size >> 16 & 0xff);
										band_header[7] = (byte) (size >> 24 & 0xff);
										os.write(band_header);
									} else {
										byte band_header[] = new byte[8];
										band_header[0] = 0;
										band_header[1] = -128;
										int size = out_pos + 8;
										band_header[2] = (byte) (size & 0xff);
										band_header[3] = (byte) (size >> 8 & 0xff);
										band_header[4] = (byte) (size >> 16 & 0xff);
										band_header[5] = (byte) (size >> 24 & 0xff);
										band_header[6] = (byte) (rows & 0xff);
										band_header[7] = (byte) (rows >> 8 & 0xff);
										os.write(band_header);
									}
									os.write(buffer_temp, 0, out_pos);
								} else {
									// USB band headers are 4 bytes with a 16-bit total size of
									// out_pos + 4, and each band is flushed straight away.
									byte band_header[] = new byte[4];
									band_header[0] = -96;
									band_header[1] = -64;
									int size = out_pos + 4;
									band_header[2] = (byte) (size & 0xff);
									band_header[3] = (byte) (size >> 8 & 0xff);
									os.write(band_header);
									os.write(buffer_temp, 0, out_pos);
									os.flush();
								}

								band_y += rows;
								// Progress is the percent of printable rows done; for h = 6000
								// after 1500 rows it reports 25.
								jobMonitor.setPageProgress(page, (y + band_y) * 100 / h);
								if (band_y >= band_height) {
									break;
								}
							}
							y += band_height;
						}

						// The page trailer differs by transport: non-USB streams get fixed
						// trailing messages, while USB sends two messages and then waits on
						// status.
						if (!flush) {
							if (is5000) {
								os.write(new byte[] {  });
							} else {
								os.write(new byte[] {  });
							}
							os.write(new byte[] {  });
							os.write(new byte[] {  });
							if (is5000) {
								os.write(new byte[] {  });
							} else {
								os.write(new byte[] {  });
							}
						} else {
							InputStream is = ((UsbTransport) transport).getInputStream();
							byte reply[] = new byte[6];
							os.write(new byte[] {  });
							os.flush();
							os.write(new byte[] {  });
							os.flush();

							// poll until the printer reports the sent page count
							for (int l = 0; l < 15; l++) {
								os.write(new byte[] {  });
								os.flush();
								is.read(reply);
								byte status[] = new byte[((0xff & reply[2]) + ((0xff & reply[3]) << 8)) - 6];
								is.read(status);
								// Waits up to 15 seconds for status bytes 12..13 (little-endian)
								// to match pages_sent; printing goes on even if they never match.
								if ((status[12] & 0xff) + ((status[13] & 0xff) << 8) == pages_sent) {
									break;
								}
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) { }
							}

							os.write(new byte[] {  });
							os.flush();
							is.read(reply);
							is.read(new byte[((0xff & reply[2]) + ((0xff & reply[3]) << 8)) - 6]);

							// The second wait also needs the low nibble of reply byte 4 to be 0
							// and status bytes 14..15 to match pages_sent.
							for (int l = 0; l < 15; l++) {
								os.write(new byte[] {  });
								os.flush();
								is.read(reply);
								byte status[] = new byte[((0xff & reply[2]) + ((0xff & reply[3]) << 8)) - 6];
								is.read(status);
								if ((reply[4] & 0xf) == 0 && (status[14] & 0xff) + ((status[15] & 0xff) << 8) == pages_sent) {
									break;
								}
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) { }
							}
						}
						// Incremented only after a page's data and trailer are sent, so it counts
						// completed pages across all copies.
						printed++;
					}
				}

				// The job trailer needs the handshake header on USB; header is null on other
				// transports, which is why only the USB branch uses it.
				if (!flush) {
					os.write(new byte[] {  });
				} else {
					InputStream is = ((UsbTransport) transport).getInputStream();
					byte reply[] = new byte[6];
					// The stored job header is resent with byte 20 set to 6. It still carries the
					// two printer_info bytes from the handshake.
					header[20] = 6;
					os.write(header);
					os.flush();
					is.read(reply);
					is.read(new byte[((0xff & reply[2]) + ((0xff & reply[3]) << 8)) - 6]);

					// This closing 6-byte message repeats printer_info bytes 0..1 from header
					// bytes 22..23, and byte 2 holds its own length of 6.
					os.write(new byte[] { (byte) 0xa9, (byte) 0xe0, 0x06, 0x00, header[22], header[23] });
					os.flush();
					is.read(reply);
					is.read(new byte[((0xff & reply[2]) + ((0xff & reply[3]) << 8)) - 6]);
				}

				try {
					// A transport error recorded during sending turns the result into a transport
					// error carrying that message, even when every write returned normally.
					String error = transport.getLastError();
					if (error != null) {
						result = Result.PRINTING_ERROR;
						ResultType type = ResultType.ERROR_TRANSPORT;
						type.setMessage(error);
						result.setType(type);
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					try {
						// The transport is closed even after an error; a failure to close
						// overrides the result with an internal error.
						transport.close();
					} catch (Exception e) {
						e.printStackTrace();
						result = Result.PRINTING_ERROR;
						ResultType type = ResultType.ERROR_INTERNAL;
						type.setMessage(e.getMessage());
						result.setType(type);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = Result.PRINTING_ERROR;
			String message = e.getMessage();
			ResultType type = ResultType.ERROR_INTERNAL;
			// Exception messages that mention connection failure, timeout or an unreachable host
			// are classified as the printer being off or out of reach; all other exceptions become
			// internal errors.
			if (message != null && (message.contains("failed to connect")
					|| message.contains("Connection timed out") || message.contains("Host is down"))) {
				type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			type.setMessage(e.getMessage());
			result.setType(type);
			PrintersManager.reportException(e);
		} finally {
			// The last band bitmap is freed on every exit path, including after exceptions.
			if (pool_bitmap != null) {
				pool_bitmap.recycle();
			}
		}
			
		// A cancellation overrides any other result; the monitor gets the page count of one copy
		// and the pages actually completed, and the method returns true once the base check has
		// passed.
		jobMonitor.finishJob(jobMonitor.isCancelled() ? Result.CANCEL : result, job.size(), printed);
		return true;
	}
	
}

/*
 * Renders pages into 1-bit raster data and sends them as a PJL job with JBIG-compressed image
 * data. The constructor registers the paper and printout-mode options, and checkPrintAllowed
 * renders, dithers, encodes and sends the job. Each page is rendered in horizontal stripes whose
 * starting height comes from allocateBitmap, and stripes shrink further whenever memory runs out.
 * Every pixel row is packed into bits and fed to JbgEncoder. An inner stream cuts the encoder's
 * output into chunks, each prefixed with IMAGELEN, on the transport. JobMonitor receives progress,
 * cancellation checks and the final result, while transport status and HTTP errors decide whether
 * the job is resent, failed or finished.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Pair;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.cups.RasterFile;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.util.JbgEncoder;
import com.torrofen.printservice.util.MemoryUtils;
import com.torrofen.printservice.R;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Paper sizes are in points (1/72 inch); the job code converts them to pixels at its chosen
 * resolution.
 */
public class DriverRicoh extends Driver {
	
	/**
	 * Each paper uses the whole sheet as its image area, so the margins computed in allocateBitmap
	 * come out as zero.
	 */
	public DriverRicoh(String printerId, String printerName, Transport transport, Context context) {
		super(printerId, printerName, transport, context);
		
		PrinterOption option_paper = new PrinterOption(context, "paper", R.string.parameter_paper, 
				true);
		option_paper.addValue(new Paper(context, "a4", R.string.paper_a4_cs, 
				595, 842, new Rect(0, 0, 595, 842), "600"));
		option_paper.addValue(new Paper(context, "letter", R.string.paper_letter_cs, 
				612, 792, new Rect(0, 0, 612, 792), "600"));
		
		// Letter becomes both the default and the current paper. A failing setValue is only
		// reported, so construction always completes.
		for (OptionValue val : option_paper.getValuesList()) {
			if (val.getKey().equals("letter")) {
				option_paper.setDefaultValue(val);
				try {
					option_paper.setValue(val, false);
				} catch (Exception e) {
					PrintersManager.reportException(e);
				}
			}
		}
		option_paper.sortValues();
		applyOption(option_paper);
		
		// The only printout mode is "600x600", which matches the fixed 600 resolution written into
		// each page header.
		PrinterOption option_printoutmode = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, 
				false);
		PrintoutMode mode = new PrintoutMode(context, "normal", R.string.printoutmode_normal, "600x600");
		option_printoutmode.addValue(mode);
		option_printoutmode.setDefaultValue((OptionValue) mode);
		try {
			option_printoutmode.setValue(mode, false);
		} catch (Exception e) {
			PrintersManager.reportException(e);
		}
		applyOption(option_printoutmode);
		
	}
	
	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> pages, int copies, JobMonitor job_monitor) {
		
		// When the base check refuses, onStart and onFinish are never called.
		if (!super.checkPrintAllowed(pages, copies, job_monitor)) {
			return false; 
		}

		Result result = Result.OK;
		int pages_count = 0;
		
		job_monitor.onStart();
		Bitmap bitmap = null;
		OutputStream output_stream = null;
		
		// A null printer name skips rendering entirely, but onFinish is still called below with
		// the unsupported-printer result.
		if (printerName == null) {
			result = Result.PRINTING_ERROR;
			ResultType type = ResultType.ERROR_PRINTER_UNSUPPORTED;
			type.setMessage(printerName);
			result.setType(type);
		} else {
			try {
				
				int resolution_x = 600;
				int resolution_y = 600;
				int width = getCurrentPrinterContext().getResolutionX();
				int height = getCurrentPrinterContext().getResolutionY();
				
				// The resolution is halved until both axes are at most 600. For example, 2400 goes
				// to 1200 and then 600, and 600 stays unchanged. The values are passed to
				// allocateBitmap as dots per inch.
				while (width > resolution_x || height > resolution_y) {
					width /= 2;
					height /= 2;
				}
				
				// The first array holds the stripe height, the left/right/top/bottom margins, then
				// the page width and height, all in pixels.
				Pair<int[], Pair<Bitmap, int[]>> stripes_info = allocateBitmap(width, height);
				int lm = stripes_info.first[1];
				int rm = stripes_info.first[2];
				int tm = stripes_info.first[3];
				int bm = stripes_info.first[4];
				int page_width = stripes_info.first[5];
				int page_height = stripes_info.first[6];
				int stripes_height = stripes_info.first[0];
				bitmap = stripes_info.second.first;
				int[] pixels = stripes_info.second.second;
				MemoryUtils.freeMemory();
				
				// A null bitmap means no stripe height fitted in memory, so the job fails before
				// anything is sent.
				if (bitmap == null) {
					result = Result.PRINTING_ERROR;
					result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				}
				
				if (result == Result.OK) {
					job_monitor.onSending();
					
					if (transport instanceof HttpTransport) {
						((HttpTransport)transport).setCredentials(login, password);
					}
					
					// Runs once, unless an HTTP 426 reply triggers a resend; each pass opens a
					// fresh output stream.
					while (result == Result.OK) {
						
						output_stream = transport.getOutputStream(false);
						try {
						
						// 8x8 ordered dither thresholds built from the 4x4 cluster template
						int[][] dither_matrix = new int[8][8];
						// Top-left quadrant: the threshold is 254 - (2t+1)*255/65 for template
						// value t. For example, t = 0 gives 254 - 3 = 251. A pixel prints when its
						// darkness exceeds the threshold, so cells with lower thresholds fill
						// first.
						for (int row = 0; row < 4; row++) {
							for (int col = 0; col < 4; col++) {
								dither_matrix[row][col] = 254 - (RasterFile.cluster_template_4x[row][col] * 2 + 1) * 255 / 65;
							}
						}
						// The bottom-right quadrant uses 2t+2, one step behind the matching
						// top-left cell.
						for (int row = 0; row < 4; row++) {
							for (int col = 0; col < 4; col++) {
								dither_matrix[row + 4][col + 4] = 254 - (RasterFile.cluster_template_4x[row][col] * 2 + 1 + 1) * 255 / 65;
							}
						}
						// The off-diagonal quadrants use the complement 15 - t of the template,
						// mirrored across its anti-diagonal, shifted up by 32 here and by 33 in
						// the next loop.
						for (int row = 0; row < 4; row++) {
							for (int col = 0; col < 4; col++) {
								dither_matrix[row + 4][col] = 254 - ((15 - RasterFile.cluster_template_4x[3 - col][3 - row]) * 2 + 1 + 32) * 255 / 65;
							}
						}
						for (int row = 0; row < 4; row++) {
							for (int col = 0; col < 4; col++) {
								dither_matrix[row][col + 4] = 254 - ((15 - RasterFile.cluster_template_4x[3 - col][3 - row]) * 2 + 1 + 33) * 255 / 65;
							}
						}
						
						// The job header is a UEL escape followed by PJL settings, sent once per
						// job before any copy.
						output_stream.write(0x1b);
						output_stream.write("%-12345X@PJL\r\n".getBytes());
						output_stream.write("@PJL SET FILENAME=Document\r\n".getBytes());
						output_stream.write("@PJL SET COMPRESS=JBIG\r\n".getBytes());
						output_stream.write("@PJL SET USERNAME=android\r\n".getBytes());
						output_stream.write("@PJL SET COVER=OFF\r\n".getBytes());
						output_stream.write("@PJL SET HOLD=OFF\r\n".getBytes());
						output_stream.flush();
						
						// Copies are made by sending every page again, each with COPIES=1.
						// Cancellation is checked before each copy and each page.
						for (int i_copy = 0; i_copy < copies && !job_monitor.isCanceled(); i_copy++) {
						
							for (int i_page = 0; i_page < pages.size() && !job_monitor.isCanceled(); i_page++) {
								
								job_monitor.onPageStart(i_page);
								
								output_stream.write("@PJL SET PAGESTATUS=START\r\n".getBytes());
								output_stream.write("@PJL SET COPIES=1\r\n".getBytes());
								output_stream.write("@PJL SET MEDIASOURCE=TRAY1\r\n".getBytes());
								output_stream.write("@PJL SET MEDIATYPE=PLAINRECYCLE\r\n".getBytes());
								
								// Any paper id other than "letter" gets the A4 header.
								if (!"letter".equals(getCurrentPrinterContext().getPaper().getId())) {
									output_stream.write("@PJL SET PAPER=A4\r\n".getBytes());
									output_stream.write("@PJL SET PAPERWIDTH=4961\r\n".getBytes());		//  8.27 inch, 210 mm 
									output_stream.write("@PJL SET PAPERLENGTH=7016\r\n".getBytes());	// 11.69 inch, 297 mm
								} else {
									output_stream.write("@PJL SET PAPER=LETTER\r\n".getBytes());
									output_stream.write("@PJL SET PAPERWIDTH=5100\r\n".getBytes());		//  8.5 inch
									output_stream.write("@PJL SET PAPERLENGTH=6600\r\n".getBytes());	// 11 inch
								}
		
								output_stream.write("@PJL SET RESOLUTION=600\r\n".getBytes());
								output_stream.flush();
								
								// Counts the bits set on this page; it is reported as DOTCOUNT
								// after the image.
								long dot_count = 0;
								
								final OutputStream output = output_stream;
								final byte[] bufer = new byte[1024 * 64];
								
								// collects the image data and sends it in chunks, each preceded by its IMAGELEN
								OutputStream page_stream = new OutputStream() {
									
									// Number of bytes waiting in bufer.
									int count = 0;
									
									@Override
									public synchronized void write(byte[] buffer) throws IOException {
										write(buffer, 0, buffer.length);
									}
									
									@Override
									public synchronized void write(byte[] buffer, int offset, int size) throws IOException {
										// Flushes before appending when the chunk would overflow
										// the 64 KiB buffer or already holds more than 65000
										// bytes. For example, 70000 bytes written one at a time
										// leave as a 65001-byte chunk and a 4999-byte chunk.
										if (count + size > bufer.length || count > 65000) {
											flushBuffer();
										}
										System.arraycopy(buffer, offset, bufer, count, size);
										count += size;
									}
									
									@Override
									public synchronized void write(int oneByte) throws IOException {
										if (count + 1 > bufer.length || count > 65000) {
											flushBuffer();
										}
										bufer[count++] = (byte)oneByte;
									}
									
									// Only emits the remaining bytes; output stays open for
									// DOTCOUNT and the following pages.
									@Override
									public synchronized void close() throws IOException {
										flushBuffer();
									}
									
									@Override
									public synchronized void flush() throws IOException {}
									
									public synchronized void flushBuffer() throws IOException {
										if (count > 0) {
											output.write(("@PJL SET IMAGELEN=" + count + "\r\n").getBytes());
											output.write(bufer, 0, count);
											output.flush();
											count = 0;
										}
									}
									
								};
		
								// Bytes per packed row, rounded up: a width of 5100 gives 638.
								int lineLength = (page_width + 7) / 8;
								// Starts as an all-zero row for the first line of the page.
								byte[] last_line = new byte[lineLength];
								JbgEncoder encoder = new JbgEncoder(page_width, page_height, false, page_stream);
								
								// The last stripe is clipped: 6600 rows in 512-row stripes give 12
								// full stripes and one of 456 rows.
								for (int y = 0; y < page_height; y += stripes_height) {
									
									int stripe_height = Math.min(stripes_height, page_height - y);
									
									// The previous stripe is released before rendering the next.
									// The first pass releases the probe bitmap from
									// allocateBitmap.
									if (bitmap != null) {
										bitmap.recycle();
										bitmap = null;
										MemoryUtils.freeMemory();
									}
									
									// On OutOfMemoryError the stripe height is halved and the same
									// y is retried. The smaller height persists for later stripes
									// and pages, and below 4 rows the job fails with the
									// out-of-memory message.
									vab: while (true) {
										try {
											// The source rectangle is shifted by the left and top
											// margins into the renderer's page coordinates.
											bitmap = pages.elementAt(i_page).render(new Rect(lm, y + tm, page_width + lm, y + tm + stripe_height));
											break vab;
										} catch (OutOfMemoryError e) {
											MemoryUtils.freeMemory();
											stripes_height /= 2;
											if (stripes_height >= 4) {
												stripe_height = Math.min(stripes_height, page_height - y);
											} else {
												throw new Exception(context.getString(R.string.error_oom));
											}
										}
									}
	
									// Rows are read in chunks of at most 128, which fit the pixels
									// buffer sized for 129 rows.
									int pixels_count = 128;
									
									for (int k = 0; k < stripe_height; k += pixels_count) {
										if (k + pixels_count > stripe_height) {
											pixels_count = stripe_height - k;
										}
										
									    // Copies pixels_count rows starting at stripe row k; p
									    // then walks them row by row.
									    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, k, bitmap.getWidth(), pixels_count);
									    int p = 0;
									    
									    for (int n = 0; n < pixels_count; n++) {
									    
									    	byte[] cur_line = new byte[lineLength];
									    	// Threshold rows are chosen by absolute page row, so
									    	// the pattern continues unbroken across stripes.
									    	int[] thresholds = dither_matrix[(y + k + n) % 8];
									    	
									    	int offset = 0;
									    	boolean white = false;
									    	int byte_offset = 0;
									    	int value = 0x80;
									    	
									    	// lineLength*8 is never below page_width, so limit is
									    	// always page_width.
									    	int limit = page_width < lineLength * 8 ? page_width : lineLength * 8;
									    	
									    	for (int i = 0; i < limit; i++) {
									    		
									    		int point = pixels[i + p];
								    			
								    			// Opaque white leaves its bit at zero, the value
								    			// every byte of the fresh cur_line starts with.
								    			if (point == 0xffffffff) {
								    				// store the byte in progress once, then skip the white run
								    				if (!white) {
								    					cur_line[byte_offset++] = (byte)offset;
								    					white = true;
								    				}
								    			} else {
								    				if (white) {
								    					// continue at the byte and bit of this pixel
								    					value = 0x80 >> i % 8;
								    					byte_offset = i / 8;
								    					offset = cur_line[byte_offset];
								    					white = false;
								    				}
								    				
								    				// Opaque black always prints, without a table
								    				// lookup.
								    				if (point == 0xff000000) {
								    					offset |= value;
								    					dot_count++;
								    				} else {
								    					// Red, green and blue are weighted 306, 601 and 117,
								    					// which sum to 1024, so color>>10 stays within
								    					// 0..255 and alpha is ignored. For example, gray
								    					// 0x80 gives 128, lum_table[128] = 152, a darkness
								    					// of 103, and a dot wherever the threshold is below
								    					// 103.
								    					int color = (point & 0xff) * 117 + ((point >> 8) & 0xff) * 601 + ((point >> 16) & 0xff) * 306;
								    					if (255 - (lum_table[color >> 10]) > thresholds[i % 8]) {
								    						offset |= value;
								    						dot_count++;
								    					}
								    				}
								    				
								    				// Bits fill from the most significant end; after
								    				// eight pixels the byte is stored and the mask
								    				// restarts at 0x80.
								    				if ((value >>= 1) == 0) {
								    					cur_line[byte_offset++] = (byte)offset;
								    					offset = 0;
								    					value = 0x80;
								    				}
								    			}
									    	}
									    	
									    	// The encoder gets both the current and the previous
									    	// row; cur_line is freshly allocated, so keeping it as
									    	// last_line is safe.
									    	encoder.encodeLine(cur_line, last_line);
									    	last_line = cur_line;
									    	p += page_width;
									    }
									    
									    // Progress is the percentage of page rows done after this
									    // chunk.
									    job_monitor.onPageProgress(i_page, (y + k + pixels_count) * 100 / page_height);
									}
								}
								
								// Emits the final partial chunk of this page's image data.
								page_stream.close();
								output_stream.write(("@PJL SET DOTCOUNT=" + dot_count + "\r\n").getBytes());
								output_stream.write("@PJL SET PAGESTATUS=END\r\n".getBytes());
								output_stream.flush();
		
								pages_count++;
								
							}
							
						}

						// The job trailer (EOJ, then UEL) is sent after all copies, including when
						// the job was cancelled midway.
						output_stream.write("@PJL EOJ\r\n".getBytes());
						output_stream.write(0x1b);
						output_stream.write("%-12345X".getBytes());
						output_stream.flush();
						} catch (Exception e) {
							try {
								transport.close();
							} catch (Exception ignored) {
							}
							throw e;
						}
					
						try {
							// A non-null status is the transport's failure text and becomes the
							// error message.
							String status = transport.getStatus();
							if (status != null) {
								result = Result.PRINTING_ERROR;
								ResultType type = ResultType.ERROR_TRANSPORT;
								type.setMessage(status);
								result.setType(type);
							}
						} catch (Exception e) {
							// On HTTP 426 with an HttpTransport not yet upgraded, it is marked
							// upgraded and continue resends the whole job after finally closes the
							// transport. A second 426 is rethrown. indexOf > 0 does not match text
							// at the very start of the message.
							String message = e.getMessage();
							if (
									message != null &&
									message.indexOf("HTTP error 426") > 0 &&
									transport instanceof HttpTransport && 
									!((HttpTransport)transport).isUpgraded()
							) {
								((HttpTransport)transport).setUpgraded(true);
								// send the job again
								continue;
							} else {
								// HTTP 401 ends with an unauthorized result instead of an
								// exception.
								if (message != null && message.indexOf("HTTP error 401") > 0) {
									result = Result.PRINTING_ERROR;
									ResultType type = ResultType.ERROR_UNAUTHORIZED;
									type.setMessage(e.getMessage());
									result.setType(type);
									break;
								} else {
									throw e;
								}
							}
						} finally {
							// Runs after every pass, including continue; a failing close turns
							// even a successful job into an internal error.
							try {
								transport.close();
							} catch (Exception e) {
								result = Result.PRINTING_ERROR;
								ResultType type = ResultType.ERROR_INTERNAL;
								type.setMessage(e.getMessage());
								result.setType(type);
							}
						}
						
						// Leaves the retry loop after a single pass unless continue was taken.
						break;
					}
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
	            result = Result.PRINTING_ERROR;
				String msg = e.getMessage();
				ResultType rt = ResultType.ERROR_INTERNAL;
				if (msg != null) {
					// Connection failures are recognised only by these message substrings;
					// anything else is an internal error.
					if (msg.contains("failed to connect") || msg.contains("Connection timed out") || msg.contains("Host is down")) {
						rt = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
					}
				}
				rt.setMessage(e.getMessage());
				result.setType(rt);
				PrintersManager.reportException(e);
			} finally {
				// Releases whichever stripe bitmap is still held.
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
		
		// A cancelled job reports CANCEL whatever result was reached. Pages sent counts every
		// copy, while the total is pages.size(). After the base check passes, the method always
		// returns true.
		job_monitor.onFinish(job_monitor.isCanceled() ? Result.CANCEL : result, pages.size(), pages_count);
		
		return true;
		
	}
	
	/**
	 * Converts the image-area margins and the paper size from points to pixels at the given dots
	 * per inch, then tries stripe heights of 1024, 512 and so on. It keeps the first height whose
	 * bitmap and working buffers all allocate. For example, letter at 600 dpi is 5100 pixels wide,
	 * so 1024 rows would need 20,889,600 bytes and 512 rows (10,444,800 bytes) is tried first.
	 */
	private Pair<int[], Pair<Bitmap, int[]>> allocateBitmap(int resolution_x, int resolution_y) {
		
		int height = 1024;
		
		Bitmap bitmap = null;
		int[] pixels = null;
		
		boolean oom_warn = false;
		
		int lm = 0;
		int rm = 0;
		int tm = 0;
		int bm = 0;
		int page_width = 0; 
		int page_height = 0; 
		
		while (height > 4) {
			MemoryUtils.freeMemory();
			try {
				lm = getCurrentPrinterContext().getImageArea().left * resolution_x / 72;
				rm = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) * resolution_x / 72;
				tm = getCurrentPrinterContext().getImageArea().top * resolution_y / 72;
				bm = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) * resolution_y / 72;
				page_width = getCurrentPrinterContext().getPaperWidth() * resolution_x / 72 - lm - rm;
				page_height = getCurrentPrinterContext().getPaperHeight() * resolution_y / 72 - tm - bm;
				
				// Heights whose ARGB stripe would reach 16 MiB are skipped without attempting
				// allocation.
				if (page_width * 4 * height < 1024 * 1024 * 16) {
					bitmap = Bitmap.createBitmap(page_width, height, Bitmap.Config.ARGB_8888);
					if (bitmap != null) {
						// Holds 129 rows, enough for the 128-row chunks read while printing.
						pixels = new int[page_width * 129];
						// probe that the buffers needed while printing still fit into memory
						if (new byte[1024 * 64] != null) {
							// The probe bitmap is released at once; break keeps the current height
							// instead of halving it.
							Bitmap bitmap_jbig = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (bitmap_jbig != null) {
								bitmap_jbig.recycle();
								break;
							}
						}
					}
				}
			} catch (OutOfMemoryError e) {
				// A partly allocated stripe is dropped before retrying smaller. The low-memory
				// warning is shown once, only when no bitmap exists and the height is below 256.
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				} else {
					if (!oom_warn && height < 256) {
						oom_warn = true;
						MemoryUtils.warnLowMemory();
					}
				}
			}
			
			// If no height succeeds, the loop ends at height 4 and the caller sees the null bitmap
			// as out of memory.
			height /= 2;
		}
		
		return Pair.create(new int[]{height, lm, rm, tm, bm, page_width, page_height}, Pair.create(bitmap, pixels));
		
	}

	/**
	 * Indexed 0..255 by the weighted gray value; entries rise without decreasing from 0 to 255.
	 */
	private static final int lum_table[] = {
			0, 3, 6, 9, 11, 13, 15, 17, 19, 20, 22, 24, 25, 27, 28, 30, 31, 33, 34, 36, 37, 39, 40, 41, 43, 44,
			46, 47, 48, 49, 51, 52, 53, 55, 56, 57, 58, 59, 61, 62, 63, 64, 65, 67, 68, 69, 70, 71, 72, 74, 75,
			76, 77, 78, 79, 80, 81, 82, 83, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100,
			101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119,
			120, 121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 132, 133, 134, 135, 136, 137, 138,
			139, 140, 141, 142, 143, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 152, 153, 154, 155, 156,
			157, 158, 159, 160, 160, 161, 162, 163, 164, 165, 166, 166, 167, 168, 169, 170, 171, 172, 172, 173,
			174, 175, 176, 177, 178, 178, 179, 180, 181, 182, 183, 183, 184, 185, 186, 187, 188, 188, 189, 190,
			191, 192, 193, 193, 194, 195, 196, 197, 198, 198, 199, 200, 201, 202, 202, 203, 204, 205, 206, 206,
			207, 208, 209, 210, 210, 211, 212, 213, 214, 214, 215, 216, 217, 218, 218, 219, 220, 221, 222, 222,
			223, 224, 225, 225, 226, 227, 228, 229, 229, 230, 231, 232, 232, 233, 234, 235, 236, 236, 237, 238,
			239, 239, 240, 241, 242, 242, 243, 244, 245, 245, 246, 247, 248, 248, 249, 250, 251, 251, 252, 253,
			254, 255
	};
	
}

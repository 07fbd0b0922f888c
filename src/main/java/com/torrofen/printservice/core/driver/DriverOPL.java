/*
 * Prints pages on a raster printer through a Transport. The constructor publishes paper and
 * printout-mode options, and checkPrintAllowed renders each page band by band and streams it as a
 * job of Key=Value; records. The printer name picks one of two encodings per driver. One is a
 * 1-bit path that dithers each band into colour planes and compresses them with JbgEncoder. The
 * other, "gziptok", writes 8-bit inverted channels through a DeflaterOutputStream. Both paths
 * share one band bitmap, a 64 KiB chunk buffer and a band height (heap) that is sized against free
 * memory before sending and halved whenever rendering runs out of memory.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.util.JbgEncoder;
import com.torrofen.printservice.util.MemoryUtils;
import com.torrofen.printservice.R;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

public class DriverOPL extends Driver {

	/**
	 * Set once from the printer name. It selects the JBIG 1-bit path or the GZIPTok 8-bit path,
	 * both for the modes offered in the constructor and for the data format sent in
	 * checkPrintAllowed.
	 */
	private boolean isGziptok = false;

    /**
     * Builds the paper and printoutmode options and applies them. A value that fails to set is
     * only reported through PrintersManager, so construction still completes.
     */
    public DriverOPL(String printerName, String connection, Transport transport, Context context) {
		super(printerName, connection, transport, context);

		// endsWith is case-sensitive, so only the exact lowercase suffix selects the GZIPTok path.
		isGziptok = printerName.endsWith("gziptok");

		// paper option
        PrinterOption optionPaper = new PrinterOption(context, "paper", R.string.parameter_paper, true);
        // Paper sizes and image areas are in points, 72 per inch, and checkPrintAllowed converts
        // them to dots with value*dpi/72. Every paper uses its whole sheet as image area, so the
        // computed margins come out as zero.
        optionPaper.addValue(new Paper(context, "photo", R.string.paper_photo, 288, 432, new Rect(0, 0, 288, 432), ""));

        Paper paperLetter = new Paper(context, "letter", R.string.paper_letter, 612, 792, new Rect(0, 0, 612, 792), "");
        optionPaper.addValue(paperLetter);

        Paper paperA4 = new Paper(context, "a4", R.string.paper_a4, 595, 842, new Rect(0, 0, 595, 842), "");
        optionPaper.addValue(paperA4);

        optionPaper.addValue(new Paper(context, "legal", R.string.paper_legal, 612, 1008, new Rect(0, 0, 612, 1008), ""));

        optionPaper.sortValues();

        // The same Paper instance chosen between A4 and letter becomes both the default and the
        // current value. If setValue throws, the exception is only reported and the default stays
        // set.
        Paper cp = choosePaper(paperA4, paperLetter);
        optionPaper.setDefaultValue(cp);
        try {
			optionPaper.setValue(cp, false);
		} catch (Exception e) {
			PrintersManager.reportException(e);
		}
        applyOption(optionPaper);

		// printout mode
        PrinterOption optionPrintoutMode = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
        // The gziptok family offers six modes at 300 or 600 dpi. The other family offers only two
        // 300x300 modes, both starting with "Draft", so the JBIG path gets multiplier 4 for either
        // of them.
        if (isGziptok) {
        	optionPrintoutMode.addValue(new PrintoutMode(context, "Draft.Gray", R.string.draft_grayscale, "300x300", ""));
        	optionPrintoutMode.addValue(new PrintoutMode(context, "Draft", R.string.draft, "300x300", ""));
        	optionPrintoutMode.addValue(new PrintoutMode(context, "Normal.Gray", R.string.normal_grayscale, "600x600", ""));
            optionPrintoutMode.addValue(new PrintoutMode(context, "Normal", R.string.normal, "600x600", ""));
        	optionPrintoutMode.addValue(new PrintoutMode(context, "High.Gray", R.string.high_quality_grayscale, "600x600", ""));
            optionPrintoutMode.addValue(new PrintoutMode(context, "High", R.string.high_quality, "600x600", ""));
        } else {
        	optionPrintoutMode.addValue(new PrintoutMode(context, "Draft.Gray", R.string.normal_grayscale, "300x300", ""));
        	optionPrintoutMode.addValue(new PrintoutMode(context, "Draft", R.string.normal_color, "300x300", ""));
        }

        // Finds the mode named "Normal" (gziptok) or "Draft" (other) and makes it both default and
        // current. If no value matches, no default is set here.
        List<OptionValue> values = optionPrintoutMode.getValuesList();
        for (OptionValue value : values) {
        	if (value.getValue().equals(isGziptok ? "Normal" : "Draft")) {
        		optionPrintoutMode.setDefaultValue(value);
				try {
					optionPrintoutMode.setValue(value, false);
				} catch (Exception e) {
					PrintersManager.reportException(e);
				}
        	}
        }
        applyOption(optionPrintoutMode);
    }

	@Override
    public boolean checkPrintAllowed(Vector<PageRenderer> pageRenderers, int pagesCount, JobMonitor monitor) {
        if (!super.checkPrintAllowed(pageRenderers, pagesCount, monitor)) {
            return false;
        }
        Result result = Result.OK;
        monitor.jobStarted();
        int printed = 0;
    	Bitmap bitmap = null;
        // Without a pid the printer is reported as unsupported, with its name as the description,
        // and the job finishes with no pages sent.
        if (pid == null) {
        	result = Result.PRINTING_ERROR;
        	ResultType resultType = ResultType.ERROR_PRINTER_UNSUPPORTED;
        	resultType.setDescription(printerName);
        	result.setType(resultType);
            monitor.jobFinished(monitor.isCancelled() ? Result.CANCEL : result, pageRenderers.size(), printed);
            return true;
        }
        try {
    		// The mode's resolution is halved on both axes until neither exceeds 600, which keeps
    		// the ratio: 1200x1200 becomes 600x600, and 2400x1200 becomes 600x300. The halved
    		// values drive both rendering and the Resolution header.
    		int width = getSettings().getResolutionX();
    		int height = getSettings().getResolutionY();
            while (width > 600 || height > 600) {
            	width /= 2;
            	height /= 2;
            }
            // heap is the band height in rows. The search below tries 1024, 512 and so on down to
            // 8, and keeps the first size whose buffers all allocate.
            int heap = 1024;
            boolean cachesReleased = false;
    		byte reverse[] = null;
    		int colors[] = null;
    		int row_width = 0;
    		int row_count = 0;
    		byte byte_array[] = null;
    		int offset_y = 0;
    		int offset_x_left = 0;
    		int row_bytes = 0;
        	while (heap > 4) {
        		MemoryUtils.collectGarbage();
            	try {
            		// Margins go from points to dots with truncating integer division. For A4 at
            		// 300 dpi the width 595 becomes 595*300/72 = 2479 dots, and with zero margins
            		// row_width is 2479.
            		offset_x_left = getSettings().getImageArea().left*width/72;
            		int offset_x_right = (getSettings().getPaperWidth() - getSettings().getImageArea().right)*width/72;
            		offset_y = getSettings().getImageArea().top*height/72;
            		int offset_y_bottom = (getSettings().getPaperHeight() - getSettings().getImageArea().bottom)*height/72;
            		row_width = getSettings().getPaperWidth()*width/72 - offset_x_left - offset_x_right;
            		row_count = getSettings().getPaperHeight()*height/72 - offset_y - offset_y_bottom;
            		// The band bitmap is capped below 16 MiB at 4 bytes per ARGB_8888 pixel. Legal
            		// at 600 dpi gives row_width 5100, so 5100*4*1024 = 20,889,600 bytes is
            		// refused without allocating, and the next pass tries 512 rows (10,444,800
            		// bytes).
            		if (row_width*4*heap < 16777216) {
                		bitmap = Bitmap.createBitmap(row_width, heap, Bitmap.Config.ARGB_8888);
                		if (bitmap != null) {
                			if (!isGziptok) {
                				// The JBIG path needs 128 rows of pixels plus an error row at row
                				// 128 holding 4 ints per pixel, hence 132 rows. This size does not
                				// depend on heap, because pixels are fetched at most 128 lines at
                				// a time.
                				colors = new int[132*row_width];
                			} else {
                				row_bytes = bitmap.getRowBytes();
                				// Holds one band of raw pixel bytes (heap rows of getRowBytes
                				// each), followed by a row_width-byte scratch tail where converted
                				// channel lines are staged before compression.
                				reverse = new byte[heap*row_bytes + row_width];
                			}
                			// Chunk buffer reused by every page's framing stream.
                			byte_array = new byte[65536];
                			// make sure some memory is still left for rendering
                			if (new byte[65536] != null) {
                				// A trial 1024x256 bitmap checks that rendering still has room
                				// beyond these buffers. It is recycled at once, and success ends
                				// the search with the current heap.
                				Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
                				if (probe != null) {
                					probe.recycle();
                					break;
                				}
                			}
                		}
            		}
            	} catch (OutOfMemoryError ex) {
            		// On OOM the band bitmap is freed first. Caches are released only when no
            		// bitmap was allocated and heap is already below 256, and at most once per
            		// job. Dropping the arrays frees their memory for the next, smaller attempt.
            		if (bitmap != null) {
            			bitmap.recycle();
            			bitmap = null;
            		} else if (!cachesReleased && heap < 256) {
            			MemoryUtils.releaseCaches();
            			cachesReleased = true;
            		}
            		byte_array = null;
            		reverse = null;
            		colors = null;
            	}
            	// Reached only after a failed or refused attempt, because a successful one breaks
            	// out before halving.
            	heap /= 2;
            }
    		// If even 8-row bands could not be allocated, the job ends as out of memory and
    		// nothing is sent.
    		if (bitmap == null) {
    			result = Result.PRINTING_ERROR;
    			result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
    		}
            if (result == Result.OK) {
                monitor.sendingStarted();
                // Credentials are set only for HTTP transports, before the first output stream is
                // opened.
                if (transport instanceof HttpTransport) {
                    ((HttpTransport) transport).setCredentials(login, password);
                }
            	// The body runs once. The only exception is an HTTP 426 reply on a non-secure
            	// connection, where the whole job is resent over a secure one. Every other exit
            	// path breaks or throws.
            	while (result == Result.OK) {
                    OutputStream os = transport.getOutputStream(false);
                    // An empty paper value becomes "0" and, like any value other than a4, photo or
                    // legal, gets the letter MediaSize.
                    String strPaperSize = getSettings().getPaperOption().getCurrentValue().getValue();
                    if ("".equals(strPaperSize)) {
                    	strPaperSize = "0";
                    }

                	// Job-level records are written once per attempt, before any page. Only
                	// MediaType depends on the encoding; tray, bin and sides are fixed.
                	os.write("LockPrinterWait?".getBytes());
                	os.write("Event=StartOfJob;".getBytes());
                	if (!isGziptok) {
                    	os.write("MediaType=custom-media-type-kodak-brightwhiteplain-0-paper-0;".getBytes());
                	} else {
                    	os.write("MediaType=custom-media-type-og0-plain-1-paper-0;".getBytes());
                	}
                	if ("a4".equals(strPaperSize)) {
                    	os.write("MediaSize=iso_a4_210x297mm;".getBytes());
                	} else if ("photo".equals(strPaperSize)) {
                    	os.write("MediaSize=na_index4x6_4x6in;".getBytes());
                	} else if ("legal".equals(strPaperSize)) {
                    	os.write("MediaSize=na_legal_8.5x14in;".getBytes());
                	} else {
                    	os.write("MediaSize=na_letter_8.5x11in;".getBytes());
                	}
                	os.write("MediaInputTrayCheck=Main;".getBytes());
                	os.write("OutputBin=MainSink;".getBytes());
                	os.write("Sides=OneSided;".getBytes());
                	os.flush();
                	// Read once per attempt, so every page in the job uses the same mode.
                	PrintoutMode printoutMode = (PrintoutMode) getSettings().getOption("printoutmode").getCurrentValue();
                	// The full renderer list is sent pagesCount times in order. Cancellation is
                	// checked only between pages, so a started page is sent in full, and the job
                	// trailer is still written after a cancel.
                	for (int page_num = 0; page_num < pagesCount; page_num++) {
                		if (monitor.isCancelled()) {
                			break;
                		}
                		for (int j = 0; j < pageRenderers.size(); j++) {
                    		if (monitor.isCancelled()) {
                    			break;
                    		}
                    		// Page indices given to the monitor are renderer indices, so each
                    		// repeated pass reports the same indices again.
                    		monitor.pageStarted(j);

                    		// Each page gets a fresh framing stream with count 0 over the shared
                    		// 64 KiB array. All compressed page data passes through it rather than
                    		// going straight to os.
                    		final byte data[] = byte_array;
                        	OutputStream out = new OutputStream() {
                        		int count = 0;

        						@Override
        						public synchronized void write(byte[] buffer) throws IOException {
        							write(buffer, 0, buffer.length);
        						}

        						@Override
        						public synchronized void close() throws IOException {
        							flushBuffer();
        						}

        						// flush does nothing, so a flush from the encoder or deflater
        						// never emits a partial chunk; bytes leave only through
        						// flushBuffer.
        						@Override
        						public synchronized void flush() throws IOException {
        							// nothing to do
        						}

        						@Override
        						public synchronized void write(byte[] buffer, int start,
        								int length) throws IOException {
        							// The pending chunk is emitted before adding bytes that would
        							// not fit, or once more than 65000 bytes are held. Each single
        							// write must itself fit in the 65536-byte array.
        							if (count + length > data.length || count > 65000) {
        								flushBuffer();
        							}
        							System.arraycopy(buffer, start, data, count, length);
        							count += length;
        						}

        						@Override
        						public synchronized void write(int oneByte) throws IOException {
                                    // Single bytes follow the same emit-before-overflow rule.
                                    if (count + 1 > data.length || count > 65000) {
                                        flushBuffer();
                                    }
                                    data[count++] = (byte)oneByte;
        						}

        						// Frames the held bytes with their exact length so the receiver
        						// can read binary data. With 4000 bytes held it writes
        						// RasterObject.Data#4000=, then the 4000 bytes and ';', then
        						// resets count.
        						public synchronized void flushBuffer() throws IOException {
        							if (count > 0) {
    									os.write(("RasterObject.Data#" + count + "=").getBytes());
    									os.write(data, 0, count);
    									os.write(";".getBytes());
    									os.flush();
    									count = 0;
        							}
        						}
                            };

                        	PageRenderer pr = pageRenderers.elementAt(j);

                        	// A mode name ending in ".Gray" selects one plane on the JBIG path and
                        	// Mono on the GZIPTok path.
                        	boolean grayscale = printoutMode.getValue().endsWith(".Gray");
                        	int multiplier = 1;
                        	os.write("Event=StartOfPage;".getBytes());
                        	os.write("Origin.Top=0.0mm;".getBytes());
                        	os.write("Origin.Left=0.0mm;".getBytes());
                        	// The header carries the halved resolution. The JBIG path then
                        	// stretches the height by multiplier and keeps the width at row_width.
                        	os.write(("Resolution=" + width + "x" + height + ";").getBytes());
                        	// multiplier is how many times each rendered line is repeated: 4 for
                        	// Draft, 2 for other non-High modes and 1 for High.
                        	if (!isGziptok) {
                        		if (printoutMode.getValue().startsWith("High")) {
                        			multiplier = 1;
                        			os.write("PrintQuality=8192;".getBytes());
                            		os.write("PrintSpeed=4;".getBytes());
                        		} else if (printoutMode.getValue().startsWith("Draft")) {
                        			multiplier = 4;
                        			os.write("PrintQuality=0;".getBytes());
                            		os.write("PrintSpeed=1;".getBytes());
                        		} else {
                        			multiplier = 2;
                        			os.write("PrintQuality=4096;".getBytes());
                            		os.write("PrintSpeed=1;".getBytes());
                        		}
                            	os.write(("RasterObject.BitsPerPixel=" + 1 + ";").getBytes());
                            	if (!grayscale) {
                                	os.write("RasterObject.Planes=00FFFF,1P0000&FF00FF,1P0000&FFFF00,2P0000&000000,2T0000&000000,1P0000;".getBytes());
                            	} else {
                                	os.write("RasterObject.Planes=000000,2T0000&000000,1P0000;".getBytes());
                            	}
                            	os.write("RasterObject.Compression=JBIG;".getBytes());
                                os.write(("RasterObject.Width=" + row_width + ";").getBytes());
                                // The raster height counts repeated lines, so 3300 rendered rows
                                // at Draft give 13200. It is lowered later by every sub-band
                                // skipped as blank.
                                int full_height = row_count*multiplier;
                                os.write(("RasterObject.Height=" + full_height + ";").getBytes());
                                os.flush();
                                // bytes of one plane line, padded to 32
                                int rowsize_value = ((row_width*1 + 7)/8 + 31)/32*32;
                                int rowsize = (grayscale ? 2 : 5)*rowsize_value;
                                // The encoder sees each line as one bitmap rowsize*8 pixels wide
                                // with the plane slots side by side, and full_height lines tall.
                                // Its output goes through out.
                                JbgEncoder coder = new JbgEncoder(rowsize*8, full_height, out);
                                // bmp1 is the line being built and bmp2 the previously encoded
                                // line, which is passed to encodeLine as the reference. The
                                // buffers trade roles after each encoded line.
                                byte bmp1[] = new byte[rowsize];
                                byte bmp2[] = new byte[rowsize];
                                // Every 8-bit channel is remapped through this 256-entry table
                                // before dithering. The table never decreases and maps 0 to 0 and
                                // 255 to 255.
                                int gamma[] = {
                                		0, 3, 6, 9, 11, 13, 15, 17, 19, 20,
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
                                // start of the error row inside colors
                                int errors = row_width*128;
                                // hue, r, g, b, then the four plane bits
                                int palette[][] = {
                                		{0, 0, 0, 0, 0, 0, 0, 1},
                                		{138, 0, 183, 235, 1, 0, 0, 0},
                                		{232, 255, 0, 144, 0, 1, 0, 0},
                                		{40, 255, 239, 0, 0, 0, 1, 0},
                                		{255, 237, 28, 36, 0, 1, 1, 0},
                                		{106, 0, 165, 80, 1, 0, 1, 0},
                                		{171, 51, 51, 153, 1, 1, 0, 0},
                                		{0, 255, 255, 255, 0, 0, 0, 0}};
                                // y walks the printable height in render bands of at most heap
                                // rows. It advances only after a band has been rendered and sent,
                                // so an OOM retry redoes the same rows.
                                int y = 0;
                            	while (y < row_count) {
                            		int row_height = row_count - y;
                            		if (row_height > heap) {
                            			row_height = heap;
                            		}
                            		// The previous band's bitmap is freed before the next render
                            		// so the two never occupy memory together. On the first band
                            		// this frees the bitmap allocated by the memory search.
                            		if (bitmap != null) {
                                		bitmap.recycle();
                                		bitmap = null;
										MemoryUtils.collectGarbage();
                                		bitmap = null;
                            		}
                            		int row_offset = offset_y + y;
                            		int row_offset_end = row_offset + row_height;
									try {
                                		// Only the printable rectangle is rendered, shifted by the
                                		// left and top margins.
                                		bitmap = pr.render(new Rect(offset_x_left, row_offset, row_width + offset_x_left, row_offset_end));
                            		} catch (OutOfMemoryError ex) {
                            			// On OOM the band height is halved and the same y is
                            			// retried. Once heap drops below 4 the job fails with the
                            			// out-of-memory message.
                            			MemoryUtils.collectGarbage();
                                		heap /= 2;
                                    	if (heap < 4) {
                                            throw new Exception(context.getString(R.string.error_oom));
                                    	}
                                    	continue;
                            		}
                            		int band_done = 0;
                            		while (true) {
                            			// A render band reaches the dither in sub-bands of
                            			// 128/multiplier lines, which is 32 at Draft. After
                            			// vertical repetition at most 128 lines then sit in the
                            			// pixel rows of colors, ahead of the error row. A short
                            			// last sub-band is trimmed to the rows left.
                            			int band_lines = 128/multiplier;
                            			if (band_done + band_lines > row_height) {
                            				band_lines = row_height - band_done;
                            			}
                            			// getPixels uses the bitmap's own width as its stride,
                            			// while repetition and dithering step by row_width. The
                            			// two agree when render returns a bitmap of the requested
                            			// width.
                            			bitmap.getPixels(colors, 0, bitmap.getWidth(), 0, band_done, bitmap.getWidth(), band_lines);
                            			if (multiplier > 1) {
                            				// repeat every line to reach the vertical resolution
                            				for (int line = band_lines - 1; line >= 0; line--) {
                            					for (int copy = 0; copy < multiplier; copy++) {
                            						System.arraycopy(colors, line*row_width, colors, (line*multiplier + copy)*row_width, row_width);
                            					}
                            				}
                            			}
                            			// For each pixel, err receives the error-row values at
                            			// that pixel, read just before they are overwritten. The
                            			// next pixel uses them as its above-left term from the
                            			// previous line.
                            			int err[] = new int[3];
                            			int blank_lines = 0;
                            			int lines = band_lines*multiplier;
                            			for (int line = 0, line_offset = 0; line < lines; line++, line_offset += row_width) {
                            				// used ends as one past the last byte with any plane
                            				// bit set, so 0 marks a line without ink.
                            				int used = 0;
                            				if (!grayscale) {
                            					// In colour mode the error row holds 4 ints per
                            					// pixel. offset_up points at the left pixel, already
                            					// updated for this line. offset and offset_down
                            					// point at this pixel and the right one, which still
                            					// hold the previous line's errors.
                            					int offset_up = errors - 4;
                            					int offset_down = errors + 4;
                            					int offset = errors;
                            					int reg_c = 0;
                            					int reg_m = 0;
                            					int reg_y = 0;
                            					int reg_k = 0;
                            					int bitInByte = 128;
                            					int c = 0;
                            					int x = 0;
                            					while (x < row_width) {
                            						int pixel = colors[line_offset + x];
                            						int rg = gamma[pixel >> 16 & 0xff];
                            						int gg = gamma[pixel >> 8 & 0xff];
                            						int bg = gamma[pixel & 0xff];
                            						// Gathers Floyd–Steinberg error: 7/16 from the left
                            						// pixel, 5/16 from above, 3/16 from above-right and
                            						// 1/16 from above-left (err). Neighbours outside the
                            						// row are left out.
                            						int i_error = err[0] + colors[offset]*5;
                            						int j_error = err[1] + colors[offset + 1]*5;
                            						int k_error = err[2] + colors[offset + 2]*5;
                            						int next = x + 1;
                            						if (next < row_width) {
                            							i_error += colors[offset_down]*3;
                            							j_error += colors[offset_down + 1]*3;
                            							k_error += colors[offset_down + 2]*3;
                            						}
                            						if (x > 0) {
                            							i_error += colors[offset_up]*7;
                            							j_error += colors[offset_up + 1]*7;
                            							k_error += colors[offset_up + 2]*7;
                            						}
                            						// Each channel is the gamma-mapped value plus its
                            						// share of diffused error, clamped to 0..255.
                            						int r = rg + i_error/16;
                            						int g = gg + j_error/16;
                            						int b = bg + k_error/16;
                            						if (r < 0) {
                            							r = 0;
                            						}
                            						if (r > 255) {
                            							r = 255;
                            						}
                            						if (g < 0) {
                            							g = 0;
                            						}
                            						if (g > 255) {
                            							g = 255;
                            						}
                            						if (b < 0) {
                            							b = 0;
                            						}
                            						if (b > 255) {
                            							b = 255;
                            						}
                            						int min = g < r ? g : r;
                            						if (b < min) {
                            							min = b;
                            						}
                            						int max = g > r ? g : r;
                            						if (b > max) {
                            							max = b;
                            						}
                            						int brightness;
                            						// brightness holds the palette row chosen for this
                            						// pixel. If every channel is at most 127 the pixel
                            						// takes row 0. A bright, weakly saturated pixel
                            						// takes row 7, which sets no plane bit; for example
                            						// 200,180,160 has (200-160)*255/200 = 51.
                            						if (max > 127) {
                            							if (min != 0 && (max - min)*255/max <= 127) {
                            								brightness = 7;
                            							} else {
                            								// Hue lies on a 0..255 circle with sectors starting
                            								// at 0, 86 and 171. The divisor max-min is positive
                            								// here, because this branch needs either min == 0
                            								// with max above 127, or a saturation above 127.
                            								int hue;
                            								if (max == r) {
                            									hue = (g - b)*43/(max - min) + 0;
                            									if (hue < 0) {
                            										hue += 256;
                            									}
                            								} else if (max == g) {
                            									hue = (b - r)*43/(max - min) + 86;
                            								} else {
                            									hue = (r - g)*43/(max - min) + 171;
                            								}
                            								int mindiff = -1;
                            								brightness = 7;
                            								// Picks the row from 1 to 6 whose hue is closest,
                            								// measured around the circle. For 255,0,0 the hue is
                            								// 0: row 4 at 255 is 1 away and row 3 at 40 is 40
                            								// away, so row 4 wins and sets reg_m and reg_y. A
                            								// tie keeps the earlier row.
                            								for (int y1 = 1; y1 < palette.length - 1; y1++) {
                            									int diff = hue - palette[y1][0];
                            									if (diff < 0) {
                            										diff = -diff;
                            									}
                            									if (diff > 127) {
                            										diff = 256 - diff;
                            									}
                            									if (mindiff == -1 || diff < mindiff) {
                            										brightness = y1;
                            										mindiff = diff;
                            									}
                            								}
                            							}
                            						} else {
                            							brightness = 0;
                            						}
                            						// The old error-row values are saved before being
                            						// replaced, because the next pixel needs them as its
                            						// above-left term.
                            						err[0] = colors[offset];
                            						err[1] = colors[offset + 1];
                            						err[2] = colors[offset + 2];
                            						// The stored error is the clamped value minus the
                            						// palette colour. For example, r = 255 with row 4
                            						// (237) leaves 18.
                            						colors[offset] = r - palette[brightness][1];
                            						colors[offset + 1] = g - palette[brightness][2];
                            						colors[offset + 2] = b - palette[brightness][3];
                            						// Plane bits are packed most significant first: the
                            						// first pixel of a byte sets 128, the eighth sets 1.
                            						if (palette[brightness][4] == 1) {
                            							reg_c |= bitInByte;
                            						}
                            						if (palette[brightness][5] == 1) {
                            							reg_m |= bitInByte;
                            						}
                            						if (palette[brightness][6] == 1) {
                            							reg_y |= bitInByte;
                            						}
                            						if (palette[brightness][7] == 1) {
                            							reg_k |= bitInByte;
                            						}
                            						bitInByte >>= 1;
                            						// A byte is stored after 8 pixels or at the end of
                            						// the line, into the four plane slots rowsize_value
                            						// apart. A short final byte keeps its bits high and
                            						// the rest zero.
                            						if (bitInByte == 0 || next == row_width) {
                            							if (reg_c != 0 || reg_m != 0 || reg_y != 0 || reg_k != 0) {
                            								used = c + 1;
                            							}
                            							bmp1[c] = (byte)reg_c;
                            							bmp1[rowsize_value + c] = (byte)reg_m;
                            							bmp1[rowsize_value*2 + c] = (byte)reg_y;
                            							bmp1[rowsize_value*3 + c] = (byte)reg_k;
                            							c++;
                            							reg_c = 0;
                            							bitInByte = 128;
                            							reg_m = 0;
                            							reg_y = 0;
                            							reg_k = 0;
                            						}
                            						offset_up += 4;
                            						offset += 4;
                            						offset_down += 4;
                            						x = next;
                            					}
                            				} else {
                            					// In grayscale the error row holds one int per
                            					// pixel, with the same left, above and right layout.
                            					int offset_up = errors - 1;
                            					int offset_down = errors + 1;
                            					int offset = errors;
                            					int x = 0;
                            					int reg1 = 0;
                            					int bitInByte = 128;
                            					int c = 0;
                            					while (x < row_width) {
                            						int pixel = colors[line_offset + x];
                            						int r = gamma[pixel >> 16 & 0xff];
                            						int g = gamma[pixel >> 8 & 0xff];
                            						// The weights 299, 587 and 114 sum to 1000, so white
                            						// reaches 255000 and the threshold of 128000 sits
                            						// near the middle.
                            						int luminance = gamma[pixel & 0xff]*114 + g*587 + r*299;
                            						int error = err[0] + colors[offset]*5;
                            						int next = x + 1;
                            						if (next < row_width) {
                            							error += colors[offset_down]*3;
                            						}
                            						if (x > 0) {
                            							error += colors[offset_up]*7;
                            						}
                            						int n = luminance + error/16;
                            						if (n < 0) {
                            							n = 0;
                            						}
                            						if (n > 255000) {
                            							n = 255000;
                            						}
                            						// Below the threshold a dot is set and n is kept as
                            						// the error; otherwise n - 255000 is kept. So n =
                            						// 100000 prints a dot and pushes +100000 to
                            						// neighbours, while n = 200000 prints nothing and
                            						// pushes -55000.
                            						if (n < 128000) {
                            							reg1 |= bitInByte;
                            						} else {
                            							n -= 255000;
                            						}
                            						err[0] = colors[offset];
                            						colors[offset] = n;
                            						bitInByte >>= 1;
                            						if (bitInByte == 0 || next == row_width) {
                            							if (reg1 != 0) {
                            								used = c + 1;
                            							}
                            							bmp1[c] = (byte)reg1;
                            							c++;
                            							reg1 = 0;
                            							bitInByte = 128;
                            						}
                            						offset_up++;
                            						offset++;
                            						offset_down++;
                            						x = next;
                            					}
                            				}
                            				// Lines without ink at the start of a sub-band are
                            				// only counted. Once a line with ink appears,
                            				// blank_lines becomes -1, and every later line is
                            				// encoded whether it has ink or not.
                            				if (blank_lines != -1 && used <= 0) {
                            					blank_lines++;
                            				} else {
                            					byte swap[];
                            					if (blank_lines != -1) {
                            						// The first inked line announces the band layout.
                            						// BandHeight is the sub-band's full line count, and
                            						// Extent lists ",0,0" for each leading blank line
                            						// and ",0,row_width" for every line from there on,
                            						// including lines not yet dithered.
                            						os.write(("RasterObject.BandHeight=" + lines + ";").getBytes());
                            						os.write("RasterObject.Extent=true".getBytes());
                            						for (int offset_skip = 0; offset_skip < blank_lines; offset_skip++) {
                            							os.write(",0,0".getBytes());
                            						}
                            						for (int offset_skip = blank_lines; offset_skip < lines; offset_skip++) {
                            							os.write((",0," + row_width).getBytes());
                            						}
                            						os.write(";".getBytes());
                            						os.flush();
                            						byte empty[] = new byte[rowsize];
                            						swap = bmp2;
                            						// Leading blank lines go to the encoder as empty
                            						// lines. bmp2 serves as the reference line for the
                            						// first one only; being encoded, they stay in
                            						// full_height.
                            						for (int offset_skip = 0; offset_skip < blank_lines; offset_skip++) {
                            							coder.encodeLine(empty, swap);
                            							swap = empty;
                            						}
                            						blank_lines = -1;
                            					} else {
                            						swap = bmp2;
                            					}
                            					// After encoding, the line just built becomes the
                            					// next reference. The old reference buffer, or the
                            					// empty one, is reused for building.
                            					coder.encodeLine(bmp1, swap);
                            					bmp2 = bmp1;
                            					bmp1 = swap;
                            				}
                            			}
                            			// A sub-band with ink ends its encoder segment, and
                            			// out.close pushes the last held chunk out before
                            			// EndOfBand.
                            			if (blank_lines == -1) {
                            				coder.finish((long)full_height);
                            				out.close();
                            				os.write("Event=EndOfBand;".getBytes());
                            				os.flush();
                            			} else {
                            				// A wholly blank sub-band is announced as a skip and
                            				// sends no data. Its lines are taken off full_height,
                            				// so the next finish gets the reduced height.
                            				os.write(("RasterObject.Extent=skip," + blank_lines + ";").getBytes());
                            				os.flush();
                            				full_height -= blank_lines;
                            			}
                            			band_done += band_lines;
                                    	// Progress is based on the render band's start y, so it
                                    	// steps only when a new render band begins.
                                    	monitor.pageProgress(j, (y*100)/row_count);
                                    	if (band_done >= row_height) {
                                    		break;
                                    	}
                            		}
                            		y += row_height;
                                }
                            	// Zeroes the three error values of each pixel in the error row so
                            	// dither error does not carry into the next page.
                            	for (int x = 0; x < row_width; x++) {
                            		int index = errors + x*4;
                            		colors[index] = 0;
                            		colors[index + 1] = 0;
                            		colors[index + 2] = 0;
                            	}
                            } else { // GZIPTOK
                            	// GZIPTok sends the rendered resolution without vertical
                            	// repetition: 8-bit channels, with Height equal to row_count.
                            	if (printoutMode.getValue().startsWith("High")) {
                                	os.write("PrintQuality=Best;".getBytes());
                            	} else if (printoutMode.getValue().startsWith("Draft")) {
                                	os.write("PrintQuality=Draft;".getBytes());
                            	} else {
                                	os.write("PrintQuality=Normal;".getBytes());
                            	}
                            	os.write(("PrintColorspace=" + (grayscale ? "Grayscale" : "Color") + ";").getBytes());
                            	os.write(("RasterObject.BitsPerPixel=" + 8 + ";").getBytes());
                            	os.write(("RasterObject.Colorspace=" + (grayscale ? "Mono" : "sRGB") + ";").getBytes());
                            	os.write("RasterObject.Compression=GZIPTok;".getBytes());
                                os.write(("RasterObject.Width=" + row_width + ";").getBytes());
                                os.write(("RasterObject.Height=" + row_count + ";").getBytes());
                                os.flush();
                            	// Deflate output goes through the framing stream, so compressed
                            	// bytes reach os as RasterObject.Data chunks.
                            	DeflaterOutputStream gout = new DeflaterOutputStream(out);
                                monitor.pageProgress(j, 0);
                                // yday walks the rows like y on the JBIG path, and an OOM retry
                                // redoes the same rows.
                                int yday = 0;
                            	while (yday < row_count) {
                            		int row_height = row_count - yday;
                            		if (row_height > heap) {
                            			row_height = heap;
                            		}
                            		if (bitmap != null) {
                                		bitmap.recycle();
                                		bitmap = null;
										MemoryUtils.collectGarbage();
                                		bitmap = null;
                            		}
                            		int rowoffset_y = offset_y + yday;
                            		int end_y = rowoffset_y + row_height;
									try {
                                		bitmap = pr.render(new Rect(offset_x_left, rowoffset_y, row_width + offset_x_left, end_y));
                            		} catch (OutOfMemoryError ex) {
                            			MemoryUtils.collectGarbage();
                                		heap /= 2;
                                    	if (heap < 4) {
                                            throw new Exception(context.getString(R.string.error_oom));
                                    	}
                                    	// reverse is reallocated for the smaller band, keeping its
                                    	// row_width scratch tail at the end.
                                    	reverse = new byte[row_bytes*heap + row_width];
                                    	continue;
                            		}

                                    // The band's raw pixels are copied to the start of reverse.
                                    // They fit within heap rows of row_bytes, so the scratch tail
                                    // never overlaps pixels still to be read. Bytes 0, 1 and 2 of
                                    // each 4-byte pixel are treated as the colour channels.
                                    bitmap.copyPixelsToBuffer(ByteBuffer.wrap(reverse));
                                    int row_size = row_width*4;
                            		// pad is the per-row padding beyond row_width*4 bytes, and j1
                            		// skips it at the end of each row.
                            		int pad = bitmap.getRowBytes() - row_size;
                            		int j1 = 0;
                            		for (int yoffset = 0; yoffset < row_height; yoffset++, j1 += pad) {
                            			if (!grayscale) {
                            				int offset = j1 + (row_width - 1)*4;
                            				// z counts pure-white pixels (bytes 0 to 2 all 255) at
                            				// the right end of the row, scanning leftwards. z ==
                            				// row_width means the whole row is white and no data
                            				// record is sent.
                            				int z = 0;
                            				// count white pixels at the end of the line
                            				while (z < row_width &&
                                                    ((reverse[offset]&0xff) == 255 &&
                                                    (reverse[offset + 1]&0xff) == 255 &&
                                                    (reverse[offset + 2]&0xff) == 255)) {
                            					z++;
                            					offset -= 4;
                            				}
                            				if (z != row_width) {
                                                // Data record header: the count as two little-endian
                                                // bytes, then 0 and 0, followed by three planes of w
                                                // bytes each. For w = 2000 the header is 208, 7, 0,
                                                // 0.
                                                int w = row_width - z;
                                				gout.write(w%256);
                                				gout.write(w/256);
                                				gout.write(0);
                                				gout.write(0);
                                				// Each plane is staged by taking one channel every 4
                                				// bytes, inverting it as 255 - value so white
                                				// becomes 0, and writing it into the tail of
                                				// reverse. The loop stops after w bytes.
                                				int num = reverse.length - row_width;
                                				int offset1 = j1;
                                				while (true) {
                                    				reverse[(num++)] = (byte)(255 - reverse[(offset1++)] & 255);
                                    				offset1 += 3;
                                    				if (num >= reverse.length - z)
                                    					break;
                                				}
                                				gout.write(reverse, reverse.length - row_width, w);
                                				num = reverse.length - row_width;
                                				offset1 = j1 + 1;
                                				while (true) {
                                    				reverse[(num++)] = (byte)(255 - reverse[(offset1++)] & 255);
                                    				offset1 += 3;
                                				    if (num >= reverse.length - z)
                                    					break;
                                				}
                                				gout.write(reverse, reverse.length - row_width, w);
                                				num = reverse.length - row_width;
                                				offset1 = j1 + 2;
                                				while (true) {
                                    				reverse[(num++)] = (byte)(255 - reverse[(offset1++)] & 255);
                                    				offset1 += 3;
                                    				if (num >= reverse.length - z)
                                    					break;
                                				}
                                				gout.write(reverse, reverse.length - row_width, w);
                                			}
                                			// The trailing white run becomes a type-1 record
                                			// holding only its count; z = 479 gives 223, 1, 1, 0.
                                			if (z > 0) {
                            					gout.write(z%256);
                            					gout.write(z/256);
                            					gout.write(1);
                            					gout.write(0);
                                			}
                                			// Moves j1 past this row's pixels; the for loop then
                                			// adds the padding.
                                			j1 += row_size;
                            			} else {
                            				int offset = reverse.length - row_width;
                            				int num = 0;
                                            do {
                                            	// Gray uses weights 306, 601 and 117, which sum to
                                            	// 1024, so >>10 scales back to 0..255. The result is
                                            	// inverted so white gives 0. Any non-zero byte
                                            	// resets num, so it ends as the count of trailing
                                            	// zero bytes.
                                            	int gg = 306*(reverse[j1]&255) + 601*(reverse[(j1 + 1)]&255) + 117*(reverse[(j1 + 2)]&255);
                                            	reverse[offset] = (byte)(255 - (gg >> 10) & 255);
                                            	if (reverse[offset] == 0)
                                                    num++;
                                				else {
                                                    num = 0;
                                				}
                                				offset++;
                                				j1 += 4;
                                            } while (offset < reverse.length);
                                            // Same record layout as the colour path but with one
                                            // plane of l bytes, followed by a type-1 record for
                                            // the trailing white run.
                                            if (num != row_width) {
                                                int l = row_width - num;
                                                gout.write(l%256);
                                                gout.write(l/256);
                                                gout.write(0);
                                                gout.write(0);
                                                gout.write(reverse, reverse.length - row_width, l);
                                			}
                                            if (num > 0) {
                                            	gout.write(num%256);
                                            	gout.write(num/256);
                                            	gout.write(1);
                                            	gout.write(0);
                            				}
                            			}
                            		}
                            		yday += row_height;
                                	monitor.pageProgress(j, yday*100/row_count);
                            	}
                                // Closing the deflater finishes the compressed stream and closes
                                // out, which emits the last chunk before EndOfPage.
                                gout.close();
                            }
                        	os.write("Event=EndOfPage;".getBytes());
                        	os.flush();
                        	// Counts pages fully sent across all passes; the total goes to
                        	// jobFinished.
                        	printed++;
                    	}
                    }
                	// The trailer is written after the last page or after a cancel, and the lock
                	// taken in the job header is released here.
                	os.write("Event=EndOfJob;".getBytes());
                	os.write("UnlockPrinter?".getBytes());
                    monitor.sendingFinished();
                    os.flush();

                    try {
                    	// The transport's reply is checked only after the whole job has been
                    	// written. A returned message becomes a transport error.
                    	String error = transport.getResponseError();
	                	if (error != null) {
	                		result = Result.PRINTING_ERROR;
	                		ResultType resultType = ResultType.ERROR_TRANSPORT;
	                		resultType.setDescription(error);
	                		result.setType(resultType);
	                	}
                    } catch (Exception e) {
                    	String msg = e.getMessage();
                    	// A 426 reply on a non-secure HttpTransport switches it to secure and
                    	// resends the whole job; the finally block closes the transport before the
                    	// loop repeats. The switch is made only once, so a second 426 is rethrown.
                    	if (msg != null && msg.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport && !((HttpTransport) transport).isSecure()) {
                    		((HttpTransport) transport).setSecure(true);
                    		// send the whole job again over the secure connection
                    		continue;
                    	} else if (msg != null && msg.indexOf("HTTP error 401") > 0) {
	                		// A 401 reply ends the job as unauthorized, with the exception message
	                		// as its description.
	                		result = Result.PRINTING_ERROR;
	                		ResultType resultType = ResultType.ERROR_UNAUTHORIZED;
	                		resultType.setDescription(e.getMessage());
	                		result.setType(resultType);
	                		break;
	                	} else {
	                		// Any other failure goes to the outer handler once the transport is
	                		// closed.
	                		throw e;
	                	}
                    } finally {
                        try {
                        	transport.close();
                        } catch (Exception e) {
                        	// A failing close replaces any earlier result with an internal error.
                        	result = Result.PRINTING_ERROR;
                        	ResultType resultType = ResultType.ERROR_INTERNAL;
                        	resultType.setDescription(e.getMessage());
                        	result.setType(resultType);
                        }
                    }
                    // Reached after a normal reply; ends the send loop after this attempt.
                    break;
            	}
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from rendering or sending becomes a printing error and is reported.
            // Messages about failed connections, timeouts or a downed host map to the off-network
            // type; everything else is an internal error.
            result = Result.PRINTING_ERROR;
        	String message = e.getMessage();
            ResultType resultType = ResultType.ERROR_INTERNAL;
        	if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
        		resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
        	}
            resultType.setDescription(e.getMessage());
            result.setType(resultType);
            PrintersManager.reportException(e);
        } finally {
        	// The last band bitmap is freed on every exit path.
        	if (bitmap != null) {
        		bitmap.recycle();
        	}
        }
        // Cancellation overrides any other result in the final report.
        monitor.jobFinished(monitor.isCancelled() ? Result.CANCEL : result, pageRenderers.size(), printed);
        return true;
    }

}

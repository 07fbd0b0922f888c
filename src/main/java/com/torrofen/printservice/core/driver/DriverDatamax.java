/*
 * Drives a printer by turning rendered pages into one-bit raster lines sent over a Transport. The
 * constructor registers paper sizes and a single printout mode as options, and onPrepare resizes
 * the roll papers to the page's aspect ratio. checkPrintAllowed first finds a band height that
 * fits in memory. It then renders each page band by band through its PageRenderer, dithers each
 * band into packed bytes with error diffusion, and writes them between fixed command bytes. After
 * sending, it checks the transport for errors, may resend the whole job after switching the HTTP
 * transport to upgraded, and reports the outcome to the JobMonitor.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.R;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.util.MemoryUtils;

import java.io.OutputStream;
import java.util.Vector;

/**
 * Declares no fields of its own: the chosen paper and the resolution come from the current printer
 * context, and the output stream comes from the inherited transport.
 */
public class DriverDatamax extends Driver {

	/**
	 * Registers the options before any print, leaving paper with 4x6in as both default and current
	 * value, and printoutmode with normal.
	 */
	public DriverDatamax(String profile, String description, Transport transport, Context context) {
		super(profile, description, transport, context);

		// paper
		PrinterOption printerOption = new PrinterOption(context, "paper", R.string.parameter_paper, true);
		// Each Paper takes width, height, printable Rect and a driver string. checkPrintAllowed
		// parses that string as the number of bytes in one raster line, so 104 allows up to 832
		// dots per line.
		printerOption.addValue(new Paper(context, "2x3in", R.string.paper_2x3, 162, 216, new Rect(10, 9, 152, 208), "48"));
		printerOption.addValue(new Paper(context, "3x6in", R.string.paper_3x6, 226, 432, new Rect(11, 9, 215, 424), "72"));
		Paper defaultPaper = new Paper(context, "4x6in", R.string.paper_4x6, 318, 432, new Rect(12, 9, 306, 424), "104");
		printerOption.addValue(defaultPaper);

		// The three roll papers start with the same sizes as the fixed ones, but onPrepare
		// rewrites their height and print area bottom for each job.
		printerOption.addValue(new Paper(context, "custom_roll_2_inch", R.string.paper_roll_custom_2_inch, 162, 216, new Rect(10, 9, 152, 208), "48"));
		printerOption.addValue(new Paper(context, "custom_roll_3_inch", R.string.paper_roll_custom_3_inch, 226, 432, new Rect(11, 9, 215, 424), "72"));
		printerOption.addValue(new Paper(context, "custom_roll_4_inch", R.string.paper_roll_custom_4_inch, 318, 432, new Rect(12, 9, 306, 424), "104"));

		printerOption.sortValues();
		printerOption.setDefaultValue(defaultPaper);
		// A failing setValue is only passed to handleException, and the option is still applied
		// below.
		try{
			printerOption.setValue(defaultPaper, false);
		} catch (Exception e) {
			PrintersManager.handleException(e);
		}
		applyOption(printerOption);

		// printoutmode
		printerOption = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
		printerOption.addValue(new PrintoutMode(context, "normal", R.string.printoutmode_normal, "203x203", ""));
		// Looks up normal by id among the values just added; with a single value in the list it
		// always matches that one.
		for (OptionValue printoutMode : printerOption.getValuesList()) {
			if (printoutMode.getId().equals("normal")) {
				printerOption.setDefaultValue(printoutMode);
				try {
					printerOption.setValue(printoutMode, false);
				} catch (Exception e) {
					PrintersManager.handleException(e);
				}
			}
		}
		applyOption(printerOption);

	}

	@Override
	public void onPrepare(int width, int height, int jobId) {
		// Only the ratio dy/dx is used below, so the shared scaling by 72 and jobId cancels apart
		// from integer rounding.
		int dx = width * 72 / jobId;
		int dy = height * 72 / jobId;
		// Every roll paper in the list is changed in place, whether or not it is the selected one,
		// so later reads of the paper option see the new height.
		for (OptionValue paperOptionValue : getCurrentPrinterContext().getOption("paper").getValuesList()) {
			if (paperOptionValue.getId().equals("custom_roll_2_inch") ||
					paperOptionValue.getId().equals("custom_roll_3_inch") ||
					paperOptionValue.getId().equals("custom_roll_4_inch")) {
				Paper paper = (Paper) paperOptionValue;
				// Roll papers keep their width and take a height matching the page aspect ratio,
				// for example width 318 with dx 144 and dy 216 gives height 477.
				paper.height = paper.width * dy / dx;
				// The print area bottom follows the new height and stays 9 units below it, as the
				// top stays 9 units below the edge.
				paper.printArea.bottom = paper.height - 9;
			}
		}

	}

	@Override
	public boolean checkPrintAllowed(Vector< PageRenderer > pageRenderers, int showNotification, final JobMonitor jobMonitor) {
		if (!super.checkPrintAllowed(pageRenderers, showNotification, jobMonitor)) {
			return false;
		}

		Result result_code = Result.OK;
		int pages_printed = 0;

		jobMonitor.start();

		Bitmap scaled_bitmap = null;

		try {
            // Paper sizes and image area become printer dots through resolution/72. For example,
            // at 203 dpi a 318-wide 4x6in paper gives 896 dots with borders of 33 on each side, so
            // the target width is 830.
            int printer_dpi_x = getCurrentPrinterContext().getHResolution();
            int printer_dpi_y = getCurrentPrinterContext().getVResolution();
            int border_left = (int) ((getCurrentPrinterContext().getImageArea().left) * printer_dpi_x / 72);
            int border_right = (int) ((getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) * printer_dpi_x / 72);
            int border_top = (int) ((getCurrentPrinterContext().getImageArea().top) * printer_dpi_y / 72);
            int border_bottom = (int) ((getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) * printer_dpi_y / 72);
            int target_width = (int) (getCurrentPrinterContext().getPaperWidth() * printer_dpi_x / 72) - border_left - border_right;
            int target_height = (int) (getCurrentPrinterContext().getPaperHeight() * printer_dpi_y / 72) - border_top - border_bottom;

			// band_height leaves the search loop as the largest size that fit, and it can shrink
			// further during rendering.
			int band_height, max_band_height = 1024;

			int[] pixelsLine = null;
			boolean bLowMemory = false;
			// halve the band height until the band bitmap and the work buffers fit in memory
			for (band_height = max_band_height; band_height > 4; band_height = band_height / 2) {
				try {
					MemoryUtils.collectGarbage();

					border_left = (int) ((getCurrentPrinterContext().getImageArea().left) * printer_dpi_x / 72);
					border_right = (int) ((getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) * printer_dpi_x / 72);
					border_top = (int) ((getCurrentPrinterContext().getImageArea().top) * printer_dpi_y / 72);
					border_bottom = (int) ((getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) * printer_dpi_y / 72);
					target_width = (int) (getCurrentPrinterContext().getPaperWidth() * printer_dpi_x / 72) - border_left - border_right;
                    target_height = (int) (getCurrentPrinterContext().getPaperHeight() * printer_dpi_y / 72) - border_top - border_bottom;

					// Heights whose band needs 16777216 bytes or more are skipped without
					// allocating. At width 830 a 1024-row band takes 3,399,680 bytes and passes,
					// while width 4200 needs 17,203,200 and drops to 512.
					if (target_width * 4/*bytes in int*/ * band_height >= 16777216)
						continue;

					scaled_bitmap = Bitmap.createBitmap(target_width, band_height, Bitmap.Config.ARGB_8888);
					if (scaled_bitmap != null) {
						pixelsLine = new int[129 * target_width]; // 128 pixel rows plus one error row
						// The 65536-byte array and the 1024x256 bitmap are test allocations,
						// released right away. They check that memory is left beyond the band and
						// pixel buffer, and reaching break keeps both of those.
						byte[] t1 = new byte[65536];
						if (t1 != null) {
							t1 = null;
							Bitmap t = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (t != null) {
								t.recycle();
								t = null;
								break;
							}
						}
					}
					// Reaching here without break goes straight to the next halved height and
					// bypasses the cleanup below.
					continue;
				} catch (OutOfMemoryError e) {
					pixelsLine = null;
				}

				// After an OutOfMemoryError the band bitmap is freed. If the bitmap itself could
				// not be made and the height is below 256, releaseMemory is called, at most once
				// per job.
				if (scaled_bitmap != null) {
					scaled_bitmap.recycle();
					scaled_bitmap = null;
				} else
				if (!bLowMemory && band_height < 256) {
					MemoryUtils.releaseMemory();
					bLowMemory = true;
				}
				pixelsLine = null;

			}
            MemoryUtils.collectGarbage();

			// Null here means no height above 4 succeeded, which is reported as a
			// page-size-too-large out-of-memory error.
			if (scaled_bitmap == null) {
				result_code = Result.PRINTING_ERROR;
				result_code.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			if (result_code == Result.OK) {

                jobMonitor.startSending();
				// The body runs once and ends at the break below, unless an HTTP 426 sends it
				// around to resend the whole job.
				while (result_code == Result.OK) {
                    // A new output stream is taken on each pass, because the previous pass closed
                    // the transport in its finally block.
                    OutputStream outputStream = transport.getOutputStream(false);
                    outputStream.write(new byte[]{27, 64});
                    for (int uI = 0; uI < showNotification && !jobMonitor.isCancelled(); uI++) {
                        for (int i = 0; i < pageRenderers.size() && !jobMonitor.isCancelled(); i++) {
                            jobMonitor.startPage(i);
                            PageRenderer pageRenderer = pageRenderers.elementAt(i);

                            // The selected paper's drv_params is the raster line length in bytes,
                            // and it caps how many dots per line are packed.
                            final int horizontal_dots = Integer.parseInt(((Paper) getCurrentPrinterContext().getOption("paper").getValue()).drv_params);

                            outputStream.write(new byte[]{27, 66});
                            jobMonitor.setPageProgress(i, 0);

                            band:
                            for (int x = 0; x < target_height && !jobMonitor.isCancelled(); ) {

                                int offset_x = x;

                                int can_do_now = target_height - x;
                                if (can_do_now > band_height) {
                                    can_do_now = band_height;
                                }

                                // The previous band bitmap, including the one kept from the size
                                // search, is freed before rendering, so at most one band bitmap is
                                // held at a time.
                                if (scaled_bitmap != null) {
                                    scaled_bitmap.recycle();
                                    scaled_bitmap = null;
                                    MemoryUtils.collectGarbage();
                                }
                                scaled_bitmap = null;

                                while (scaled_bitmap == null) {
                                    try {
                                        scaled_bitmap = pageRenderer.render(new Rect(border_left, border_top + offset_x, border_left + target_width, border_top + offset_x + can_do_now));
                                        break;
                                    } catch (OutOfMemoryError e) {
                                        scaled_bitmap = null;
                                        MemoryUtils.collectGarbage();

                                        // The smaller band_height also applies to every later band
                                        // of this and later pages; below 4 the job fails with the
                                        // out-of-memory message.
                                        band_height /= 2;
                                        if (band_height < 4) {
                                            throw new Exception(context.getString(R.string.error_oom));
                                        }
                                        // retry the band with the smaller height
                                        continue band;
                                    }

                                }

                                // Reads the band into pixelsLine at most 128 rows at a time,
                                // matching its pixel rows; a 300-row band is read as 128, 128 and
                                // 44 rows.
                                for (int currently_printed = 0; currently_printed < can_do_now; ) {

                                    int nb_lines = 128;
                                    if (currently_printed + nb_lines > can_do_now) {
                                        nb_lines = can_do_now - currently_printed;
                                    }

                                    // Only the pixel rows are filled, so the error row keeps its
                                    // values across chunks, bands and pages.
                                    scaled_bitmap.getPixels(pixelsLine, 0, scaled_bitmap.getWidth(), 0, currently_printed, scaled_bitmap.getWidth(),
                                            nb_lines);

                                    int offset = 0;
                                    // the row after the pixel rows holds the diffused error of the previous line
                                    int lineOffset = target_width * 128;
                                    // errs[0] carries the previous line's error from the column
                                    // just left, with weight 1. Together with 5 from the same
                                    // column, 3 from the next column of the previous line, and 7
                                    // from the dot just done on this line, the weights sum to 16,
                                    // matching the division below.
                                    int errs[] = new int[]{0, 0, 0};
                                    for (int line = 0; line < nb_lines; line++) {

                                        int errorOffset = lineOffset;
                                        // b0 and b1 index the columns left and right of
                                        // errorOffset in the error row, and they advance with it.
                                        int b0 = errorOffset - 1;
                                        int b1 = errorOffset + 1;
                                        // A new zeroed raster for each line means white by
                                        // default; only dark dots set bits.
                                        byte[] raster = new byte[horizontal_dots];
                                        // Dots beyond horizontal_dots*8 are dropped, and a target
                                        // narrower than that leaves the trailing bytes zero.
                                        for (int dot = 0; dot < target_width && dot < horizontal_dots * 8; dot++, b0++, b1++, errorOffset++) {

                                            int pixelColor = pixelsLine[offset + dot];

                                            int blue = pixelColor & 0xff;
                                            int green = (pixelColor >> 8) & 0xff;
                                            int red = (pixelColor >> 16) & 0xff;

                                            // luminance scaled by 1000, then error diffusion to one bit
                                            pixelColor = (blue * 114) + (green * 587) + (red * 299);
                                            errs[0] += pixelsLine[errorOffset] * 5;
                                            if (dot + 1 < target_width) {
                                                errs[0] += pixelsLine[b1] * 3;
                                            }
                                            if (dot - 1 >= 0) {
                                                errs[0] += pixelsLine[b0] * 7;
                                            }

                                            // Example: a pixel of 128 in each channel gives 128000
                                            // with no error. That is not below 128000, so no dot
                                            // is set and -127000 goes into the error row.
                                            pixelColor += errs[0] / 16;
                                            if (pixelColor < 0) {
                                                pixelColor = 0;
                                            }
                                            // The clamping keeps every stored error between
                                            // -127000 and 127999.
                                            if (pixelColor > 255000) {
                                                pixelColor = 255000;
                                            }

                                            if (pixelColor < 128000) {
                                                // Bits are packed most significant first, so dot 10
                                                // sets 0x20 in byte 1.
                                                raster[dot / 8] |= 1 << (7 - dot % 8);
                                            } else {
                                                pixelColor -= 255000;
                                            }

                                            // The old value is saved before it is overwritten, so
                                            // the next column can still use it as its diagonal
                                            // share.
                                            errs[0] = pixelsLine[errorOffset];
                                            pixelsLine[errorOffset] = pixelColor;
                                        }
                                        // Each dot line goes out as the byte 'U' followed by
                                        // horizontal_dots raster bytes.
                                        outputStream.write('U');
                                        outputStream.write(raster);

                                        offset += target_width;
                                    }

                                    currently_printed += nb_lines;
                                    // Progress counts rows of the whole page, so 640 of 1280 rows
                                    // gives 50.
                                    jobMonitor.setPageProgress(i, (x + currently_printed) * 100 / target_height);
                                }
                                x += can_do_now;
                            }
                            // The fixed trailing bytes are written after every page, a cancelled
                            // one too, and flush sends them before the next page starts.
                            outputStream.write(65);
                            outputStream.write(40);
                            outputStream.write(new byte[]{27, 69});
                            outputStream.flush();
                            pages_printed++;
                        }
                    }
                    try {
                        // The transport is checked for errors only after the whole job has been
                        // written, so a failure is reported for the job as a whole.
                        String error = transport.getError();
                        if (error != null) {
                            result_code = Result.PRINTING_ERROR;
                            ResultType resultType = ResultType.ERROR_TRANSPORT;
                            resultType.setMessage(error);
                            result_code.setType(resultType);
                        }
                    } catch (Exception e) {
                        String message = e.getMessage();
                        // indexOf greater than 0 requires the status text to come after the start
                        // of the message. The resend happens only while the HTTP transport is not
                        // yet upgraded.
                        if (message != null && message.indexOf("HTTP error 426") > 0
                                && transport instanceof HttpTransport && !((HttpTransport) transport).isUpgraded()) {
                            // send the job again over the upgraded connection
                            ((HttpTransport) transport).setUpgraded(true);
                            continue;
                        }
                        // Any exception other than a 401 is rethrown to the outer handler, which
                        // reports it and still returns true.
                        if (message == null || message.indexOf("HTTP error 401") <= 0) {
                            throw e;
                        }
                        result_code = Result.PRINTING_ERROR;
                        ResultType resultType = ResultType.ERROR_UNAUTHORIZED;
                        resultType.setMessage(e.getMessage());
                        result_code.setType(resultType);
                        // Reports the result to the monitor before returning.
                        jobMonitor.finish(jobMonitor.isCancelled() ? Result.CANCEL : result_code, pageRenderers.size(), pages_printed);
                        return false;
                    } finally {
                        try {
                            // The close runs on every exit from the try, including the resend and
                            // the 401 return; a failure to close turns the result into an internal
                            // error.
                            transport.close();
                        } catch (Exception e) {
                            result_code = Result.PRINTING_ERROR;
                            ResultType resultType = ResultType.ERROR_INTERNAL;
                            resultType.setMessage(e.getMessage());
                            result_code.setType(resultType);
                        }
                    }
                    break;
                }
            }

        } catch (Exception e1) {
            // Connection-failure messages map to the network-unreachable type; any other
            // exception, a rethrown one included, becomes an internal error.
            e1.printStackTrace();
            result_code = Result.PRINTING_ERROR;
            String message = e1.getMessage();
            ResultType resultType = ResultType.ERROR_INTERNAL;
            if (message != null) {
                if (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down")) {
                    resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
                }
            }
            resultType.setMessage(e1.getMessage());
            result_code.setType(resultType);
            PrintersManager.handleException(e1);
        } finally {

			// The last band bitmap is recycled here on every path, including the 401 return.
			if (scaled_bitmap != null) {
				scaled_bitmap.recycle();
			}

        }

        // Cancellation overrides the result code, and pages_printed counts every page sent across
        // all showNotification passes.
        jobMonitor.finish(jobMonitor.isCancelled() ? Result.CANCEL : result_code, pageRenderers.size(), pages_printed);
		return true;
	}

}

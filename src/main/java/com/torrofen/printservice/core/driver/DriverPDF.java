/*
 * Turns rendered pages into a PDF document and writes it to the driver's transport instead of
 * sending raster data to a printer. The constructor registers a storage path option and a paper
 * option. checkPrintAllowed reads resolution, paper size and image area from the current printer
 * context and finds a strip height whose bitmap fits in memory. It then renders every page strip
 * by strip, scales each strip into points on a PdfDocument page, and streams the whole document
 * out once all copies are done. Progress, cancellation and the final result pass through the
 * JobMonitor given to it.
 */
package com.torrofen.printservice.core.driver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;

import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.R;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrinterOptionValue;
import com.torrofen.printservice.util.MemoryUtils;

import java.util.Vector;

@SuppressLint("NewApi")
public class DriverPDF extends Driver {

	/**
	 * Paper sizes and image areas are in points (1/72 inch); A4 is 595x842 with a 9-point border,
	 * giving an image area of 9..586 by 9..833. The default paper comes from choosePaper between
	 * A4 and Letter and is also set as the current value.
	 */
	public DriverPDF(Context context) {
		super("generic_pdf", "Generic PDF", null, context);

		PrinterOptionPath option_path = new PrinterOptionPath(context, "path", R.string.parameter_path, false);
		// The path option has a single value, the external storage directory, which is also its
		// default.
		String storagePath = Environment.getExternalStorageDirectory().toString();
		PrinterOptionPathValue option_path_value = new PrinterOptionPathValue(context, "path", R.string.parameter_path, storagePath);
		option_path.addValue(option_path_value);
		option_path.setDefaultValue(option_path_value);
		applyOption(option_path);
		
		//options
		
		PrinterOption option_paper = new PrinterOption(context, "paper", R.string.parameter_paper, true);
		Paper option_paper_value_photo = new Paper(context, "photo", R.string.paper_photo, 288, 432, new Rect(9, 9, 279, 423), "");
		option_paper.addValue(option_paper_value_photo);
		Paper option_paper_value_l = new Paper(context, "l", R.string.paper_l, 252, 360, new Rect(9, 9, 243, 351), "");
		option_paper.addValue(option_paper_value_l);
		Paper option_paper_value_letter = new Paper(context, "letter", R.string.paper_letter, 612, 792, new Rect(9, 9, 603, 783), "");
		option_paper.addValue(option_paper_value_letter);
		Paper option_paper_value_a4 = new Paper(context, "a4", R.string.paper_a4, 595, 842, new Rect(9, 9, 586, 833), "");
		option_paper.addValue(option_paper_value_a4);
		option_paper.sortValues();
		Paper option_paper_value_default = choosePaper(option_paper_value_a4, option_paper_value_letter);
		option_paper.setDefaultValue(option_paper_value_default);
		try {
			// A failure here is only reported, so the paper option is still applied below.
			option_paper.setValue(option_paper_value_default, false);
		} catch (Exception e) {
			PrintersManager.reportException(e);
		}
		applyOption(option_paper);
	}
	
	/**
	 * Renders and writes the whole job, then always returns true; success or the error type
	 * reaches the caller only through job_monitor.finished.
	 */
	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> pages, int copies, JobMonitor job_monitor) {
		Result result = Result.OK;
		job_monitor.start();
		job_monitor.preparing();
		int pages_printed = 0;
		Bitmap page_canvas = null;
		
		try {
			int dpix_corrected = getCurrentPrinterContext().getResolutionX();
			int dpiy_corrected = getCurrentPrinterContext().getResolutionY();
			
			// Both resolutions are halved together until neither exceeds 600, keeping their ratio:
			// 1200x1200 becomes 600x600, and 2400x1200 becomes 600x300.
			while (dpix_corrected > 600 || dpiy_corrected > 600) {
				dpix_corrected = dpix_corrected / 2;
				dpiy_corrected = dpiy_corrected / 2;
			}
			
			int max_line_height = 1024;
			boolean flag_cleaned = false;
			
			int page_width = 0;
			int page_height = 0;
			int left_margin_corrected = 0;
			int right_margin_corrected = 0;
			int top_margin_corrected = 0;
			int bottom_margin_corrected = 0;
			// find a strip height whose bitmap fits into memory
			while (max_line_height > 4) {
				MemoryUtils.collectGarbage();
				try {
					// Image area edges are in points, so multiplying by dpi/72 gives pixels. For
					// A4 at 300 dpi, paper width is 595*300/72 = 2479, the left and right margins
					// are 9*300/72 = 37 each, so page_width = 2405.
					left_margin_corrected = getCurrentPrinterContext().getImageArea().left * dpix_corrected / 72;
					right_margin_corrected = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) * dpix_corrected / 72;
					top_margin_corrected = getCurrentPrinterContext().getImageArea().top * dpiy_corrected / 72;
					bottom_margin_corrected = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) * dpiy_corrected / 72;
					page_width = getCurrentPrinterContext().getPaperWidth() * dpix_corrected / 72 - left_margin_corrected - right_margin_corrected;
					page_height = getCurrentPrinterContext().getPaperHeight() * dpiy_corrected / 72 - top_margin_corrected - bottom_margin_corrected;
					// Only strips under 16 MiB of ARGB pixels (4 bytes each) are tried:
					// 2405*4*1024 = 9,850,880 passes. The int array, byte array and 1024x256
					// bitmap are probe allocations. The loop breaks only after all of them
					// succeed, so max_line_height is left unhalved.
					if (page_width * 4 * max_line_height < 16 * 1024 * 1024) {
						page_canvas = Bitmap.createBitmap(page_width, max_line_height, Bitmap.Config.ARGB_8888);
						if (page_canvas != null) {
							int[] test = new int[page_width * 129];
							if (test != null) {
								byte[] test2 = new byte[128 * 512];
								if (test2 != null) {
									Bitmap test3 = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
									if (test3 != null) {
										test3.recycle();
										break;
									}
								}
							}
						}
					}
				} catch (OutOfMemoryError e) {
					// After a failed probe the strip is freed and the next smaller height is
					// tried. If even the strip could not be allocated, memory is released once,
					// and only after the height has dropped below 256.
					if (page_canvas != null) {
						page_canvas.recycle();
						page_canvas = null;
					} else {
						if (!flag_cleaned && max_line_height < 256) {
							MemoryUtils.releaseMemory();
							flag_cleaned = true;
						}
					}
				}
				max_line_height = max_line_height / 2;	
			}

			MemoryUtils.collectGarbage();

			// No bitmap here means every height from 1024 down to 8 failed or exceeded the 16 MiB
			// limit.
			if (page_canvas == null) {
				result = Result.PRINTING_ERROR; result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			if (result == Result.OK) {
				job_monitor.preparing();
				PdfDocument pdf_document = new PdfDocument();

				if (result == Result.OK) {
					Paint paint_mod = new Paint();
					paint_mod.setFilterBitmap(true);
					paint_mod.setDither(false);
					
					// Each copy appends all pages again to the same document, with page numbers
					// restarting at 1.
					for (int repeat = 0; repeat < copies; repeat++) {
						if (job_monitor.isCancelled()) break;
						// Each page is rendered page_height pixels high and drawn scaled to
						// points, so the PDF page size follows the paper rather than the dpi.
						int y_position_end = page_height;
						int page_index = 0;
						
						while (page_index < pages.size()) {
							if (job_monitor.isCancelled()) break;
							
							job_monitor.pageStarted(page_index);
							PageRenderer page_source = pages.elementAt(page_index);
							int page_correct_width = page_canvas.getWidth(); 
							job_monitor.pageProgress(page_index, 0);
							
							// The PDF page covers only the image area, converted back to points
							// from the width of the bitmap currently held; A4 at 300 dpi gives
							// 2405*72/300 = 577 points wide.
							PdfDocument.PageInfo page_info = new PdfDocument.PageInfo.Builder(page_correct_width * 72 / dpix_corrected, y_position_end * 72 / dpiy_corrected, page_index + 1).create();
							PdfDocument.Page page = pdf_document.startPage(page_info);
							
							int y_position_start = 0;
							while (y_position_start < y_position_end) {
								// Strips are at most max_line_height rows, and the last one takes
								// what remains. A4 at 300 dpi has 3508 - 37 - 37 = 3434 rows,
								// which gives strips of 1024, 1024, 1024 and 362 rows.
								int bitmap_height = y_position_end - y_position_start;
								if (bitmap_height > max_line_height) {
									bitmap_height = max_line_height;
								}
								
								// The previous bitmap is recycled before rendering, so only one
								// strip is held at a time; render returns the bitmap that is then
								// drawn.
								if (page_canvas != null) {
									page_canvas.recycle();
									page_canvas = null;
									MemoryUtils.collectGarbage();
								}
								
								try {
									page_canvas = page_source.render(new Rect(left_margin_corrected, y_position_start + top_margin_corrected, left_margin_corrected + page_width, y_position_start + top_margin_corrected + bitmap_height));
								} catch (OutOfMemoryError e) {
									// On memory failure the strip height is halved and the same y
									// position is retried, since y_position_start is not advanced;
									// once the height falls below 4 the job fails with the
									// out-of-memory message.
									max_line_height = max_line_height / 2;
									MemoryUtils.collectGarbage();
									if (max_line_height < 4) {
										throw new Exception(context.getString(R.string.error_oom));
									}
									continue;
								}

								Canvas canvas = page.getCanvas();
								// The strip is scaled into points, so its bitmap_height rows cover
								// bitmap_height*72/dpiy points starting at its own offset.
								canvas.drawBitmap(page_canvas, null, new RectF(0, y_position_start * 72f / dpiy_corrected, page_width * 72f / dpix_corrected, (y_position_start + bitmap_height) * 72f / dpiy_corrected), paint_mod);

								y_position_start += bitmap_height;
								job_monitor.pageProgress(page_index, y_position_start * 100 / y_position_end);
							}
							
							pdf_document.finishPage(page);
							pages_printed++;
							page_index++;
						}
					}

					// write the document to the transport output
					pdf_document.writeTo(transport.getOutputStream(false));
					pdf_document.close();

					// Transport problems are read after the document is written; a status error
					// becomes ERROR_TRANSPORT carrying its message.
					try {
						String transport_error = transport.getStatusError();
						if (transport_error != null) {
							result = Result.PRINTING_ERROR;
							ResultType result_type = ResultType.ERROR_TRANSPORT;
							result_type.setMessage(transport_error);
							result.setType(result_type);
						}
					} catch (Exception e) {
						String exception_message = e.getMessage();
						// Only messages containing the HTTP 401 text at an index above 0 become
						// ERROR_UNAUTHORIZED. Any other exception goes to the outer handler after
						// the finally block closes the transport.
						if (exception_message == null || exception_message.indexOf("HTTP error 401") <= 0) {
							throw e;
						}
						result = Result.PRINTING_ERROR;
						ResultType result_type = ResultType.ERROR_UNAUTHORIZED;
						result_type.setMessage(e.getMessage());
						result.setType(result_type);
					} finally {
						// A failure while closing the transport replaces any earlier result with
						// ERROR_INTERNAL.
						try {
							transport.close();
						} catch (Exception e) {
							result = Result.PRINTING_ERROR;
							ResultType result_type = ResultType.ERROR_INTERNAL;
							result_type.setMessage(e.getMessage());
							result.setType(result_type);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = Result.PRINTING_ERROR;
			String exception_message = e.getMessage();
			ResultType result_type = ResultType.ERROR_INTERNAL;
			// Messages typical of socket failures map to the network-unreachable type; every other
			// exception is reported as ERROR_INTERNAL.
			if(exception_message != null && (exception_message.contains("failed to connect") || exception_message.contains("Connection timed out") || exception_message.contains("Host is down"))) {
				result_type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			result_type.setMessage(e.getMessage());
			result.setType(result_type);
			PrintersManager.reportException(e);
		} finally {
			if (page_canvas != null) {
				page_canvas.recycle();
			}
		}

		// Cancellation overrides the computed result. pages_printed counts pages across all
		// copies, while the total passed is the page count of one copy.
		job_monitor.finished(job_monitor.isCancelled() ? Result.CANCEL : result, pages.size(), pages_printed);
		
		return true;
	}
	
	/**
	 * Option value holding a path string, which getValue returns.
	 */
	private class PrinterOptionPathValue extends PrinterOptionValue {
		private String value;
		
		public PrinterOptionPathValue(Context context, String name, int title, String value) {
			super(context, name, title);
			this.value = value;
		}
		
		public String getPathValue() {
			return value;
		}
		
		@Override
		public String getValue() {
			return getPathValue();
		}
	}
	
	/**
	 * Adds no behaviour to PrinterOption beyond its constructor.
	 */
	private class PrinterOptionPath extends PrinterOption {
		
		public PrinterOptionPath(Context context, String name, int title, boolean remember_last) {
			super(context, name, title, remember_last);
		}
	}

}

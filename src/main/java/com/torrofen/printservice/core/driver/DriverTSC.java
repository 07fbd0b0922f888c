/*
 * Sets up a label printer driver and prints pages as raw bitmap commands. The constructor offers
 * paper sizes in points, with a per-model default, and one printout mode. checkPrintAllowed first
 * finds a band height whose buffers fit in memory. It then renders each page band by band, dithers
 * the band to one bit per dot and streams SIZE, GAP, CLS, BITMAP and PRINT commands through the
 * transport. The send loop runs again only when an HTTP 426 reply makes the transport switch to
 * secure, and the outcome goes to the monitor.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.R;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.MemoryUtils;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

public class DriverTSC extends Driver {

	public DriverTSC(String id, String name, Transport transport, Context context) {
		super(id, name, transport, context);

		Paper paper = null;

		PrinterOption popt = new PrinterOption(context, "paper", R.string.parameter_paper, true); 
		// Sizes are in points at 72 per inch, so 2x3in is 144x216 with a printable area inset 6
		// horizontally and 12 vertically. The last argument is parsed later as the number of bytes
		// per BITMAP row, so "48" gives 384 dots.
		paper = new Paper(context, "2x3in", R.string.paper_2x3, 2*72, 3*72, new Rect(6, 12, (int)(2*72-6), (int)(3*72-12)), "48");
		popt.addValue(paper);
		Paper paper3x4 = new Paper(context, "3x4in", R.string.paper_3x4, 3*72, 4*72, new Rect(6, 12, (int)(3*72-6), (int)(4*72-12)), "74");
		popt.addValue(paper3x4);
		paper = new Paper(context, "3x12in", R.string.paper_3x12, 3*72, 12*72, new Rect(6, 12, (int)(3*72-6), (int)(12*72-12)), "74");
		popt.addValue(paper);
		// Names containing "alpha-3r" in any case get no 4x6in paper and default to 3x4in. Every
		// other printer defaults to 4x6in, the last paper assigned.
		if (!name.toLowerCase().contains("alpha-3r")) {
			paper = new Paper(context, "4x6in", R.string.paper_4x6, 4*72, 6*72, new Rect(6, 12, (int)(4*72-6), (int)(6*72-12)), "99");
			popt.addValue(paper);
		}
		popt.sortValues();
		if (name.toLowerCase().contains("alpha-3r")) {
			paper = paper3x4;
		}
		// The default is picked by reference, so sorting first does not change it. A failure to
		// select it is reported and construction goes on.
		popt.setDefaultValue(paper);
		try {
			popt.setValue(paper, false);
		} catch (Exception e) {
			PrintersManager.reportException(e);
		}
		applyOption(popt);

		popt = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
		PrintoutMode mode = null;
		// This is the only mode, so the loop below always selects "normal".
		mode = new PrintoutMode(context, "normal", R.string.printoutmode_normal, "203x203");
		popt.addValue(mode);
		for (OptionValue optValue : popt.getValuesList()) {
			if (optValue.getValue().equals("normal")) {
				popt.setDefaultValue(optValue);
				try {
					popt.setValue(optValue, false);
				} catch (Exception e) {
					PrintersManager.reportException(e);
				}
			}
		}
		applyOption(popt);

	}

	/**
	 * Returns false only when the base check refuses. Otherwise it always returns true and reports
	 * success, error or cancel through monitor.notifyFinished.
	 */
	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> pages, int copies, JobMonitor monitor) {
		if (!super.checkPrintAllowed(pages, copies, monitor)) {
			return false;
		}

		Bitmap rotated_bitmap = null;
		Result result = Result.OK;
		int pages_request = pages.size();
		int pages_printed = 0;
		boolean transportOpen = false;
		monitor.startJob();

		try {

			int dpi_x = getCurrentPrinterContext().getDpiX();
			int dpi_y = getCurrentPrinterContext().getDpiY();

			// Print-area margins are converted from points to device dots. At 203 dpi on 4x6in
			// paper, off_x = 6*203/72 = 16 and the page width is 812, so bitmap_width = 812-16-16
			// = 780, within the 99*8 = 792 dots a row can hold.
			int off_x = getCurrentPrinterContext().getPrintArea().left*dpi_x/72;
			int off_xr = (getCurrentPrinterContext().getPageWidth() - getCurrentPrinterContext().getPrintArea().right)*dpi_x/72;
			int off_y = getCurrentPrinterContext().getPrintArea().top*dpi_y/72;
			int off_yb = (getCurrentPrinterContext().getPageHeight() - getCurrentPrinterContext().getPrintArea().bottom)*dpi_y/72;
			int bitmap_width = getCurrentPrinterContext().getPageWidth()*dpi_x/72 - off_x - off_xr;
			int bitmap_height = getCurrentPrinterContext().getPageHeight()*dpi_y/72 - off_y - off_yb;
		
			boolean doShrink = false;
			// Band height in rows, not the full print-area height (bitmap_height). It starts at
			// 1024 and is halved until buffers fit.
			int bitmapHeight = 1024;
			int[] pixels = null;
			
			// find a band height for which the buffers fit into memory
			while (bitmapHeight > 4) {

				MemoryUtils.collectGarbage();

				try {

					off_x = getCurrentPrinterContext().getPrintArea().left*dpi_x/72;
					off_xr = (getCurrentPrinterContext().getPageWidth() - getCurrentPrinterContext().getPrintArea().right)*dpi_x/72;
					off_y = getCurrentPrinterContext().getPrintArea().top*dpi_y/72;
					off_yb = (getCurrentPrinterContext().getPageHeight() - getCurrentPrinterContext().getPrintArea().bottom)*dpi_y/72;
					bitmap_width = getCurrentPrinterContext().getPageWidth()*dpi_x/72 - off_x - off_xr;
					bitmap_height = getCurrentPrinterContext().getPageHeight()*dpi_y/72 - off_y - off_yb;

					// The band bitmap must stay under 16 MiB at 4 bytes per pixel; for example,
					// 780*4*1024 is about 3.2 MB, which passes. A 64 KiB array and a 1024x256 test
					// bitmap are also allocated as headroom, and the loop stops only when all of
					// them succeed.
					if (bitmap_width*4*bitmapHeight < 16*1024*1024) {
						rotated_bitmap = Bitmap.createBitmap(bitmap_width, bitmapHeight, Bitmap.Config.ARGB_8888);
						if (rotated_bitmap != null) {
							// 128 pixel lines plus one line of dithering errors
							pixels = new int[bitmap_width*129];
							byte[] testBytes = new byte[65536];
							if (testBytes != null) {
								Bitmap test = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
								if (test != null) {
									test.recycle();
									break;
								}
							}
						}
					}

				} catch (OutOfMemoryError e) {
					// If the band bitmap was allocated, it is freed and a smaller band is tried.
					// Otherwise memory is trimmed once, and only after the band has dropped below
					// 256 rows.
					if (rotated_bitmap != null) {
						rotated_bitmap.recycle();
						rotated_bitmap = null;
					} else {
						if (!doShrink) {
							if (bitmapHeight < 256) {
								MemoryUtils.trimMemory();
								doShrink = true;
							}
						}
					}
					pixels = null;
				}
				// The loop exits without halving on success. The sizes tried are 1024 down to 8,
				// because after 8 the height becomes 4 and the loop ends.
				bitmapHeight >>= 1;
			}

			MemoryUtils.collectGarbage();

			// A null bitmap means no band size fit, so the page is reported as too large.
			if (rotated_bitmap == null) {
				result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			if (result == Result.OK) {

				monitor.startSending();

				if (transport instanceof HttpTransport) {
					((HttpTransport)transport).setCredentials(login, password);
				}

				// start printing

				while (result == Result.OK) {

					// Each pass opens a fresh stream, and the finally block below closes it.
					OutputStream out = transport.getOutputStream(false);
					transportOpen = true;

					for (int i=0; result == Result.OK && i<copies; i++) {

						if (monitor.isCancelled()) {
							break;
						}

			  			for (int page_index=0; page_index<pages.size(); page_index++) {

			  				if (monitor.isCancelled()) {
			  					break;
			  				}

			  				Paper paper = ((Paper)getCurrentPrinterContext().getPaperOption().getCurrentValue());
			  				int paper_width = Integer.parseInt(paper.drv_params);
			  				// SIZE is given in inches. Any paper not listed here gets no SIZE
			  				// command.
			  				if (paper.getValue().equals("2x3in")) {
								out.write(new String("SIZE 2,3\r\n").getBytes());
							} else if (paper.getValue().equals("3x4in")) {
			  					out.write(new String("SIZE 3,4\r\n").getBytes());
							} else if (paper.getValue().equals("3x12in")) {
			  					out.write(new String("SIZE 3,12\r\n").getBytes());
							} else if (paper.getValue().equals("4x6in")) {
			  					out.write(new String("SIZE 4,6\r\n").getBytes());
							}

			  				out.write(new String("GAP 0,0\r\n").getBytes());
			  				out.write(new String("CLS\r\n").getBytes());

			  				monitor.setCurrentPage(page_index);
		        			PageRenderer renderer = pages.elementAt(page_index);

		        			// The header gives the row width in bytes and the row count, and
		        			// exactly paper_width*bitmap_height bytes of row data must follow.
		        			// That is why a cancel still pads out the remaining rows.
		        			out.write(new String("BITMAP 0,0,"+Integer.toString(paper_width)+","+Integer.toString(bitmap_height)+",0,").getBytes());
		        			monitor.setPageProgress(page_index, 0);

		        			for (int line=0; line<bitmap_height; ) {

		        				if (monitor.isCancelled()) {
		        					// The remaining rows are sent blank so the BITMAP data is complete;
		        					// the label is then not printed.
		        					byte[] blankLine = new byte[paper_width];
		        					// 0xFF is a white row, because dark dots end up as 0 bits
		        					// after the inversion below.
		        					Arrays.fill(blankLine, (byte) 0xFF);
		        					for (; line<bitmap_height; line++) {
		        						out.write(blankLine);
		        					}
		        					break;
		        				}

		  		  				// The last band is clipped; with 1700 rows and 1024-row bands, the
		  		  				// bands are 1024 and then 676.
		  		  				int tmpHeight = bitmap_height - line > bitmapHeight ? bitmapHeight : bitmap_height - line;

		        				// The previous band is freed before rendering the next one, and
		        				// this also frees the bitmap from the memory probe.
		        				if (rotated_bitmap != null) {
		        					rotated_bitmap.recycle();
		        					rotated_bitmap = null;
		        					MemoryUtils.collectGarbage();
		        				}

		        				try {

		        					rotated_bitmap = renderer.render(new Rect(off_x, off_y + line, off_x +  bitmap_width, off_y + line + tmpHeight));

		        				} catch (OutOfMemoryError e) {
		        					// On failure the band is halved and the same line is rendered
		        					// again. Below 4 rows the error goes to the outer handler.
		        					MemoryUtils.collectGarbage();
			  		  				bitmapHeight >>= 1;
			  		  				if (bitmapHeight < 4) {
			  		  					throw new Exception(context.getString(R.string.error_oom));
			  		  				}
			  		  				continue;
		        				}

		        				int tmpLines = 0, tmpLinesBytes;
		        				while (tmpLines < tmpHeight) {

		        					// At most 128 rows are processed per chunk, because pixels
		        					// holds 128 rows plus one error row at index bitmap_width*128.
		        					tmpLinesBytes = tmpLines + 128 > tmpHeight ? tmpHeight-tmpLines : 128;

		        					// convert to b&w
		        					rotated_bitmap.getPixels(pixels, 0, rotated_bitmap.getWidth(), 0, tmpLines, rotated_bitmap.getWidth(), tmpLinesBytes);
		        					int[] current_error = new int[3];
		        					int error_row = bitmap_width * 128;
		        					int pos = 0;
		        					for (int j=0; j<tmpLinesBytes; j++) {
		        						byte[] lineBytes = new byte[paper_width];
		        						int error_pos = error_row;
		        						int prev_error_pos = error_pos - 1;
		        						int next_error_pos = error_pos + 1;
		        						for (int x=0; x<bitmap_width && x<paper_width<<3; x++) {
		        							// Luminance is computed from ARGB as 114 B + 587 G +
		        							// 299 R, giving a range of 0 to 255000.
		        							int current = (pixels[pos+x] & 0xff)*114 + ((pixels[pos+x]>>8) & 0xff)*587 + ((pixels[pos+x]>>16) & 0xff)*299;
	                    	  	    			int error = current_error[0] + pixels[error_pos]*5;
	                    	  	    			if (x+1 < bitmap_width) {
	                    	  	    				error += pixels[next_error_pos] * 3;
		                    	  	    		}
	                    	  	    			if (x-1 >= 0) {
	                    	  	    				error += pixels[prev_error_pos] * 7;
		                    	  	    		}
	        	          	    				current = current + error / 16;
	                    	  	    			if (current < 0) { current = 0; }
	                    	  	    			if (current > 255000) { current = 255000; }
	                    	  	    			// Below the 128000 midpoint the dot is dark and its
	                    	  	    			// bit is set MSB-first. Otherwise the error is
	                    	  	    			// negative; for example, 200000 becomes -55000.
	                    	  	    			if (current < 128000) {
	                    	  	    				lineBytes[x/8] |= 1 << (7-x%8);
	                    	  	    			} else {
	                    	  	    				current = current - 255000;
	                    	  	    			}
	                    	  	    			// The previous row's error is kept for the next x's
	                    	  	    			// above-left term before this row's error replaces
	                    	  	    			// it.
	                    	  	    			current_error[0] = pixels[error_pos];
	                    	  	    			pixels[error_pos] = current;
		        							prev_error_pos++;
		        							error_pos++;
		        							next_error_pos++;
		        						}
		        						// invert the bits of the line
		        						for (int b=0; b<lineBytes.length; b++) {
		        							// After inversion, dark dots are 0 bits and white is
		        							// 1.
		        							lineBytes[b] = (byte) ~lineBytes[b];
		        						}
		  	    						out.write(lineBytes);
		        						pos += bitmap_width;
		        					}

			        				tmpLines += tmpLinesBytes;
			        				monitor.setPageProgress(page_index, 100 * (line + tmpLines) / bitmap_height);

		        				}

		        				// The line advances by the rows actually processed in this band.
		        				line += tmpLines;

		        			}

		        			// The CRLF closes the bitmap data. A page cut short by a cancel is
		        			// flushed without PRINT.
		        			out.write(new String("\r\n").getBytes());
		        			if (monitor.isCancelled()) {
		        				// the label cut short by the cancel is not printed
		        				out.flush();
		        				break;
		        			}
		        			// Each page is printed once, and extra copies come from the outer loop
		        			// sending the whole job again.
		        			out.write(new String("PRINT 1,1\r\n").getBytes());

		  					out.flush();

		  					pages_printed++;

			  			}

					}

					// After all copies are sent, a transport error message turns the result into a
					// transport error. The break ends the send loop.
					try {
			  			String errorMessage = transport.getErrorMessage();
			  			if (errorMessage != null) {
			  				result = Result.PRINTING_ERROR;
			  				ResultType type = ResultType.ERROR_TRANSPORT;
			  				type.setMessage(errorMessage);
			  				result.setType(type);
			  			}
			  			break;
					} catch (Exception e) {
						String message = e.getMessage();
						// the server requires a protocol upgrade: switch the transport and send the job again
						if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport && !((HttpTransport)transport).isSecure()) {
							((HttpTransport)transport).setSecure(true);
							continue;
						}
						// A 401 becomes an unauthorized result, but only when "HTTP error 401"
						// appears after the message's first character. Any other message is
						// rethrown to the outer handler.
						if (message == null || message.indexOf("HTTP error 401") <= 0) {
							throw e;
						}
						result = Result.PRINTING_ERROR;
						ResultType type = ResultType.ERROR_UNAUTHORIZED;
						type.setMessage(e.getMessage());
						result.setType(type);
						// the loop ends here and notifyFinished reports the result
						break;
					} finally {
						// This runs on every pass, including before the 426 retry, and a failed
						// close overrides the result with an internal error.
						transportOpen = false;
						try {
				  			transport.close();
						} catch (Exception e) {
							result = Result.PRINTING_ERROR;
							ResultType type = ResultType.ERROR_INTERNAL;
							type.setMessage(e.getMessage());
							result.setType(type);
						}
					}

				}

			}

		} catch (Exception e) {
			// transportOpen is true only while a stream is open outside the inner finally, which
			// avoids closing it twice.
			if (transportOpen) {
				try {
					transport.close();
				} catch (Exception ce) {
					PrintersManager.reportException(ce);
				}
			}
			e.printStackTrace();
			result = Result.PRINTING_ERROR;
			String message = e.getMessage();
			ResultType type = ResultType.ERROR_INTERNAL;
			if (message != null) {
				// These connection messages are mapped to printer-unreachable, and every other
				// exception stays an internal error.
				if (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down")) {
					type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
			}
			type.setMessage(e.getMessage());
			result.setType(type);
			PrintersManager.reportException(e);
		} finally {
  			if (rotated_bitmap != null) {
  				rotated_bitmap.recycle();
  			}
		}

		// A cancel overrides any result. pages_printed counts pages across all copies, while
		// pages_request is the page count of a single copy.
		monitor.notifyFinished(monitor.isCancelled() ? Result.CANCEL : result, pages_request, pages_printed);

		return true;

	}
	
}

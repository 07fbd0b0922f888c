/*
 * Drives a label printer that takes a text command stream. The constructor sets a single 4x6 inch
 * paper size and a single printout mode. checkPrintAllowed first finds a band height it can
 * allocate, then renders each page into that band bitmap, dithers it to one bit per dot and
 * streams it as raster rows. One connection carries the setup commands and every copy of every
 * page; the transport's error afterwards sets the result, and an HTTP 426 reply triggers one
 * resend over an upgraded connection. The JobMonitor hears of start, sending, progress,
 * cancellation and the final result.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.R;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.MemoryUtils;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

public class DriverEltron extends Driver {

	public DriverEltron(String name, String host, Transport transport, Context context) {
		super(name, host, transport, context);
		
		// paper options
		PrinterOption paper = new PrinterOption(context, "paper", R.string.parameter_paper, true);
		// The sheet is 288 x 432 points (1/72 inch), with an image area covering all of it, so the
		// paddings computed later are zero; the last argument is read back as raster bytes per
		// row.
		Paper p = new Paper(context, "4x6in", R.string.paper_4x6, 288, 432, new Rect(0, 0, 288, 432), "102");		
		paper.addValue(p);
		paper.sortValues();
		paper.setDefaultValue(p);
		try {
			paper.setValue(p, false);
		} catch (Exception ex) {
			PrintersManager.reportException(ex);
		}
		applyOption(paper);
		
		PrinterOption printoutmode = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
		PrintoutMode pm = new PrintoutMode(context, "normal", R.string.printoutmode_normal, "203x203", "");
		printoutmode.addValue(pm);
		printoutmode.setDefaultValue(pm);
		try {
			printoutmode.setValue(pm, false);
		} catch (Exception ex) {
			PrintersManager.reportException(ex);
		}
		applyOption(printoutmode);
	}

	/**
	 * Returns false only when the base check refuses; otherwise it returns true after running the
	 * job, and success or failure goes to monitor.finishJob instead.
	 */
	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> vPages, int copies, JobMonitor monitor) {
		if (!super.checkPrintAllowed(vPages, copies, monitor)) {
			return false;
		}

		Result res = Result.OK;
		Bitmap b = null;
		int printedPages = 0;
		
		monitor.startJob();
		try {
			int dpiX = getCurrentPrinterContext().getResolutionX();
			int dpiY = getCurrentPrinterContext().getResolutionY();
			// Paddings and sizes convert points to dots as dpi/72; at 203 dpi, for example,
			// m_width = 288*203/72 = 812 and m_height = 432*203/72 = 1218.
			int pdd_left = getCurrentPrinterContext().getImageArea().left * dpiX / 72;
			int pdd_right = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) * dpiX / 72;
			int pdd_top = getCurrentPrinterContext().getImageArea().top * dpiY / 72;
			int pdd_bottom = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) * dpiY / 72;
			int m_width = getCurrentPrinterContext().getPaperWidth() * dpiX / 72 - pdd_left - pdd_right;
			int m_height = getCurrentPrinterContext().getPaperHeight() * dpiY / 72 - pdd_top - pdd_bottom;

			// start calculating bitmap size
			int h = 1024;
			boolean bReleasedMemory = false;
			int[] buffer = null;
			// Tries band heights 1024, 512 and so on down to 8, halving after each failure. A
			// height is kept, because break skips the halving, only when the band stays under 16
			// MiB of ARGB data and the band bitmap, pixel buffer, a 64 KiB probe array and a
			// 1024x256 probe bitmap all allocate. At 812 dots wide, 1024 rows need 3,325,952
			// bytes, so the size check passes.
			while (h > 4) {
				MemoryUtils.collectGarbage();
				try {
					// prepare band bitmap
					pdd_left = getCurrentPrinterContext().getImageArea().left * dpiX / 72;
					pdd_right = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) * dpiX / 72;
					pdd_top = getCurrentPrinterContext().getImageArea().top * dpiY / 72;
					pdd_bottom = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) * dpiY / 72;
					m_width = getCurrentPrinterContext().getPaperWidth() * dpiX / 72 - pdd_left - pdd_right;
					m_height = getCurrentPrinterContext().getPaperHeight() * dpiY / 72 - pdd_top - pdd_bottom;
					if (m_width * 4 * h < 16777216) {
						b = Bitmap.createBitmap(m_width, h, Bitmap.Config.ARGB_8888);
						if (b != null) {
							// prepare image buffer: 128 pixel rows plus one row of diffusion errors
							buffer = new int[m_width * 129];
							// test for memory issue 
							byte[] buffer2 = new byte[65536];
							if (buffer2 != null) {
								Bitmap b_test = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
								if (b_test != null) {
									b_test.recycle();
									break;
								}
							}
						}
					}
				} catch (OutOfMemoryError e) {
					// A band bitmap built before the error is recycled; if the band itself failed
					// below 256 rows, releaseMemory is tried once before going smaller.
					if (b != null) {
						b.recycle();
						b = null;
					} else {
						if ((!bReleasedMemory) && (h < 256)) {
							MemoryUtils.releaseMemory();
							bReleasedMemory = true;
						}
					}
					buffer = null;
				}
				h /= 2;
			}
			// end calculating bitmap size

			MemoryUtils.collectGarbage();
			// If every height failed, b is still null and the job is reported as too large for
			// memory.
			if (b == null) {
				res = Result.PRINTING_ERROR;
				res.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			if (res == Result.OK) {
				monitor.startSending();
				
				if (transport instanceof HttpTransport) {
					HttpTransport t = (HttpTransport) transport;
					t.setCredentials(login, password);
				}
					
					// Each pass opens a fresh output stream and sends the whole job; it repeats
					// only when the 426 case sets retry.
					while (true) {
						if (res != Result.OK) {
							break;
						}
						
						OutputStream output = transport.getOutputStream(false); 
						try {
						
						// Setup commands go once per connection, with the label width given in
						// dots as m_width.
						output.write("I8,A\r\n".getBytes());
						String lable_start = "q" + m_width + "\r\n";
						output.write(lable_start.getBytes());
						output.write("OD\r\n".getBytes());
						output.write("JF\r\n".getBytes());
						output.write("WN\r\n".getBytes());
						output.write("ZT\r\n".getBytes());
						output.flush();

						for (int loop = 0; loop < copies; loop++) {
							if (monitor.isCancelled()) {
								break;
							}

							int i = 0;
							while (i < vPages.size() && !monitor.isCancelled()) {
								PageRenderer page = vPages.elementAt(i);
								
								int y = 0;
								int x = 0;
								int dots_per_byte = 8;
								// Bytes per row come from the paper's driver parameter: 102 gives
								// 816 dots, so with 812 dots of width the last four bits stay set
								// and print blank.
								int bytes_line = Integer.parseInt(((Paper) getCurrentPrinterContext().getPaperOption().getValue()).drv_params);
								int dots_line = bytes_line * dots_per_byte;

								byte[] line;
								
								// Each page is a new label: N, then a graphic header with origin
								// 0,0, bytes per row and m_height rows, then the raw rows directly
								// after it.
								line = "N\r\n".getBytes();
								output.write(line);
								
								line = ("GW0," + 0 + "," + bytes_line + "," + m_height + ",").getBytes();
								output.write(line);
									
								Picture picture = page.getPicture();
								// Landscape pictures are rotated 270 degrees so their long side
								// runs down the label.
								boolean rotate = picture.getWidth() > picture.getHeight();
								monitor.setProgress(i, 0);
								while (y < m_height && !monitor.isCancelled()) {
									// Each band gets a new canvas over the same bitmap; the
									// translation brings rows y to y+band to the bitmap's top
									// rows.
									Canvas canvas = new PictureCanvas(b);
									if (rotate) {
										canvas.rotate(270, 0, 0);
										canvas.translate(-m_height, 0);
									}
									// move the canvas to the current band
									if (rotate) {
										canvas.translate(y, 0);
									} else {
										canvas.translate(0, -y);
									}

									int band;
									// The last band is shorter: 1218 rows with h = 1024 give bands
									// of 1024 and 194 rows.
									if (m_height - y > h) {
										band = h;
									} else {
										band = m_height - y;
									}
									
									// Clearing to white keeps the previous band's pixels out of
									// areas the picture leaves empty.
									canvas.drawColor(Color.WHITE);
									Rect rectClip;
									if (!rotate) {
										rectClip = new Rect(0, y, m_width, y + band);
									} else {
										rectClip = new Rect(m_height - y, 0, m_height - (y + band), m_width);
									}
									canvas.clipRect(rectClip);
									Rect rectPict;
									if (!rotate) {
										// The destination rect is widened by the paddings, so the
										// image area maps onto the printable width and height.
										rectPict = new Rect(-pdd_left, -pdd_top, m_width + pdd_right, m_height + pdd_bottom);
									} else {
										rectPict = new Rect(-pdd_bottom, -pdd_left, m_height + pdd_top, m_width + pdd_right);
									}
									canvas.drawPicture(picture, rectPict);

									// send the band in chunks of at most 128 rows
									int band_y = 0;
									while (true) {
										int line_number = band - band_y; 
										if (line_number > 128) {
											line_number = 128;
										}
						                
										// Reads up to 128 rows into the first 128 rows of buffer.
										// getPixels never reaches the row after them, which holds
										// diffusion errors, so errors carry across chunks, bands
										// and pages.
										b.getPixels(buffer, 0, b.getWidth(), 0, band_y, b.getWidth(), line_number);
										int[] iPixels = new int[3];
										int k = 0;
										int offset = 0;
						                
										while (k < line_number) {
											byte[] rowData = new byte[bytes_line];
											// all bits set: a set bit prints no dot in GW data
											Arrays.fill(rowData, (byte) 0xFF);
											int offset1 = m_width * 128;
											x = 0;
											while (x < m_width && x < dots_line) {
												// Luminance is scaled by 1000 from the blue, green
												// and red bytes, with weights 114, 587 and 299
												// summing to 1000, so white is 255000.
												int g = (buffer[offset + x] & 0xFF) * 114 + ((buffer[offset + x] >> 8) & 0xFF) * 587 + ((buffer[offset + x] >> 16) & 0xFF) * 299;
												// Error diffusion gathers stored errors, then
												// divides the sum by 16. The weights are 7 from the
												// left pixel (already this row's error), 5 from
												// above, 3 from above-right and 1 from above-left,
												// the value iPixels[0] saved before it was
												// overwritten.
												int c = iPixels[0] + buffer[offset1] * 5 + (x + 1 < m_width ? buffer[offset1 + 1] * 3 : 0) + (x - 1 >= 0 ? buffer[offset1 - 1] * 7 : 0);
												g += c / 16;
												if (g < 0) g = 0;
												if (g > 255 * 1000) g = 255 * 1000;
												// Example: gray 100 gives 100000, which prints a dot
												// and carries error 100000. The next gray 100 pixel
												// on a first row gets 700000/16 = 43750, reaching
												// 143750, so it prints no dot and stores error
												// -111250.
												if (g < 128 * 1000){
													// Each pixel takes one bit (eight pixels per byte),
													// so a row uses bytes_line bytes; a clear bit prints
													// a dot. The x < dots_line limit keeps x / 8 inside
													// rowData.
													rowData[x / 8] &= ~(1 << (7 - x % 8));
												} else {
													g -= 255 * 1000;
												}
												// iPixels[0] is not reset at the start of a row, so
												// column 0 also adds the last column's saved error.
												iPixels[0] = buffer[offset1];
												buffer[offset1] = g;
							
												offset1++;
												x++;
											}
											output.write(rowData);
											offset += m_width;
											k++;
										}
										
										band_y += line_number;
										// Progress is the percentage of the page's rows; after the
										// first 128-row chunk of a 1218-row page it is 12800/1218
										// = 10.
										monitor.setProgress(i, (y + band_y) * 100 / m_height);
										if (band_y >= band) {
											break;
										}
									}
									y += band;
								}
								
								line = "\r\n".getBytes();
								output.write(line);
								// P1 prints each label once; further copies come from resending
								// the pages.
								String lable_end = "P1\r\n";
								output.write(lable_end.getBytes());
								output.flush();

								printedPages++;
								i++;
							}
						}
						} catch (Exception e) {
							// Closes the connection before passing the exception to the outer
							// handler, which makes it an internal or network error.
							try {
								transport.close();
							} catch (Exception ignored) {
							}
							throw e;
						}

						boolean retry = false;
						try {
							// A non-null error text after sending becomes a transport error.
							String error = transport.getError();
							if (error != null) {
								res = Result.PRINTING_ERROR;
								ResultType type = ResultType.ERROR_TRANSPORT;
								type.setMessage(error);
								res.setType(type);
							}
						} catch (Exception e) {
							String message = e.getMessage();
							// indexOf > 0 needs the status text after the start of the message.
							// Only a connection not yet upgraded retries, so a second 426 reaches
							// the 401 test and is rethrown.
							if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport && !((HttpTransport) transport).isUpgraded()) {
								// send again over the upgraded connection
								((HttpTransport) transport).setUpgraded(true);
								retry = true;
							} else {
								if (message == null || message.indexOf("HTTP error 401") <= 0) {
									throw e;
								}
								res = Result.PRINTING_ERROR;
								ResultType type = ResultType.ERROR_UNAUTHORIZED;
								type.setMessage(e.getMessage());
								res.setType(type);
								// retry stays false, so the loop ends and finishJob reports it
							}
						} finally {
							// This close runs on every outcome of the error check, and a failed
							// close replaces the result with an internal error.
							try {
								transport.close();
							} catch (Exception e) {
								res = Result.PRINTING_ERROR;
								ResultType type = ResultType.ERROR_INTERNAL;
								type.setMessage(e.getMessage());
								res.setType(type);
							}
						}
						if (!retry) {
							break;
						}
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = Result.PRINTING_ERROR;
			ResultType error_type = ResultType.ERROR_INTERNAL;
			// Connection-failure messages map to an off-network error; any other message stays an
			// internal error.
			if (e.getMessage() != null && (e.getMessage().contains("failed to connect") || (e.getMessage().contains("Connection timed out")) || (e.getMessage().contains("Host is down")))) {
				error_type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			} 
			error_type.setMessage(e.getMessage());
			res.setType(error_type);
			PrintersManager.reportException(e);
		} finally {
			if (b != null) b.recycle();			
		}
		
		// Cancellation replaces any other result, errors included.
		if (monitor.isCancelled()) {
			res = Result.CANCEL;
		}

		monitor.finishJob(res, vPages.size(), printedPages);

		return true;
	}
	
}

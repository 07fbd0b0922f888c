/*
 * Driver for thermal raster printers that is picked by model string and prints pages as 1-bit
 * rows. The constructor builds the paper and printout-mode options for the model, and onPrepare
 * reshapes the custom-roll papers to the page's aspect ratio. checkPrintAllowed first probes
 * memory for a strip height, then renders each page strip by strip. It thresholds each strip to
 * black and white, encodes the rows as command blocks and writes them to the transport. The field
 * leftNum is shared between the row-encoding loop and trimRowBytes, so trimRowBytes only gives a
 * correct result after leftNum has been set for that row.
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
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.MemoryUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

public class DriverRego extends Driver {
	
	/**
	 * Byte index of the first non-zero byte in the row being encoded; paddedWidth / 8 means the
	 * row has no ink.
	 */
	int leftNum = 0;
	
	public DriverRego (String driverName, String modelName, Transport transport, Context ctx) {
		super(driverName, modelName, transport, ctx);
		
		// Models are matched by substring in the order below; if none matches, no paper values are
		// added and no default is set.
		PrinterOption paperOption = new PrinterOption(ctx, "paper", R.string.parameter_paper, true);
		
		if (modelName.contains("MDP58")) {
			paperOption.addValue(new Paper(ctx, "2x3in", R.string.paper_2x3, 164, 216,
					new Rect(14, 0, 150, 216), "240"));
			paperOption.addValue(new Paper(ctx, "custom_roll_2_inch", R.string.paper_roll_custom_2_inch, 164, 216,
					new Rect(14, 0, 150, 216), "384"));
			// The default is picked before sortValues is called, so the index refers to the list
			// as filled just above.
			paperOption.setDefaultValue(paperOption.getValuesList().get(0));
			try {
				paperOption.setValue(paperOption.getValuesList().get(0), false);
			} catch (Exception e) {
				PrintersManager.reportError(e);
			}
		} else if (modelName.contains("MTP58")) {
			paperOption.addValue(new Paper(ctx, "2x3in", R.string.paper_2x3, 164, 216,
			        new Rect(14, 0, 150, 216), "384"));
			paperOption.addValue(new Paper(ctx, "custom_roll_2_inch", R.string.paper_roll_custom_2_inch, 136, 216,
			        new Rect(14, 0, 150, 216), "384"));
			paperOption.setDefaultValue(paperOption.getValuesList().get(0));
			try {
				paperOption.setValue(paperOption.getValuesList().get(0), false);
			} catch (Exception e) {
				PrintersManager.reportError(e);
			}
		} else if (modelName.contains("MLP80") || modelName.contains("MTP80")) {
			paperOption.addValue(new Paper(ctx, "2x3in", R.string.paper_2x3, 164, 216,
			        new Rect(14, 0, 150, 216), "384"));
			paperOption.addValue(new Paper(ctx, "custom_roll_2_inch", R.string.paper_roll_custom_2_inch, 136, 216,
			        new Rect(14, 0, 150, 216), "384"));
			paperOption.addValue(new Paper(ctx, "3x6in", R.string.paper_3x6, 216, 432,
			        new Rect(14, 0, 202, 432), "576"));
			paperOption.addValue(new Paper(ctx, "custom_roll_3_inch", R.string.paper_roll_custom_3_inch, 216, 432,
			        new Rect(14, 0, 202, 432), "576"));
			// Index 2 is taken from the four values added above, before sorting.
			paperOption.setDefaultValue(paperOption.getValuesList().get(2));
			try {
				paperOption.setValue(paperOption.getValuesList().get(2), false);
			} catch (Exception e) {
				PrintersManager.reportError(e);
			}
		}
		
		paperOption.sortValues();
		applyOption(paperOption);
		
		PrinterOption printoutModeOption = new PrinterOption(ctx, "printoutmode", R.string.parameter_printoutmode, false);
		
		// The resolution string handed to PrintoutMode is "127x127" for MDP58 models and "203x203"
		// for all others.
		String dn="203x203";
		
		if (modelName.contains("MDP58")) {
			dn="127x127";
		}
		
		printoutModeOption.addValue(new PrintoutMode(ctx, "normal", R.string.printoutmode_normal, dn));
		// Only the "normal" value was added, so this loop makes it both the default and the
		// current value.
		for (OptionValue value : printoutModeOption.getValuesList()) {
			if (value.getKey().equals("normal")) {
				printoutModeOption.setDefaultValue(value);
				try {
					printoutModeOption.setValue(value, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
			}
		}
		applyOption(printoutModeOption);
	}
	
	/**
	 * Custom roll heights are recomputed from the page aspect. Example: a 612x792 page gives a=612
	 * and b=792, so a 164 pt wide roll gets height 164*792/612 = 212 and bottom 203. Only the
	 * custom_roll keys change.
	 */
	@Override
	public void onPrepare(int pageWidth, int pageHeight, int dpi) {
		
		int b = pageHeight * 72 / dpi;
		int a = 72 * pageWidth / dpi;
		
		// If pageWidth * 72 is below dpi, a is 0 and the height division throws
		// ArithmeticException.
		for (OptionValue value : getCurrentPrinterContext().getOption("paper").getValuesList()) {
			if (value.getKey().equals("custom_roll_2_inch") || value.getKey().equals("custom_roll_3_inch") || value.getKey().equals("custom_roll_4_inch")) {
				((Paper)value).height = b * ((Paper)value).width / a;
				((Paper)value).printArea.bottom = ((Paper)value).height - 9;
			}
		}
		
	}
	
	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> pages, int copies, JobMonitor jobMonitor) {
		// The method returns false only when the base class refuses; after that it returns true,
		// and the outcome is reported through jobMonitor.finish.
		if (!super.checkPrintAllowed(pages, copies, jobMonitor)) return false;
	
		Result status = Result.OK;

		jobMonitor.begin();
		
		int dpiX = 0; 
		int dpiY = 0;
		int leftMargin = 0; 
		int rightMargin = 0; 
		int topMargin = 0; 
		int bottomMargin = 0; 
		int printWidth = 0; 
		int printHeight = 0; 
		
		int printedPages = 0;
		
		Bitmap bitmap = null;
		byte[] current;
		int[] str;
		boolean isMemorySwallowed = false;
		int stripHeight;
		
		try {
			
			dpiX = getCurrentPrinterContext().getDpiX();
			dpiY = getCurrentPrinterContext().getDpiY();
			// Point values become device pixels. Example at 203 dpi with a 164x216 paper and print
			// area (14,0,150,216): left = right = 14*203/72 = 39, printWidth = 462-39-39 = 384,
			// printHeight = 609.
			leftMargin = getCurrentPrinterContext().getPrintArea().left * dpiX / 72; 
			rightMargin = (getCurrentPrinterContext().getPageWidth() - getCurrentPrinterContext().getPrintArea().right) * dpiX / 72;
			topMargin = getCurrentPrinterContext().getPrintArea().top * dpiY / 72; 
			bottomMargin = (getCurrentPrinterContext().getPageHeight() - getCurrentPrinterContext().getPrintArea().bottom) * dpiY / 72;
			printWidth = getCurrentPrinterContext().getPageWidth() * dpiX / 72 - leftMargin - rightMargin; 
			printHeight = getCurrentPrinterContext().getPageHeight() * dpiY / 72 - topMargin - bottomMargin;
		
			// find the tallest strip that can be allocated
			for (stripHeight = 1024; stripHeight > 4; stripHeight /= 2) {
				MemoryUtils.freeMemory();
				try {
					
					leftMargin = getCurrentPrinterContext().getPrintArea().left * dpiX / 72; 
					rightMargin = (getCurrentPrinterContext().getPageWidth() - getCurrentPrinterContext().getPrintArea().right) * dpiX / 72;
					topMargin = getCurrentPrinterContext().getPrintArea().top * dpiY / 72; 
					bottomMargin = (getCurrentPrinterContext().getPageHeight() - getCurrentPrinterContext().getPrintArea().bottom) * dpiY / 72;
					printWidth = getCurrentPrinterContext().getPageWidth() * dpiX / 72 - leftMargin - rightMargin; 
					printHeight = getCurrentPrinterContext().getPageHeight() * dpiY / 72 - topMargin - bottomMargin;
					
					 // An ARGB_8888 pixel takes 4 bytes, so the strip must stay under 16 MiB; 384
					 // pixels wide by 1024 rows is 1,572,864 bytes and passes.
					 if (4 * printWidth * stripHeight < 16777216) {
						 
			    		bitmap =  Bitmap.createBitmap(printWidth, stripHeight, Bitmap.Config.ARGB_8888);
		    		
		    		if (bitmap != null) {
				        str = new int[129 * printWidth];
	                	   current = new byte[65536];
		                  if (current != null) {
								    Bitmap dst =  Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
									
									if (dst != null) {
										dst.recycle();
										break;
									}
	                  }
		    		}
					}
					
				} catch (OutOfMemoryError e) {
					// A strip bitmap that was created is freed so the next, halved height can
					// retry. If none was created, reserveMemory is called once, and only after the
					// height drops below 256.
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					} else if (!isMemorySwallowed) {
						if (stripHeight < 256) {
							MemoryUtils.reserveMemory();
							isMemorySwallowed = true;
						}
					}
				}
			}
			MemoryUtils.freeMemory();				
			
			// Without a strip bitmap, nothing is sent and the job ends as out of memory.
			if (bitmap == null) {
				status = Result.PRINTING_ERROR;
				status.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			
			if (status == Result.OK)  {
				jobMonitor.startSending();
			}
			
			if (status == Result.OK) {
				// One stream serves all copies and pages; the finally below closes the transport
				// even when an exception escapes.
				OutputStream os = transport.openOutputStream(false);
				try {
				
				// Copies form the outer loop, so printedPages counts pages across all copies and
				// can exceed pages.size().
				for (int iteration = 0; iteration < copies; iteration++) {
					if (jobMonitor.isCancelled())
						break;
					
					for (int pageNum = 0; pageNum < pages.size(); pageNum++) {
						if (jobMonitor.isCancelled())
							break;

						jobMonitor.setCurrentItem(pageNum);

						PageRenderer pageRenderer = pages.elementAt(pageNum);

						String drv_params = ((Paper)getCurrentPrinterContext().getOption("paper").getCurrentValue()).drv_params;
						// throws if the paper's driver parameter is not a number
						Integer.parseInt(drv_params);
						
						jobMonitor.setProgress(pageNum, 0);

						int heightOffset = 0;
						
						while (heightOffset < printHeight) {
							if (jobMonitor.isCancelled()) break;

							// Example: printHeight 609 with stripHeight 256 gives chunks of 256,
							// 256 and 97.
							int chunkHeight = printHeight - heightOffset > stripHeight ? stripHeight : printHeight - heightOffset;
							
							// The bitmap left by the probe or by the previous strip is released
							// before the next render.
							if (bitmap != null) {
								bitmap.recycle();
								bitmap = null;
								MemoryUtils.freeMemory();
							}
							
							try {
								bitmap = pageRenderer.render(new Rect(leftMargin, topMargin + heightOffset, leftMargin + printWidth, topMargin + heightOffset + chunkHeight));
							} catch (OutOfMemoryError e) {
								MemoryUtils.freeMemory();
								stripHeight /= 2;

								if (stripHeight < 4) throw new Exception(context.getString(R.string.error_oom));
								continue;
							}
						
							ArrayList<byte[]> dataBlocks = new ArrayList<byte[]>();
							
							int[][] bmpMatrix;
							byte[][] bmpBytes;
							byte[] beginRasterCmd;
							byte[] endRasterCmd;
							byte[] feedCmd;
							byte[] lineCounterCmd;
							byte[] currentBlock;
							
							// print width rounded up to whole bytes
							int paddedWidth = (printWidth + 7) / 8 * 8;
							
							int bytesCount = 0;
							beginRasterCmd = new byte[] {0x1d, 0x44, 1};
							endRasterCmd = new byte[] {0x1d, 0x44, 0};
							feedCmd = new byte[] {0x15, 1};
							lineCounterCmd = new byte[] {0X15, 1, 0X16, (byte) (paddedWidth / 8)};
							currentBlock = new byte[] {0x1b, 0x24, 0};

							// c counts rows since the last emitted row and starts at 1 in each
							// strip. Example: if rows 0 and 1 are blank and row 2 has ink, row 2
							// goes out with c = 3. Blank rows after a strip's last inked row add
							// to c but produce no block.
							int c=1;
							
							bmpMatrix = new int[chunkHeight][paddedWidth];
							bmpBytes = new byte[chunkHeight][paddedWidth / 8];

							int b=0;

							// Luminance uses 30/59/11 weights with +50 for rounding, and alpha is
							// ignored. Example: 0xFF808080 gives 128 and prints black, while
							// 0xFF828282 gives 130 and stays white. Columns from printWidth to
							// paddedWidth stay 0 because Java zero-fills new arrays.
							for (int x = 0; x < printWidth; x++) {
								for (int y = 0; y < chunkHeight; y++) {
									int pixel = bitmap.getPixel(x, y);
									int pixelR = (pixel & 0x00ff0000) >> 16;
									int pixelG = (pixel & 0x0000ff00) >> 8;
									int pixelB = (pixel & 0x000000ff);
									
									int rgb = ((pixelR * 30 + pixelG * 59 + pixelB * 11 + 50) / 100);
									boolean isBlack = rgb <= 129;
									
									bmpMatrix[y][x] = isBlack ? 1 : 0;
								}
							}
							
							int i = 0;

							// Each strip's data begins with beginRasterCmd and feedCmd, ahead of
							// any row blocks.
							bytesCount = bytesCount + beginRasterCmd.length;
							dataBlocks.add(beginRasterCmd);
							bytesCount = bytesCount + feedCmd.length;
							dataBlocks.add(feedCmd);

							while (i < chunkHeight) {
								b = 0;
								// leftNum is reset to the no-ink value, and the loop lowers it to
								// the smallest index of a non-zero byte. Bit 7 of each byte holds
								// the leftmost of its eight pixels.
								leftNum = paddedWidth / 8;
								while (b < paddedWidth / 8) {

									bmpBytes[i][b] = (byte) (bmpMatrix[i][b
																			* 8]
																			<< 7
																			| bmpMatrix[i][b * 8 + 1]
																					<< 6
																			| bmpMatrix[i][b * 8 + 2]
																							<< 5 
																			| bmpMatrix[i][b * 8 + 3]
																					<< 4
																			| bmpMatrix[i][b * 8 + 4]
																							<< 3
																			| bmpMatrix[i][b * 8 + 5]
																					<< 2
																			| bmpMatrix[i][b * 8 + 6]
																							<< 1 | bmpMatrix[i][b * 8 + 7]);
									if (bmpBytes[i][b] != 0)
										leftNum = (b < leftNum ? b
												: leftNum);
									b++;
								}
								// The row has ink only if leftNum moved. The blocks go out in
								// order: the leftNum offset block, 255-row advance blocks while c
								// exceeds 255, the block with c and the trimmed length, then the
								// trimmed bytes. Example: c = 600 gives two 255 blocks, then 90.
								if (leftNum != paddedWidth / 8) {
									byte[] cmd=trimRowBytes(bmpBytes[i]);
									currentBlock = new byte[]{0x1b, 0x24, (byte) leftNum};
									bytesCount = bytesCount + currentBlock.length;
									dataBlocks.add(currentBlock);
									while (c > 255) {
										currentBlock = new byte[] {0x15, (byte) 255};
										bytesCount = bytesCount + currentBlock.length;
										dataBlocks.add(currentBlock);
										c -= 255;
									}
									currentBlock = new byte[] {0x15, (byte) c,
																	0x16,
																	(byte) cmd.length};
									bytesCount = bytesCount + currentBlock.length;
									dataBlocks.add(currentBlock);
									
									currentBlock = cmd;
									bytesCount = bytesCount + currentBlock.length;
									dataBlocks.add(currentBlock);
									c = 0;
								} else {
									c++;
									leftNum = paddedWidth / 8;
								}
								i++;
							}
							
							bytesCount = bytesCount + endRasterCmd.length;
							dataBlocks.add(endRasterCmd);
							
							// bytesCount has summed every block's length, so k ends exactly at the
							// array's end.
							byte[] allDataBlock = new byte[bytesCount];

							int k = 0;
							for (byte[] byteArray : dataBlocks) {
								for (int i2 = 0; i2 < byteArray.length; i2++) {
									allDataBlock[k] = byteArray[i2];
									k++;
								}
							}							

							// One write per strip. Progress is an integer percentage; after the
							// first 256 of 609 rows it is 25600/609 = 42.
							os.write(allDataBlock);
							heightOffset += chunkHeight;
							jobMonitor.setProgress(pageNum, heightOffset * 100 / printHeight);
						}

						// Each page gets a further end-raster sequence and a flush after its last
						// strip.
						os.write(new byte[] { 0x1d , 0x44, 0x00});
						os.flush();

						printedPages++;
					}

				}
				
					// Transport errors are checked only once every copy has been written, through
					// getLastError.
					String transportError = transport.getLastError();
					if (transportError != null) {
						status = Result.PRINTING_ERROR;
						ResultType type = ResultType.ERROR_TRANSPORT;
						type.setMessage(transportError);
						status.setType(type);
					}
				} finally {
					// A failure while closing overrides the status with an internal error.
					try {
						transport.close();
					} catch (Exception e) {
						status = Result.PRINTING_ERROR;
						ResultType type = ResultType.ERROR_INTERNAL;
						type.setMessage(e.getMessage());
						status.setType(type);
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			status = Result.PRINTING_ERROR;
			String message = e.getMessage();
			ResultType type = ResultType.ERROR_INTERNAL;
			// Connection failures are detected from the exception message text; any other message
			// stays an internal error.
			if (message != null && (message.contains("failed to connect")
					|| message.contains("Connection timed out") || message.contains("Host is down"))) {
				type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			type.setMessage(e.getMessage());
			status.setType(type);
			PrintersManager.reportError(e);
		} finally {
			// Releases whichever bitmap is still held, whether from the probe or the last strip.
			if (bitmap != null) bitmap.recycle();
		}
		
		// Cancellation takes precedence over any error status.
		jobMonitor.finish(jobMonitor.isCancelled() ? Result.CANCEL : status, pages.size(), printedPages);
		return true;
	}
	
	// Returns the row's bytes from leftNum up to the last non-zero byte.
	private byte[] trimRowBytes(byte[] row) {
		// Scans from the right for the last non-zero byte, then copies from leftNum through it.
		// Example: row [0,5,0,9,0] with leftNum 1 gives [5,0,9]. It is called only for rows with
		// ink, so a non-zero byte is found at or after leftNum.
		int right = row.length - 1;
		byte[] trimmed;
		while (true) {
			if (right < leftNum) {
				trimmed = null;
				right = 0;
				break;
			}
			if (row[right] != 0) {
				trimmed = new byte[right + 1 - leftNum];
				break;
			}
			right--;
		}
		int k = 0;
		for (int x = leftNum; x < right + 1; x++) {
			trimmed[k] = row[x];
			k++;
		}
		return trimmed;
	}
	
}

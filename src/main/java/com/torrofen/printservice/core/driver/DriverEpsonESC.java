/*
 * Renders each page into horizontal bands, turns each band into 1-bit rows, and streams them to a
 * thermal-style printer through the transport. The constructor registers the paper and
 * printout-mode options, and onPrepare resizes the custom roll paper before a job.
 * checkPrintAllowed first allocates the largest band bitmap memory allows, halving its height on
 * failure, then loops copies, pages and bands. Pixels become gray through a fixed lookup table and
 * are dithered against a 6x6 threshold matrix. All results, including cancellation, are reported
 * through jobMonitor.finish rather than the return value.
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
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.cups.RasterFile;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.R;
import com.torrofen.printservice.util.MemoryUtils;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

public class DriverEpsonESC extends Driver {

	/**
	 * Sizes are in points (1/72 inch), since checkPrintAllowed scales every page size and
	 * print-area edge by dpi/72.
	 */
	public DriverEpsonESC(String device, String driver, Transport transport, Context context) {
		super(device, driver, transport, context);

		// The three fixed roll lengths and the custom roll share the same 227-point width and
		// 11-point left inset. Each one's last argument "72" is parsed later as the bytes per
		// printed row.
		PrinterOption option = new PrinterOption(context, "paper", R.string.parameter_paper, true);
		option.addValue(new Paper(context, "", R.string.paper_3inch, 227, 297, new Rect(11, 22, 216, 291), "72"));
		option.addValue(new Paper(context, "", R.string.paper_3inch_x_11, 227, 792, new Rect(11, 22, 216, 786), "72"));
		option.addValue(new Paper(context, "", R.string.paper_3inch_x_24, 227, 1728, new Rect(11, 22, 216, 1722), "72"));
		option.addValue(new Paper(context, "paper_roll", R.string.paper_roll_custom, 227, 297, new Rect(11, 22, 216, 291), "72"));
		// set default
		Iterator<OptionValue> iter = option.getValuesList().iterator();
		while (iter.hasNext()) {
			OptionValue value = iter.next();
			if (value.getKey().equals("")) {
				option.setDefaultValue(value);
				try {
					option.setValue(value, false);
				} catch (Exception e) {
					PrintersManager.logException(e);
				}
			}
		}
		// Sorting happens after the default is chosen, so list order here does not change which
		// value was picked.
		option.sortValues();
		applyOption(option);

		// Only one printout mode is offered; it is still registered so the option exists with a
		// current value.
		option = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
		option.addValue(new PrintoutMode(context, "normal", R.string.printoutmode_normal, "", ""));
		// set default
		iter = option.getValuesList().iterator();
		while (iter.hasNext()) {
			OptionValue value = iter.next();
			if (value.getKey().equals("normal")) {
				option.setDefaultValue(value);
				try {
					option.setValue(value, false);
				} catch (Exception e) {
					PrintersManager.logException(e);
				}
			}
		}
		applyOption(option);
	}

	/**
	 * Only the "paper_roll" entry is rewritten, from dpix, dpiy and pagesCount. pagesCount must be
	 * nonzero or the integer division throws.
	 */
	@Override
	public void onPrepare(int dpix, int dpiy, int pagesCount) {
		PrinterOption option = getCurrentPrinterContext().getOption("paper");
		Iterator<OptionValue> iter = option.getValuesList().iterator();
		while (iter.hasNext()) {
			OptionValue value = iter.next();
			if (value.getKey().equals("paper_roll")) {
				Paper paper = (Paper) value;
				paper.height = (dpix * 72) / pagesCount;
				paper.width = (dpiy * 72) / pagesCount;
				// The print area keeps the fixed 11,22 inset but reaches the full new width and
				// height, so there are no right or bottom margins.
				paper.printArea = new Rect(11, 22, paper.width, paper.height);
			}
		}
	}

	/**
	 * Returns false only when the base class refuses. Otherwise it prints and returns true, with
	 * success or failure passed to jobMonitor.finish.
	 */
	@Override
	public boolean checkPrintAllowed(Vector<PageRenderer> pages, int copies, JobMonitor jobMonitor) {
		if (!super.checkPrintAllowed(pages, copies, jobMonitor)) {
			return false;
		}
		Result result = Result.OK;
		jobMonitor.start();
		int printed = 0;
		OutputStream os = null;
		Bitmap bitmap = null;
		// Ensures MemoryUtils.reduceMemoryUsage is called at most once during the allocation
		// search.
		boolean memoryAllocationReduced = false;
		try {
			int dpiX = getCurrentPrinterContext().getDpiX();
			int dpiY = getCurrentPrinterContext().getDpiY();

			Rect onScreenRect = getCurrentPrinterContext().getPrintArea();
			// Points become device pixels at dpi/72. For example, at 144 dpi on the 3-inch paper,
			// left and right margins are 11*2=22 and (227-216)*2=22, so bitmapWidth is 454-44=410.
			int margin_left = onScreenRect.left * dpiX / 72;
			int margin_right = (getCurrentPrinterContext().getPageWidth() - onScreenRect.right) * dpiX / 72;
			int margin_top = onScreenRect.top * dpiY / 72;
			int margin_bottom = (getCurrentPrinterContext().getPageHeight() - onScreenRect.bottom) * dpiY / 72;
			int bitmapWidth = (getCurrentPrinterContext().getPageWidth() * dpiX / 72 - margin_left - margin_right);
			int bitmapHeight = getCurrentPrinterContext().getPageHeight() * dpiY / 72 - margin_top - margin_bottom;
			// Band height to try first; the loop below halves it on each failure down to 8, since
			// 4 fails the loop test.
			int bitmapHeightDefoult = 1024;
			int[] pixels = null;
			byte[] line = null;
			//creating bitmap
			for (; bitmapHeightDefoult > 4; bitmapHeightDefoult = bitmapHeightDefoult / 2) {
				// Each attempt recomputes the sizes after freeing memory, so the values are fresh
				// after an earlier attempt failed part-way.
				MemoryUtils.freeMemory();
				try {
					margin_left = onScreenRect.left * dpiX / 72;
					margin_right = (getCurrentPrinterContext().getPageWidth() - onScreenRect.right) * dpiX / 72;
					margin_top = onScreenRect.top * dpiY / 72;
					margin_bottom = (getCurrentPrinterContext().getPageHeight() - onScreenRect.bottom) * dpiY / 72;
					bitmapWidth = (getCurrentPrinterContext().getPageWidth() * dpiX / 72 - margin_left - margin_right);
					bitmapHeight = getCurrentPrinterContext().getPageHeight() * dpiY / 72 - margin_top - margin_bottom;
					// A band is skipped when its ARGB size reaches 16 MB. For example, 410 px wide
					// at 1024 rows is 410*4*1024 = 1,679,360 bytes, so it is tried.
					if (bitmapWidth * 4 * bitmapHeightDefoult < 1024*1024*16) {// 16 MB
						bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeightDefoult, Bitmap.Config.ARGB_8888);
						if (bitmap != null) {
							// Holds up to 129 rows of pixels, enough for one 128-row band passed
							// to getPixels below.
							pixels = new int[bitmapWidth * 129];
							if (pixels != null) {
								line = new byte[8 * 8192];
								if (line != null) {
									// make sure some memory is still left for rendering
									Bitmap testBitmap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
									// Success means the band, the pixel buffer, the row buffer and
									// a spare 1024x256 bitmap all fit; only then does the search
									// stop with bitmap kept.
									if (testBitmap != null) {
										testBitmap.recycle();
										break;
									}
								}
							}
						}
					}
				} catch (OutOfMemoryError e) {
					// A band bitmap that was allocated before a later allocation failed is
					// released so the next, halved try starts clean.
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					} else if (!memoryAllocationReduced && bitmapHeightDefoult < 256) {
						MemoryUtils.reduceMemoryUsage();
						memoryAllocationReduced = true;
					}
					pixels = null;
					line = null;
				}
			}
			MemoryUtils.freeMemory();
			// Every band height failed, which is reported as the page being too large for
			// available memory.
			if (bitmap == null) {
				result = Result.PRINTING_ERROR;
				result.setError(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			if (result == Result.OK) {

				jobMonitor.begin();
				if (result == Result.OK) {
					// Everything written until the transport is closed goes to this stream; any
					// exception in the block below closes the transport before it is rethrown.
					os = transport.openOutput(false);
					try {
					// Fixed tone curve indexed by luminance 0 to 255 and applied before dithering;
					// every entry is set explicitly.
					int[] gamma = new int[256];
					gamma[0] = 0;
					gamma[1] = 3;
					gamma[2] = 6;
					gamma[3] = 9;
					gamma[4] = 11;
					gamma[5] = 13;
					gamma[6] = 15;
					gamma[7] = 17;
					gamma[8] = 19;
					gamma[9] = 20;
					gamma[10] = 22;
					gamma[11] = 24;
					gamma[12] = 25;
					gamma[13] = 27;
					gamma[14] = 28;
					gamma[15] = 30;
					gamma[16] = 31;
					gamma[17] = 33;
					gamma[18] = 34;
					gamma[19] = 36;
					gamma[20] = 37;
					gamma[21] = 39;
					gamma[22] = 40;
					gamma[23] = 41;
					gamma[24] = 43;
					gamma[25] = 44;
					gamma[26] = 46;
					gamma[27] = 47;
					gamma[28] = 48;
					gamma[29] = 49;
					gamma[30] = 51;
					gamma[31] = 52;
					gamma[32] = 53;
					gamma[33] = 55;
					gamma[34] = 56;
					gamma[35] = 57;
					gamma[36] = 58;
					gamma[37] = 59;
					gamma[38] = 61;
					gamma[39] = 62;
					gamma[40] = 63;
					gamma[41] = 64;
					gamma[42] = 65;
					gamma[43] = 67;
					gamma[44] = 68;
					gamma[45] = 69;
					gamma[46] = 70;
					gamma[47] = 71;
					gamma[48] = 72;
					gamma[49] = 74;
					gamma[50] = 75;
					gamma[51] = 76;
					gamma[52] = 77;
					gamma[53] = 78;
					gamma[54] = 79;
					gamma[55] = 80;
					gamma[56] = 81;
					gamma[57] = 82;
					gamma[58] = 83;
					gamma[59] = 85;
					gamma[60] = 86;
					gamma[61] = 87;
					gamma[62] = 88;
					gamma[63] = 89;
					gamma[64] = 90;
					gamma[65] = 91;
					gamma[66] = 92;
					gamma[67] = 93;
					gamma[68] = 94;
					gamma[69] = 95;
					gamma[70] = 96;
					gamma[71] = 97;
					gamma[72] = 98;
					gamma[73] = 99;
					gamma[74] = 100;
					gamma[75] = 101;
					gamma[76] = 102;
					gamma[77] = 103;
					gamma[78] = 104;
					gamma[79] = 105;
					gamma[80] = 106;
					gamma[81] = 107;
					gamma[82] = 108;
					gamma[83] = 109;
					gamma[84] = 110;
					gamma[85] = 111;
					gamma[86] = 112;
					gamma[87] = 113;
					gamma[88] = 114;
					gamma[89] = 115;
					gamma[90] = 116;
					gamma[91] = 117;
					gamma[92] = 118;
					gamma[93] = 119;
					gamma[94] = 120;
					gamma[95] = 121;
					gamma[96] = 122;
					gamma[97] = 123;
					gamma[98] = 124;
					gamma[99] = 125;
					gamma[100] = 126;
					gamma[101] = 127;
					gamma[102] = 128;
					gamma[103] = 129;
					gamma[104] = 130;
					gamma[105] = 131;
					gamma[106] = 132;
					gamma[107] = 132;
					gamma[108] = 133;
					gamma[109] = 134;
					gamma[110] = 135;
					gamma[111] = 136;
					gamma[112] = 137;
					gamma[113] = 138;
					gamma[114] = 139;
					gamma[115] = 140;
					gamma[116] = 141;
					gamma[117] = 142;
					gamma[118] = 143;
					gamma[119] = 143;
					gamma[120] = 144;
					gamma[121] = 145;
					gamma[122] = 146;
					gamma[123] = 147;
					gamma[124] = 148;
					gamma[125] = 149;
					gamma[126] = 150;
					gamma[127] = 151;
					gamma[128] = 152;
					gamma[129] = 152;
					gamma[130] = 153;
					gamma[131] = 154;
					gamma[132] = 155;
					gamma[133] = 156;
					gamma[134] = 157;
					gamma[135] = 158;
					gamma[136] = 159;
					gamma[137] = 160;
					gamma[138] = 160;
					gamma[139] = 161;
					gamma[140] = 162;
					gamma[141] = 163;
					gamma[142] = 164;
					gamma[143] = 165;
					gamma[144] = 166;
					gamma[145] = 166;
					gamma[146] = 167;
					gamma[147] = 168;
					gamma[148] = 169;
					gamma[149] = 170;
					gamma[150] = 171;
					gamma[151] = 172;
					gamma[152] = 172;
					gamma[153] = 173;
					gamma[154] = 174;
					gamma[155] = 175;
					gamma[156] = 176;
					gamma[157] = 177;
					gamma[158] = 178;
					gamma[159] = 178;
					gamma[160] = 179;
					gamma[161] = 180;
					gamma[162] = 181;
					gamma[163] = 182;
					gamma[164] = 183;
					gamma[165] = 183;
					gamma[166] = 184;
					gamma[167] = 185;
					gamma[168] = 186;
					gamma[169] = 187;
					gamma[170] = 188;
					gamma[171] = 188;
					gamma[172] = 189;
					gamma[173] = 190;
					gamma[174] = 191;
					gamma[175] = 192;
					gamma[176] = 193;
					gamma[177] = 193;
					gamma[178] = 194;
					gamma[179] = 195;
					gamma[180] = 196;
					gamma[181] = 197;
					gamma[182] = 198;
					gamma[183] = 198;
					gamma[184] = 199;
					gamma[185] = 200;
					gamma[186] = 201;
					gamma[187] = 202;
					gamma[188] = 202;
					gamma[189] = 203;
					gamma[190] = 204;
					gamma[191] = 205;
					gamma[192] = 206;
					gamma[193] = 206;
					gamma[194] = 207;
					gamma[195] = 208;
					gamma[196] = 209;
					gamma[197] = 210;
					gamma[198] = 210;
					gamma[199] = 211;
					gamma[200] = 212;
					gamma[201] = 213;
					gamma[202] = 214;
					gamma[203] = 214;
					gamma[204] = 215;
					gamma[205] = 216;
					gamma[206] = 217;
					gamma[207] = 218;
					gamma[208] = 218;
					gamma[209] = 219;
					gamma[210] = 220;
					gamma[211] = 221;
					gamma[212] = 222;
					gamma[213] = 222;
					gamma[214] = 223;
					gamma[215] = 224;
					gamma[216] = 225;
					gamma[217] = 225;
					gamma[218] = 226;
					gamma[219] = 227;
					gamma[220] = 228;
					gamma[221] = 229;
					gamma[222] = 229;
					gamma[223] = 230;
					gamma[224] = 231;
					gamma[225] = 232;
					gamma[226] = 232;
					gamma[227] = 233;
					gamma[228] = 234;
					gamma[229] = 235;
					gamma[230] = 236;
					gamma[231] = 236;
					gamma[232] = 237;
					gamma[233] = 238;
					gamma[234] = 239;
					gamma[235] = 239;
					gamma[236] = 240;
					gamma[237] = 241;
					gamma[238] = 242;
					gamma[239] = 242;
					gamma[240] = 243;
					gamma[241] = 244;
					gamma[242] = 245;
					gamma[243] = 245;
					gamma[244] = 246;
					gamma[245] = 247;
					gamma[246] = 248;
					gamma[247] = 248;
					gamma[248] = 249;
					gamma[249] = 250;
					gamma[250] = 251;
					gamma[251] = 251;
					gamma[252] = 252;
					gamma[253] = 253;
					gamma[254] = 254;
					gamma[255] = 255;
					// 6x6 dither threshold matrix built from four 3x3 cluster templates
					int[][] threshold_matrix = new int[6][6];
					// Each quadrant maps a 3x3 template value t to 254 - 255*(k + 2t)/37 with its
					// own offset k. For example, in this quadrant t=0 gives 254 - 255/37 = 254 - 6
					// = 248. The two lower-offset quadrants get high thresholds and the two
					// higher-offset quadrants get low ones.
					for(int i = 0; i < 3; i++) {
						for(int j = 0; j < 3; j++) {
							threshold_matrix[i][j] = 254 - 255 * (1 + 2 * RasterFile.cluster_template_3x[i][j]) / 37;
						}
					}
					for(int i = 0; i < 3; i++) {
						for(int j = 0; j < 3; j++) {
							threshold_matrix[3 + i][j + 3] = 254 - 255 * (1 + 1 + 2 * RasterFile.cluster_template_3x[i][j]) / 37;
						}
					}
					// The two remaining quadrants read the template transposed and mirrored,
					// through indices [2-j][2-i], with the value inverted as 8 - t.
					for(int i = 0; i < 3; i++) {
						for(int j = 0; j < 3; j++) {
							threshold_matrix[3 + i][j] = 254 - 255 * (18 + 1 + 2 * (8 - RasterFile.cluster_template_3x[2 - j][2 - i])) / 37;
						}
					}
					for(int i = 0; i < 3; i++) {
						for(int j = 0; j < 3; j++) {
							threshold_matrix[i][3 + j] = 254 - 255 * (19 + 1 + 2 * (8 - RasterFile.cluster_template_3x[2 - j][2 - i])) / 37;
						}
					}
					os.write(new byte[] {});
					os.flush();
					// Band height for rendering is capped at 512 rows even when a 1024-row bitmap
					// was allocated.
					if (bitmapHeightDefoult > 512) {
						bitmapHeightDefoult = 512;
					}
					Paper p = (Paper)getCurrentPrinterContext().getOption("paper").getCurrentValue();
					// Bytes per printed row; for "72" a row carries 72*8 = 576 dots, and wider
					// bitmaps are cut to that.
					int ddpi_width = Integer.parseInt(p.drv_params);
					for (int i = 0; i < copies; i++) {
						if (jobMonitor.isCancelled()) {
							break;
						}
						for (int j = 0; j < pages.size(); j++) {
							if (jobMonitor.isCancelled()) {
								break;
							}
							jobMonitor.setCurrentPage(j);
							PageRenderer pageRenderer = (PageRenderer) pages.elementAt(j);
							os.write(new byte[] {} );
							// Sends the dot width as a little-endian 16-bit value: 576 becomes 64
							// and 2.
							os.write(new byte[] { 29, 87, (byte) (ddpi_width * 8), (byte) (ddpi_width * 8 >> 8) } );
							os.write(new byte[] {} );
							os.flush();
							jobMonitor.setPageProgress(j, 0);
							// y0 only advances after a band renders, so a band that runs out of
							// memory is retried at the same position with half the height.
							for (int y0 = 0; y0 < bitmapHeight; ) {
								if (jobMonitor.isCancelled()) {
									break;
								}
								int h = bitmapHeight - y0;
								if (h > bitmapHeightDefoult) {
									h = bitmapHeightDefoult;
								}
								// The previous band is released before rendering the next, so only
								// one band bitmap is held at a time.
								if (bitmap != null) {
									bitmap.recycle();
									bitmap = null;
									MemoryUtils.freeMemory();
								}
								try {
									bitmap = pageRenderer.render(new Rect(0 + margin_left, y0 + margin_top, 0 + margin_left + bitmapWidth, y0 + margin_top + h));
								} catch (OutOfMemoryError e) {
									MemoryUtils.freeMemory();
									// The halved height also applies to all later bands and pages
									// of this job.
									bitmapHeightDefoult = bitmapHeightDefoult / 2;
									if (bitmapHeightDefoult < 4) {
										throw new Exception(context.getString(R.string.error_oom));
									} else {
										continue;
									}
								}

								int band_height = 128;
								// Payload size is 10 header bytes plus one row of ddpi_width bytes
								// per line. For example, 72 bytes by 512 rows gives 36,874, sent
								// as low byte 10 and high byte 144.
								int rasterSize = 10 + (ddpi_width * h);
								// raster header: data size, width in dots and number of rows
								os.write(new byte[] { 29, 56, 76, (byte) (rasterSize & 0xff), (byte) (rasterSize >> 8), 0, 0, 48, 112, 48, 1, 1, 49, (byte) (ddpi_width * 8), (byte) (ddpi_width * 8 >> 8), (byte) (h & 0xff), (byte) (h >> 8) } );

								// The band is read back in chunks of at most 128 rows to fit the
								// pixels buffer. For example, a 300-row band is read as 128, 128
								// and 44 rows.
								for (int yb = 0; yb < h; ) {
									int lh = band_height;
									if (yb + lh > h) {
										lh = h - yb;
									}
									bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, yb,
											bitmap.getWidth(), lh);
									int pixelOffset = 0;
									for (int y = 0; y < lh; y++) {
										// A new zeroed row for each line, so any dots not set stay
										// blank. Its length is fixed at ddpi_width no matter how
										// wide the bitmap is.
										byte[] rowBytes = new byte[ddpi_width];
										// Pixels pack most significant bit first, so the leftmost
										// pixel of each group of eight is 0x80.
										int bit = 0x80;
										int byteOffset = 0;
										int bits = 0;
										boolean inWhiteRun = false;

										for (int x = 0; x < bitmapWidth && x < (ddpi_width * 8); x++) {
											int pixel = pixels[pixelOffset + x];
											// Only exact opaque white counts as a white run. Its
											// pixels are skipped without bit shifting, leaving
											// zeros in rowBytes.
											if (pixel == 0xffffffff) {
												// store the pending byte once a white run begins
												if (!inWhiteRun) {
													rowBytes[byteOffset] = (byte) bits;
													byteOffset++;
													inWhiteRun = true;
												}
											} else {
												int pixelRed;
												int pixelGreen;
												int pixelBlue;
												int gray;
												// On leaving a white run, the bit mask and byte
												// position are recomputed from x. The partly filled
												// byte is reloaded from rowBytes so dots set before
												// the run are kept.
												if (inWhiteRun) {
													bit = 0x80 >> (x % 8);
													byteOffset = x / 8;
													bits = rowBytes[byteOffset];
													inWhiteRun = false;
												}

												if (pixel == 0xFF000000) {
													// optimization for black color
													bits = (bits | bit);
												} else {
													pixelRed = ((pixel & 0xff0000) >> 16); // R
													pixelGreen = ((pixel & 0xff00) >> 8); // G
													pixelBlue = ((pixel & 0xff)); // B
													// Integer luminance with weights 299, 587 and 114
													// per thousand. For example, pure red gives
													// 255*299/1000 = 76 before the table lookup.
													gray = gamma[(pixelRed * 299 + pixelGreen * 587 + pixelBlue * 114) / 1000];
													// A dot prints when darkness beats the threshold at
													// this absolute page row and column, both mod 6, so
													// the pattern lines up across band boundaries.
													if (255 - gray > threshold_matrix[(y0 + yb + y) % 6][x % 6]) {
														bits = (bits | bit);
													}
												}
												// After eight pixels the byte is full, so it is
												// stored and a fresh byte begins.
												bit = bit >> 1;
												if (bit == 0) {
													rowBytes[byteOffset] = (byte) bits;
													byteOffset++;
													bits = 0;
													bit = 0x80;
												}
											}
										}
										os.write(rowBytes);
										pixelOffset += bitmapWidth;
									}
									yb += lh;
									// Progress counts rows done over the whole page height. For
									// example, 256 of 1024 rows gives 25.
									int progress = (y0 + yb) * 100 / bitmapHeight;
									jobMonitor.setPageProgress(j, progress);
								}
								os.write(new byte[] { } );
								os.flush();
								// Advances by the rows actually rendered, which can be less than
								// the band height on the last band of a page.
								y0 += h;
							}
							os.write(new byte[] { } );
							os.flush();
							printed += 1;
						}
					}
					} catch (Exception e) {
						// The transport is closed before the exception goes on to the outer
						// handler, which turns it into a result.
						try {
							transport.close();
						} catch (Exception ignored) {
						}
						throw e;
					}
					try {
						// A transport that stored its own error message overrides the OK result
						// even when every write succeeded.
						String error = transport.getError();
						if (error != null) {
							result = Result.PRINTING_ERROR;
							ResultType errorType = ResultType.ERROR_TRANSPORT;
							errorType.setMessage(error);
							result.setError(errorType);
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					} finally {
						// Closing runs whether or not the error check threw; a failed close is
						// reported as an internal error.
						try {
							transport.close();
						} catch (Exception e) {
							e.printStackTrace();
							result = Result.PRINTING_ERROR;
							ResultType errorType = ResultType.ERROR_INTERNAL;
							errorType.setMessage(e.getMessage());
							result.setError(errorType);
						}
					}
				}
			}
		} catch (Exception e) {
			// Connection failures are told apart only by these message substrings. Every other
			// exception, including the band-height out-of-memory message, becomes an internal
			// error.
			e.printStackTrace();
			result = Result.PRINTING_ERROR;
			ResultType errorType = ResultType.ERROR_INTERNAL;
			String msg = e.getMessage();
			if (msg != null && (msg.contains("failed to connect") || (msg.contains("Connection timed out") || msg.contains("Host is down")))) {
				errorType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			errorType.setMessage(e.getMessage());
			result.setError(errorType);
			PrintersManager.logException(e);

		} finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		// Cancellation overrides whatever result was reached. printed counts pages sent across all
		// copies.
		jobMonitor.finish(jobMonitor.isCancelled() ? Result.CANCEL : result, pages.size(), printed);
		// Always true once printing was attempted, whatever the outcome.
		return true;
	}

}

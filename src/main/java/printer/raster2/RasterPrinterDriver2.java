/*
 * Turns rendered page bands into a 1-bit raster byte stream in one of four command dialects,
 * chosen from the display name at construction. fillOptions offers the paper sizes and resolution
 * of that dialect and stores per-size protocol data in each PaperSize's extra field. A job first
 * writes a run of zero bytes. Then, for each page, writePage sends a header, feeds every band
 * through writeDitheredBand, clears the error-carry row and ends the page. One int buffer of 129
 * lines is shared by every page of a job, so pages must be written one after another.
 */
package printer.raster2;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;
import app.printing.UnitConverter;
import options.CapabilitiesSink;
import options.MediaCapabilities;
import options.ResolutionOption;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings("unused")
public class RasterPrinterDriver2 extends PrinterDriver {
	/**
	 * The family flags are tested in the fixed order rollPaper, compressedMode, legacyFlag, then
	 * the default, in fillOptions, writePage and writeDitheredBand, so when several flags are true
	 * the earliest one wins.
	 */
	private final boolean rollPaper;
	private final boolean legacyPaperSizes;
	private final boolean compressedMode;
	private final boolean wideCarriage;
	private final boolean legacyFlag;

	/**
	 * Extra data for rollPaper sizes: rollFeed picks byte 2 or 1 in the page header, and bandBytes
	 * and pageLength are each sent as a little-endian 16-bit pair, e.g. 3300 becomes 0xE4 then
	 * 0x0C.
	 */
	static private class PaperSetting {
		final boolean rollFeed;
		final int bandBytes;
		final int pageLength;

		private PaperSetting(boolean rollFeed, int bandBytes, int pageLength) {
			this.rollFeed = rollFeed;
			this.bandBytes = bandBytes;
			this.pageLength = pageLength;
		}
	}

	/**
	 * Extra data for legacyFlag sizes: modeCode is copied into the page header, followed by
	 * pixelSize as low byte then high byte, e.g. 2346 gives 42 then 9.
	 */
	static private class ModeSetting {
		final byte modeCode;
		final int pixelSize;

		private ModeSetting(byte modeCode, int pixelSize) {
			this.modeCode = modeCode;
			this.pixelSize = pixelSize;
		}
	}

	public RasterPrinterDriver2(DriverHost host, String manufacturer, String displayName) {
		super(host, manufacturer, displayName, true, true);
		rollPaper = this.displayName.contains("");
		// legacyPaperSizes needs rollPaper and wideCarriage needs compressedMode, so each one only
		// refines the choice inside its own family.
		legacyPaperSizes = rollPaper && (this.displayName.endsWith("3") || this.displayName.endsWith(""));
		compressedMode = this.displayName.contains("");
		wideCarriage = compressedMode && this.displayName.contains("260");
		legacyFlag = this.displayName.contains("");
	}

	@Override
	protected void fillOptions(Context context, CapabilitiesSink sink) {
		// Every rollPaper size carries a PaperSetting, and only the proll entries set rollFeed;
		// legacyPaperSizes switches to the set with larger bandBytes and pageLength, and to 300
		// dpi instead of 200.
		if(rollPaper) {
			if(legacyPaperSizes)
				sink.add(new MediaCapabilities("", new MediaCapabilities.PaperSize[]{
						new MediaCapabilities.PaperSize("", 595, 842, 10, 7, 9, 43, new PaperSetting(false, 300, 3300)),
						new MediaCapabilities.PaperSize("letter_cs", 612, 792, 10, 7, 10, 17, new PaperSetting(false, 308, 3200)),
						new MediaCapabilities.PaperSize("legal_cs", 612, 1008, 10, 7, 10, 17, new PaperSetting(false, 308, 4100)),
						new MediaCapabilities.PaperSize("a4_roll", 595, 842, 10, 34, 9, 17, new PaperSetting(false, 300, 3300)),
						new MediaCapabilities.PaperSize("letter_roll", 612, 792, 10, 34, 10, 17, new PaperSetting(false, 308, 3200)),
						new MediaCapabilities.PaperSize("legal_roll", 612, 1008, 10, 34, 10, 17, new PaperSetting(false, 308, 4100)),
						new MediaCapabilities.PaperSize("a4_proll", 595, 842, 10, 34, 9, 46, new PaperSetting(true, 300, 3300)),
						new MediaCapabilities.PaperSize("letter_proll", 612, 792, 10, 34, 10, 46, new PaperSetting(true, 308, 3200)),
						new MediaCapabilities.PaperSize("legal_proll", 612, 1008, 10, 34, 10, 46, new PaperSetting(true, 308, 4100)),
				}));
			else
				sink.add(new MediaCapabilities("", new MediaCapabilities.PaperSize[]{
						new MediaCapabilities.PaperSize("", 595, 842, 10, 7, 9, 43, new PaperSetting(false, 200, 2200)),
						new MediaCapabilities.PaperSize("letter_cs", 612, 792, 12, 7, 12, 17, new PaperSetting(false, 204, 2133)),
						new MediaCapabilities.PaperSize("legal_cs", 612, 1008, 12, 7, 12, 17, new PaperSetting(false, 204, 2733)),
						new MediaCapabilities.PaperSize("a4_roll", 595, 842, 10, 33, 9, 17, new PaperSetting(false, 200, 2200)),
						new MediaCapabilities.PaperSize("letter_roll", 612, 792, 12, 31, 12, 17, new PaperSetting(false, 204, 2133)),
						new MediaCapabilities.PaperSize("legal_roll", 612, 1008, 12, 31, 12, 17, new PaperSetting(false, 204, 2733)),
						new MediaCapabilities.PaperSize("a4_proll", 595, 842, 10, 31, 9, 48, new PaperSetting(true, 200, 2200)),
						new MediaCapabilities.PaperSize("letter_proll", 612, 792, 12, 31, 12, 48, new PaperSetting(true, 204, 2133)),
						new MediaCapabilities.PaperSize("legal_proll", 612, 1008, 12, 31, 12, 48, new PaperSetting(true, 204, 2733)),
				}));

			sink.add(new ResolutionOption("normal", new ResolutionOption.Resolution[]{
					new ResolutionOption.Resolution("normal", legacyPaperSizes?300:200, legacyPaperSizes?300:200),
			}));
		}
		else if(compressedMode) {
			// compressedMode sizes carry an Integer extra, which is the number of bytes each data
			// line sends; writeDitheredBand splits it into two halves.
			if(wideCarriage)
				sink.add(new MediaCapabilities("", new MediaCapabilities.PaperSize[]{
						new MediaCapabilities.PaperSize("", 298, 420, 11, 11, 11, 11, 144),
				}));
			else
				sink.add(new MediaCapabilities("", new MediaCapabilities.PaperSize[]{
						new MediaCapabilities.PaperSize("", 210, 298, 7, 7, 7, 7, 102),
				}));

			sink.add(new ResolutionOption("normal", new ResolutionOption.Resolution[]{
					new ResolutionOption.Resolution("normal", 300, 300),
			}));
		}
		else if(legacyFlag) {
			// Each legacyFlag size carries a ModeSetting that writePage reads back; all are 288
			// points wide and differ only in length.
			sink.add(new MediaCapabilities("", new MediaCapabilities.PaperSize[]{
					new MediaCapabilities.PaperSize("", 288, 842, 5, 5, 5, 5, new ModeSetting((byte)0x31, 2346)),
					new MediaCapabilities.PaperSize("", 288, 648, 5, 5, 5, 5, new ModeSetting((byte)0xe5, 1799)),
					new MediaCapabilities.PaperSize("", 288, 432, 5, 5, 5, 5, new ModeSetting((byte)0x98, 1123)),
					new MediaCapabilities.PaperSize("", 288, 288, 5, 5, 5, 5, new ModeSetting((byte)0x66, 764)),
					new MediaCapabilities.PaperSize("", 288, 216, 5, 5, 5, 5, new ModeSetting((byte)0x4c, 581)),
					new MediaCapabilities.PaperSize("", 288, 141, 5, 5, 5, 5, new ModeSetting((byte)0x32, 370)),
					new MediaCapabilities.PaperSize("", 288, 72, 5, 5, 5, 5, new ModeSetting((byte)0x1a, 176)),
			}));

			sink.add(new ResolutionOption("normal", new ResolutionOption.Resolution[]{
					new ResolutionOption.Resolution("normal", 203, 203),
			}));
		}
		else {
			// Default sizes carry an Integer extra, which writePage sends as a little-endian pair
			// after the page's height and width in millimetres.
			sink.add(new MediaCapabilities("", new MediaCapabilities.PaperSize[]{
					new MediaCapabilities.PaperSize("", 65, 65, 2, 4, 2, 8, 202),
					new MediaCapabilities.PaperSize("", 82, 255, 2, 4, 2, 3, 991),
					new MediaCapabilities.PaperSize("", 107, 255, 2, 4, 2, 3, 991),
					new MediaCapabilities.PaperSize("", 110, 135, 2, 4, 2, 3, 495),
					new MediaCapabilities.PaperSize("", 147, 82, 2, 4, 2, 4, 271),
					new MediaCapabilities.PaperSize("", 175, 82, 2, 4, 2, 4, 271),
					new MediaCapabilities.PaperSize("", 175, 283, 2, 4, 2, 2, 1109),
					new MediaCapabilities.PaperSize("", 175, 505, 2, 4, 2, 2, 1974),
					new MediaCapabilities.PaperSize("", 175, 575, 2, 4, 2, 2, 2251),
			}));

			sink.add(new ResolutionOption("normal", new ResolutionOption.Resolution[]{
					new ResolutionOption.Resolution("normal", 300, 300),
			}));
		}
	}

	/**
	 * pixels is the job's buffer of pixelsPerLine*129 ints, read here with stride bandWidth; rows
	 * 0 to 127 hold the current block, converted lazily from ARGB to luminance, and row 128 holds
	 * error for the next block. writePage clears that row at pixelsPerLine*128, which matches
	 * bandWidth*MAX_LINES only when bands are pixelsPerLine wide.
	 */
	private void writeDitheredBand(int[] pixels, OutputStream outputStream, MediaCapabilities mediaOption, int bandNumber, Bitmap bandBitmap) {
		/*
		 * Floyd–Steinberg dithering of the band into 1-bit raster lines.
		 * Luminance is scaled by 1000; the row after the last one carries the error into the next block.
		 */
		try {
			final int bandWidth = bandBitmap.getWidth();
			final int bandHeight = bandBitmap.getHeight();
			final int MAX_LINES = 128;

			for(int bandY=0; bandY<bandHeight; bandY+=MAX_LINES) {
				// When fewer than 128 lines remain, the last row's error lands in row rastersCount
				// instead of row 128, so row 128 keeps the error left by the previous full block.
				final int rastersCount = Math.min(MAX_LINES, bandHeight-bandY);
				bandBitmap.getPixels(pixels, 0, bandWidth, 0, bandY, bandWidth, rastersCount);

				if(!rollPaper) {
					// Horizontally mirror all pixels
					for(int rasterY = 0; rasterY<rastersCount; rasterY++) {
						final int rasterXStart = rasterY*bandWidth;
						final int rasterXEnd = (rasterY+1)*bandWidth - 1;
						for(int pixelXS=rasterXStart, pixelXE=rasterXEnd; pixelXS<pixelXE; pixelXS++, pixelXE--) {
							final int tmp = pixels[pixelXS];
							pixels[pixelXS] = pixels[pixelXE];
							pixels[pixelXE] = tmp;
						}
					}
				}

				final byte[] empty = new byte[]{};
				final byte[] skipLine = new byte[]{};
				final byte[] dataLineHeader = new byte[]{};
				// One bit per pixel, most significant bit first, plus a spare byte because each
				// finished byte clears the next one; for bandWidth 10 that is 2+1 = 3 bytes.
				final byte[] dataLine = new byte[(bandWidth+7)/8 + 1];

				// Converts the first pixel to luminance and adds the error carried from the block
				// above; the rest of row 0 is converted as each right neighbour is reached, and
				// later rows as each cell below is first touched.
				final int firstPixel = pixels[0];
				pixels[0] = (299 * ((firstPixel >> 16) & 0xff) + 587 * ((firstPixel >> 8) & 0xff) + 114 * (firstPixel & 0xff) + pixels[bandWidth*MAX_LINES]);

				int skipLineCount = 0;

				for (int rasterY = 0; rasterY < rastersCount; rasterY++) {
					dataLine[0] = 0;
					int dataBytes = 0;
					int dataBytes8 = 0;

					for(int rasterX=0; rasterX<bandWidth; rasterX++) {
						int y = rasterY;
						int x = rasterX;

						int currentPixel = pixels[y*bandWidth+x];
						int err;
						// Luminance runs from 0 to 255000; below the 128000 midpoint the dot is
						// set and the whole value becomes error, otherwise the error is the value
						// minus 255000.
						if(currentPixel < 128000) {
							dataLine[dataBytes8] |= (byte)(1 << (7-rasterX%8));
							err = currentPixel;
						} else {
							err = currentPixel - 255000;
						}

						if (x + 1 < bandWidth) // rechts
						{
							int val = pixels[y*bandWidth+x+1];
							// Only row 0 converts its right neighbour here, adding the carried
							// error; in later rows that cell was already converted as the
							// lower-right neighbour of the row above.
							if(y == 0) {
								val = pixels[bandWidth*MAX_LINES+x+1] + 299 * ((val >> 16) & 0xff) + 587 * ((val >> 8) & 0xff) + 114 * (val & 0xff);
							}
							val += (err * 7) >> 4;
							pixels[y*bandWidth+x+1] = val;
						}
						if (x - 1 >= 0) // links unter
						{
							int val = pixels[(y+1)*bandWidth+x-1];
							val += (err * 3) >> 4;
							pixels[(y+1)*bandWidth+x-1] = val;
						}
						// unter
						{
							int val = pixels[(y+1)*bandWidth+x];
							// Only column 0 converts the cell below, since for other columns it
							// was converted as the lower-right neighbour of x-1; on the block's
							// last row the cell restarts at 0, so the carry row holds only this
							// block's error.
							if(x == 0) {
								if(y+1 < rastersCount) {
									val = (299 * ((val >> 16) & 0xff) + 587 * ((val >> 8) & 0xff) + 114 * (val & 0xff));
								}
								else {
									val = 0;
								}
							}
							val += (err * 5) >> 4;
							pixels[(y+1)*bandWidth+x] = val;
						}
						if (x + 1 < bandWidth) // rechts unten
						{
							int val = pixels[(y+1)*bandWidth+x+1];
							// This is always the first touch of the lower-right cell, so it is
							// converted here, or reset to 0 on the last row.
							if(y+1 < rastersCount) {
								val = (299 * ((val >> 16) & 0xff) + 587 * ((val >> 8) & 0xff) + 114 * (val & 0xff));
							}
							else {
								val = 0;
							}
							val += err >> 4;
							pixels[(y+1)*bandWidth+x+1] = val;
						}

						// A byte is finished after every eighth pixel or at the end of the row;
						// dataBytes becomes one past the last non-zero byte, so trailing white
						// bytes are dropped, e.g. bytes 0x80,0x00,0x00 give dataBytes 1.
						if(((rasterX+1)%8 == 0) || (rasterX == bandWidth-1)) {
							if(dataLine[dataBytes8] != 0) {
								dataBytes = dataBytes8+1;
							}
							dataBytes8++;
							dataLine[dataBytes8] = 0;
						}
					}

					// Pending blank lines are flushed before a printed line, or once the count
					// reaches 255 so it still fits the single count byte; && binds before ||.
					if(dataBytes > 0 && skipLineCount > 0 || skipLineCount == 255) {
						if(rollPaper) {
							skipLine[3] = (byte)skipLineCount;
							outputStream.write(skipLine);
						}
						else {
							for(int wb=0; wb<skipLineCount; wb++)
								outputStream.write(0x5a);
						}

						skipLineCount = 0;
					}

					if(dataBytes > 0) {
						// rollPaper sends the trimmed length as a little-endian 16-bit value, then
						// the data, then a skip of one line.
						if(rollPaper) {
							outputStream.write(empty);
							dataLineHeader[3] = (byte)(dataBytes & 0xff);
							dataLineHeader[4] = (byte)((dataBytes >> 8) & 0xff);
							outputStream.write(dataLineHeader);
							outputStream.write(dataLine, 0, dataBytes);
							skipLine[3] = 1;
							outputStream.write(skipLine);
						}
						else if(compressedMode) {
							// compressedMode ignores dataBytes and always sends the size's byte
							// count in two halves, each preceded by its length minus one; for 102
							// that is a length field of 104 (0x68, 0x00), then 51 and 51 bytes.
							// dataLine must hold at least that many bytes.
							final int pixelLenRaw = (Integer)((MediaCapabilities.PaperSize)mediaOption.selected).extra;
							final int pixelLen1 = pixelLenRaw/2, pixelLen2 = pixelLenRaw - pixelLen1;
							outputStream.write(0x47);
							outputStream.write((pixelLenRaw+2) & 0xff);
							outputStream.write((pixelLenRaw+2) >> 8);
							outputStream.write(pixelLen1-1);
							outputStream.write(dataLine, 0, pixelLen1);
							outputStream.write(pixelLen2-1);
							outputStream.write(dataLine, pixelLen1, pixelLen2);
						}
						else if(legacyFlag) {
							outputStream.write(0x67);
							outputStream.write(0x00);
							outputStream.write(0x68);
							outputStream.write(0x00);
							outputStream.write(0x00);
							outputStream.write(0x00);
							// Data is clipped to 98 bytes and zero-padded, so the payload after
							// the six-byte prefix is always 101 bytes, e.g. 10 data bytes plus 91
							// zeros.
							if(dataBytes > 98)
								dataBytes = 98;
							outputStream.write(dataLine, 0, dataBytes);
							for(dataBytes += 3; dataBytes < 104; dataBytes++)
								outputStream.write(0x00);
						}
						else {
							outputStream.write(0x67);
							outputStream.write(0x00);
							// Default lines are fixed at 90 bytes, the value 0x5a just written,
							// and the data is clipped or zero-padded to that length.
							outputStream.write(0x5a);
							if(dataBytes > 90)
								dataBytes = 90;
							outputStream.write(dataLine, 0, dataBytes);
							for(; dataBytes<90; dataBytes++)
								outputStream.write(0x00);
						}
					}
					else {
						// Blank lines only raise the count; they are sent later as one rollPaper
						// skip command, or as one 0x5a byte each in the other families.
						skipLineCount++;
					}
				}

				// Blank lines left at the end of a block are flushed here, so no count carries
				// over into the next block.
				if(skipLineCount > 0) {
					if(rollPaper) {
						skipLine[3] = (byte)skipLineCount;
						outputStream.write(skipLine);
					}
					else {
						for(int wb=0; wb<skipLineCount; wb++)
							outputStream.write(0x5a);
					}
				}
			}
		}
		catch(Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private void writePage(MediaCapabilities mediaOption, OutputStream outputStream, int[] pixels, int pixelsPerLine, int pageNumber, boolean isLastPage, PrinterDriver.BitmapSource bitmapSource) {
		try {
			// Page header for the selected printer family
			if(rollPaper) {
				final PaperSetting paperSetting = (PaperSetting)((MediaCapabilities.PaperSize)mediaOption.selected).extra;
				byte rollFeed = (byte)(paperSetting.rollFeed ? 2 : 1);
				byte bandBytesLow = (byte)(paperSetting.bandBytes % 256);
				byte bandBytesHigh = (byte)(paperSetting.bandBytes / 256);
				byte pageLengthLow = (byte)(paperSetting.pageLength % 256);
				byte pageLengthHigh = (byte)(paperSetting.pageLength / 256);
				outputStream.write(new byte[]{
						0x1b, 0x69, 0x61, 0x00,
						0x1b, 0x40,
						0x1b, 0x7e, 0x70, 0x00, 0x00,
						0x1b, 0x7e, 0x64, (byte)0x80, 0x00,
						0x1b, 0x7e, 0x66, rollFeed, // 0x01 - cut paper, 0x02 - roll
						0x1b, 0x7e, 0x77, bandBytesLow, bandBytesHigh,
						0x1b, 0x7e, 0x68, pageLengthLow, pageLengthHigh,
						0x1b, 0x7e, 0x65, 0x44, 0x00
				});
			}
			else if(compressedMode) {
				outputStream.write(new byte[]{
				});
			}
			else if(legacyFlag) {
				final ModeSetting modeSetting = (ModeSetting)((MediaCapabilities.PaperSize)mediaOption.selected).extra;
				byte modeCode = modeSetting.modeCode;
				byte modePxLow = (byte)(modeSetting.pixelSize % 256);
				byte modePxHigh = (byte)(modeSetting.pixelSize / 256);
				// The byte after the two zeros is 1 for every page after the first, here and in
				// the default header.
				outputStream.write(new byte[]{
						0x1b, 0x40,
						0x1b, 0x69, 0x61, 0x01,
						0x1b, 0x69, 0x7a, (byte)0x8e, 0x0b,
						0x66, modeCode, modePxLow, modePxHigh, 0x00, 0x00, (byte)(pageNumber > 0 ? 1 : 0), 0x00,
						0x1b, 0x69, 0x64, 0x00, 0x00,
						0x4d, 0x00
				});
			}
			else {
				final MediaCapabilities.PaperSize paper = (MediaCapabilities.PaperSize)mediaOption.selected;
				// Height and width are sent in whole millimetres as points*254/72/10, truncated:
				// 255 points gives 64770/72 = 899, then 89.
				outputStream.write(new byte[]{
						0x1b, 0x40,
						0x1b, 0x69, 0x61, 0x01,
						0x1b, 0x69, 0x7a, (byte)0x80, 0x0b,
						(byte)(paper.height*254/72/10), (byte)(paper.width*254/72/10), (byte)((Integer)paper.extra % 256), (byte)((Integer)paper.extra / 256), 0x00, 0x00, (byte)(pageNumber > 0 ? 1 : 0), 0x00,
						0x1b, 0x69, 0x4d, 0x40,
						0x1b, 0x69, 0x41, 0x01,
						0x1b, 0x69, 0x4b, 0x08,
						0x1b, 0x69, 0x64, 0x00, 0x00,
						0x4d, 0x00
				});
			}

			bitmapSource.provide((pageNumberBand, bandBitmap) -> writeDitheredBand(pixels, outputStream, mediaOption, pageNumberBand, bandBitmap));

			// Clears the carry row after the last band, so the next page starts without this
			// page's error.
			for(int i=0; i<pixelsPerLine; i++)
				pixels[pixelsPerLine*128+i] = 0;

			if(rollPaper)
				outputStream.write(new byte[]{
				});
			else
				outputStream.write(0x1a); // End page
			outputStream.flush();
		}
		catch(Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private void writeJob(MediaCapabilities mediaOption, ResolutionOption resolution, InputStream inputStream, OutputStream outputStream, PrinterDriver.PageRunner pageRunner) {
		try {
			// Line length in pixels is the page height less the bottom margin, converted at the
			// vertical dpi, minus the top margin converted the same way; it sizes the buffer and
			// its carry row.
			final int pixelsPerLine = UnitConverter.pointsToPixels(((MediaCapabilities.PaperSize)mediaOption.selected).height - ((MediaCapabilities.PaperSize)mediaOption.selected).marginBottom, ((ResolutionOption.Resolution)resolution.selected).verticalDpi)
					- UnitConverter.pointsToPixels(((MediaCapabilities.PaperSize)mediaOption.selected).marginTop, ((ResolutionOption.Resolution)resolution.selected).verticalDpi);
			// 128 block lines plus the carry row; a new int array is all zero, so the first page
			// starts with no carried error.
			final int[] pixels = new int[pixelsPerLine*129];

			if(rollPaper) {
				// Sends a run of zero bytes before the first page: 700, 350 or 200, depending on
				// the family.
				outputStream.write(new byte[700]);
			}
			else if(compressedMode || legacyFlag) {
				outputStream.write(new byte[350]);
			}
			else {
				outputStream.write(new byte[200]);
			}
			outputStream.flush();

			// Every page runs writePage on the same pixels buffer and the same output stream.
			pageRunner.run((pageNum, isLastPage, bitmapSource) -> writePage(mediaOption, outputStream, pixels, pixelsPerLine, pageNum, isLastPage, bitmapSource));
		}
		catch(Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	protected void buildJob(Context context, ErrorCallback errorCallback, PrinterDriver.PrintRequest printRequest, PrinterDriver.JobSink jobSink) {
		// Settings are read once here; the lambda captures them and runs the job later with the
		// streams from jobSink, and null is passed where JpegHandshakeDriver passes a UuidHolder.
		final MediaCapabilities mediaOption = printRequest.settings.get(MediaCapabilities.class);
		final ResolutionOption resolutionOption = printRequest.settings.get(ResolutionOption.class);
		jobSink.accept(null, (inputStream, outputStream, pageRunner) -> writeJob(mediaOption, resolutionOption, inputStream, outputStream, pageRunner));
	}

	// Rethrows checked exceptions from callbacks that cannot declare them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

/*
 * Declares the label printer's options and turns each rendered page into a command stream for a
 * label printer. fillOptions builds media sizes, resolutions with direct and transfer modes, and
 * speeds from substrings of the model name, and buildJob reads the chosen values back from the
 * request settings. For each page the stream writer sends a label-size command, then converts each
 * supplied bitmap, in blocks of up to 128 rows, to 1-bit data by error diffusion. It ends the page
 * with a print command carrying the speed and resolution mode codes. One pixel buffer, allocated
 * per write call, is reused for all blocks and bitmaps.
 */
package printer.raster2;

import options.CapabilitiesSink;
import options.MediaCapabilities;
import options.ResolutionOption;
import options.SpeedCapabilities;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;
import app.printing.UnitConverter;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

//
// Задание для этикеточного принтера:
//	1. Команда {Dxxxx,yyyy,zzzz|} с размерами этикетки, затем {C|}
//	2. Изображение передается блоками до 128 строк:
//		- {SG;0000,YYYY,WWWW,HHHH,1, - YYYY смещение блока, WWWW ширина в точках, HHHH высота блока
//		- далее данные растра, по биту на точку
//		- |}␊ - конец блока
//	3. Команда {XS;I,0001,0000C...10|} со скоростью и режимом печати

public class LabelPrinterDriver extends PrinterDriver
{
	/**
	 * Pads to at least four digits and writes larger values in full, so 392 gives "0392" and 12345
	 * gives "12345"; it is used for every numeric field of the D and SG commands.
	 */
	private static final DecimalFormat zeroPadFormat = new DecimalFormat("0000");

	public LabelPrinterDriver( DriverHost host, String deviceId, String modelName )
	{
		super( host, deviceId, modelName, true, true );
	}

	@Override protected void fillOptions( Context ctx, CapabilitiesSink sink )
	{
		// The size checks are independent, so a name containing several of "2inch", "3inch" and
		// "4inch" adds one MediaCapabilities per match. Sizes are in points (72 per inch), and the
		// roll entry has height -1. The last argument (0x33 = 51, 0x45 = 69, 0x65 = 101) is the
		// byte count per raster row that buildJob reads back through extra.
		if( modelName.contains( "2inch" ) )
			sink.add( new MediaCapabilities( "2x3in", new MediaCapabilities.PaperSize[]{
				new MediaCapabilities.PaperSize( "2x2in", 2 * 72, 2 * 72, 5, 9, 5, 9, 0x33 ),
				new MediaCapabilities.PaperSize( "2x3in", 2 * 72, 3 * 72, 5, 9, 5, 9, 0x33 ),
				new MediaCapabilities.PaperSize( "2x4in", 2 * 72, 4 * 72, 5, 9, 5, 9, 0x33 ),
				new MediaCapabilities.PaperSize( "2x5in", 2 * 72, 5 * 72, 5, 9, 5, 9, 0x33 ),
				new MediaCapabilities.PaperSize( "2x7in", 2 * 72, 7 * 72, 5, 9, 5, 9, 0x33 ),
				new MediaCapabilities.PaperSize( "2x9in", 2 * 72, 9 * 72, 5, 9, 5, 9, 0x33 ),
				new MediaCapabilities.PaperSize( "2x11in", 2 * 72, 11 * 72, 5, 9, 5, 9, 0x33 ),
				new MediaCapabilities.PaperSize( "2x22in", 2 * 72, 22 * 72, 5, 9, 5, 9, 0x33 ),
				new MediaCapabilities.PaperSize( "custom_roll_2in", 2 * 72, -1, 5, 9, 5, 9, 0x33 ),
			} ) );

		if( modelName.contains( "3inch" ) )
			sink.add( new MediaCapabilities( "3x3in", new MediaCapabilities.PaperSize[]{
				new MediaCapabilities.PaperSize( "3x3in", 3 * 72, 3 * 72, 5, 9, 5, 9, 0x45 ),
				new MediaCapabilities.PaperSize( "3x5in", 3 * 72, 5 * 72, 5, 9, 5, 9, 0x45 ),
				new MediaCapabilities.PaperSize( "3x7in", 3 * 72, 7 * 72, 5, 9, 5, 9, 0x45 ),
				new MediaCapabilities.PaperSize( "3x9in", 3 * 72, 9 * 72, 5, 9, 5, 9, 0x45 ),
				new MediaCapabilities.PaperSize( "3x11in", 3 * 72, 11 * 72, 5, 9, 5, 9, 0x45 ),
				new MediaCapabilities.PaperSize( "custom_roll_3in", 3 * 72, -1, 5, 9, 5, 9, 0x45 ),
			} ) );

		if( modelName.contains( "4inch" ) )
			sink.add( new MediaCapabilities( "4x6in", new MediaCapabilities.PaperSize[]{
				new MediaCapabilities.PaperSize( "4x6in", 4 * 72, 6 * 72, 5, 9, 5, 9, 0x65 ),
				new MediaCapabilities.PaperSize( "4x9in", 4 * 72, 9 * 72, 5, 9, 5, 9, 0x65 ),
				new MediaCapabilities.PaperSize( "4x12in", 4 * 72, 12 * 72, 5, 9, 5, 9, 0x65 ),
				new MediaCapabilities.PaperSize( "custom_roll_4in", 4 * 72, -1, 5, 9, 5, 9, 0x65 ),
			} ) );

		boolean only203 = modelName.contains( "only203" );
		boolean only305 = modelName.contains( "only305" );
		boolean only600 = modelName.contains( "only600" );
		boolean transfer = modelName.contains( "transfer" );

		ArrayList<ResolutionOption.Resolution> res = new ArrayList<>();

		// A resolution group is listed when its own only flag is set or when neither of the other
		// two is. With no only flag, all three groups appear; with only203 and only305 both set,
		// the 600 group is dropped. Direct entries carry extra "0" and transfer entries carry "2",
		// and buildJob appends that value to the XS command.
		if( only203 || !only305 && !only600 )
		{
			res.add( new ResolutionOption.Resolution( "printout_direct_203", "Direct Thermal (203 DPI)", 203, 203, "0" ) );
			if( transfer )
				res.add( new ResolutionOption.Resolution( "printout_transfer_203", "Thermal Transfer (203 DPI)", 203, 203, "2" ) );
		}

		if( only305 || !only203 && !only600 )
		{
			res.add( new ResolutionOption.Resolution( "printout_direct_305", "Direct Thermal (305 DPI)", 305, 305, "0" ) );
			if( transfer )
				res.add( new ResolutionOption.Resolution( "printout_transfer_305", "Thermal Transfer (305 DPI)", 305, 305, "2" ) );
		}

		if( only600 || !only203 && !only305 )
		{
			res.add( new ResolutionOption.Resolution( "printout_direct_600", "Direct Thermal (600 DPI)", 600, 600, "0" ) );
			if( transfer )
				res.add( new ResolutionOption.Resolution( "printout_transfer_600", "Thermal Transfer (600 DPI)", 600, 600, "2" ) );
		}

		// The transfer variant becomes the default only when the name has both "transfer" and
		// "default". only600 wins over only305, and otherwise 203 DPI is used; in each branch the
		// chosen entry is one that the code above listed.
		String defRes;
		if( transfer && modelName.contains( "default" ) )
		{
			if( only600 )
				defRes = "printout_transfer_600";
			else if( only305 )
				defRes = "printout_transfer_305";
			else
				defRes = "printout_transfer_203";
		}
		else
		{
			if( only600 )
				defRes = "printout_direct_600";
			else if( only305 )
				defRes = "printout_direct_305";
			else
				defRes = "printout_direct_203";
		}

		sink.add( new ResolutionOption( defRes, res.toArray( new ResolutionOption.Resolution[0] ) ) );

		List<SpeedCapabilities.SpeedOption> opts = new ArrayList<>();
		String dflt = "2 in/sec";
		opts.add( new SpeedCapabilities.SpeedOption( "2 in/sec", "2" ) );
		opts.add( new SpeedCapabilities.SpeedOption( "4 in/sec", "4" ) );
		opts.add( new SpeedCapabilities.SpeedOption( "6 in/sec", "6" ) );

		// This matches any name containing "hs". The extra speeds use the single-character codes
		// A, C and E, which are written into the XS command.
		if( modelName.contains( "hs" ) )
		{
			opts.add( new SpeedCapabilities.SpeedOption( "10 in/sec", "A" ) );
			opts.add( new SpeedCapabilities.SpeedOption( "12 in/sec", "C" ) );
			opts.add( new SpeedCapabilities.SpeedOption( "14 in/sec", "E" ) );
		}

		// sp6 is tested first, so a name containing both sp6 and sp4 defaults to 6 in/sec.
		if( modelName.contains( "sp6" ) )
			dflt = "6 in/sec";
		else if( modelName.contains( "sp4" ) )
			dflt = "4 in/sec";

		sink.add( new SpeedCapabilities( dflt, opts.toArray( new SpeedCapabilities.SpeedOption[0] ) ) );
	}

	@Override protected void buildJob( Context ctx, ErrorCallback errCb, PrintRequest stg, JobSink channelFact )
	{
		final MediaCapabilities mediaCap = (MediaCapabilities)stg.settings.get( MediaCapabilities.class );
		final ResolutionOption resolution = (ResolutionOption)stg.settings.get( ResolutionOption.class );
		final SpeedCapabilities speed = (SpeedCapabilities)stg.settings.get( SpeedCapabilities.class );

		// This is not the media's left margin: it is subtracted from the page height for the first
		// field of the D command.
		final int marginLeft = 40;

		channelFact.accept(
			null,
			new PrinterDriver.StreamWriter()
			{
				@Override public void write( InputStream is, OutputStream os, final PageRunner runner )
				{
					MediaCapabilities.PaperSize mediaSize = (MediaCapabilities.PaperSize)mediaCap.selected;
					// startY comes from the media width and startX from the page height, each
					// reduced by the margins in points; they fill the second and third fields of
					// the D command.
					final int startY = mediaSize.width - mediaSize.marginLeft - mediaSize.marginRight;

					final int startX = stg.pageHeight - mediaSize.marginTop - mediaSize.marginBottom;

					// len is the printable width in pixels, found as the difference of two pixel
					// conversions at the horizontal DPI, and it sizes each row of the shared
					// buffer.
					int len = UnitConverter.pointsToPixels( mediaSize.width - mediaSize.marginRight, ((ResolutionOption.Resolution)resolution.selected).horizontalDpi ) -
						UnitConverter.pointsToPixels( ((MediaCapabilities.PaperSize)mediaCap.selected).marginLeft,
							((ResolutionOption.Resolution)resolution.selected).horizontalDpi );

					// Число байтов в строке растра для выбранного размера этикетки.
					int bytesPerRow = (Integer)((MediaCapabilities.PaperSize)mediaCap.selected).extra;

					// Порог для дизеринга Флойда-Стейнберга (яркость умножена на 1000).
					final int THRESHOLD = 128000;
					// Число строк в одном блоке изображения.
					final int width2 = 128;

					// Строки блока и следом строка накопленной ошибки дизеринга.
					final int[] buffer = new int[len * 129];

					runner.run(
						new PageSource()
						{
							@Override public void emit( int unit, boolean needFactoryDefault, BitmapSource pool ) throws Exception
							{
								// Sent once per page before any raster. For example, a pageHeight
								// of 432 gives "0392" (432 − 40) in the first field; the flush
								// pushes the header and {C|} out before the image blocks.
								os.write( ("{D" + zeroPadFormat.format( stg.pageHeight - marginLeft ) +
										   "," + zeroPadFormat.format( startY ) +
										   "," + zeroPadFormat.format( startX ) +
										   "|}\n").getBytes() );
								os.write( "{C|}\n".getBytes() );
								os.flush();

								// provide calls onBitmap once for each bitmap of the page; offsetY
								// is added to the row within the bitmap to place each block on the
								// label.
								pool.provide(
									new BitmapCallback()
									{
										@Override public void onBitmap( int offsetY, Bitmap img ) throws Exception
										{
											int width = img.getWidth();
											int height = img.getHeight();

											int y = 0;
											do
											{
												// Full blocks have 128 rows and the last takes the
												// remainder: height 300 gives blocks of 128, 128 and
												// 44 rows at y 0, 128 and 256. Because of the
												// do-while, a zero-height bitmap still sends one
												// block with a row count of 0000.
												int nbRows = ((y + width2) > height) ? (height - y) : width2;
												img.getPixels( buffer, 0, width, 0, y, width, nbRows );
												// The error row starts right after 128 block rows,
												// in the same place for every block, and it is never
												// cleared, so error carries from the last row of one
												// block into the next block and across bitmaps.
												int bufferOffset = width * width2;

												// Converts the image to a 1-bit image using Floyd-Steinberg-like error diffusion
												int rowOffset = 0;
												// A fresh array per block starts with every bit at 0
												// (no dot), so only dark pixels need to set bits.
												final byte[] outTmp = new byte[bytesPerRow*nbRows];

												for( int i = 0; i < nbRows; i++ )
												{
													// offsets inside the error row of the buffer
													int offset = bufferOffset;
													// left and right follow offset one column to each
													// side within the error row.
													int left = offset - 1;
													int right = offset + 1;
													int oldpixelL = 0;
													int oldpixel;
													int newpixelL;
													int newgray;

													// The loop stops at the bitmap width or at
													// bytesPerRow * 8 dots, whichever comes first. Wider
													// bitmaps are clipped to the label row, and narrower
													// ones leave the rest of the row's bytes zero.
													for( int k = 0; k < width && k < bytesPerRow * 8; k++ )
													{
														final int src = buffer[rowOffset + k];
														// Convert to gray scale
														newgray = (src & 0xFF) * 114;
														// Gray is scaled by 1000, giving a range of 0 to
														// 255000: the low byte is weighted 114, the next 587
														// and the third 299.
														newgray += ((src >> 8) & 0xFF) * 587;
														newgray += ((src >> 16) & 0xFF) * 299;

														// Before it is overwritten, buffer[offset] holds the
														// error of the row above at column k and
														// buffer[right] the row above at k+1. buffer[left]
														// already holds this row's error at k−1, and
														// oldpixelL holds the row above at k−1. These are
														// weighted 5, 3, 7 and 1 over 16, and missing
														// neighbours at the edges count as 0.
														oldpixel = buffer[offset];
														// Dithered pixel
														newpixelL = oldpixelL + oldpixel * 5 + ((k + 1) < width ? (buffer[right] * 3) : 0);
														newpixelL += ((k - 1) >= 0 ? (buffer[left] * 7) : 0);
														newpixelL /= 16;
														newpixelL += newgray;

														// Threshold the result to 1 bit
														if( newpixelL < THRESHOLD )
														{
															// A value below the threshold sets a dot, most
															// significant bit first: k = 10 sets 0x20 in byte 1
															// of the row. A dot stores its value as the error
															// (gray 100 with no carried error stores 100000).
															// Otherwise 255000 is subtracted, so gray 128 stores
															// -127000 and the next pixel receives 7/16 of it,
															// -55562.
															outTmp[bytesPerRow*i + (k / 8)] |= (0x80 >> (k % 8));
															buffer[offset] = newpixelL;
														}
														else
															buffer[offset] = newpixelL - 255000;

														offset++;
														right++;
														left++;
														// Keeps this column's error from before the update
														// as the up-left term for the next column.
														oldpixelL = oldpixel;
													}
													// Rows sit in the buffer at a stride of width, as
													// getPixels wrote them.
													rowOffset += width;
												}

												// The block Y offset is scaled by 254/DPI, so at 203 DPI
												// offsetY + y = 203 gives "0254". The width field is
												// always bytesPerRow * 8 dots, so a code of 0x33 (51
												// bytes) gives "0408", however wide the bitmap is.
												os.write( ("{SG;0000," + zeroPadFormat.format( (offsetY + y) * 254L / ((ResolutionOption.Resolution)resolution.selected).horizontalDpi ) + "," +
														   zeroPadFormat.format( bytesPerRow * 8L ) + "," + zeroPadFormat.format( nbRows ) + ",1,").getBytes() );
												os.write( outTmp );
												os.write( "|}\n".getBytes() );
												os.flush();

												// y advances by 128 even after the short last block,
												// which ends the loop.
												y += width2;
											}
											while( y < height );
										}
									} );

								// Sent after all bitmaps of the page, with the speed code followed
								// by the resolution extra: 4 in/sec thermal transfer gives
								// {XS;I,0001,0000C4210|}. Unlike the other commands, it has no
								// trailing newline.
								os.write( ("{XS;I,0001,0000C" + ((SpeedCapabilities.SpeedOption)speed.selected).value +
										   ((ResolutionOption.Resolution)resolution.selected).extra + "10|}").getBytes() );
								os.flush();
							}
						} );
				}
			} );
	}
}

/*
 * Prints pages as 24-dot bit-image bands using ESC command bytes, dithering each tile to black and
 * white with error diffusion. fillOptions offers paper entries that share one width, plus a single
 * 203 dpi resolution. For each page, the job sends reset and print-mode bytes, dithers the tiles
 * in chunks of up to 120 rows inside one shared int buffer, emits a band every 24 rows, and ends
 * with a paper feed. The buffer is created once per job and reused across pages.
 */
package printer.raster2;

import options.CapabilitiesSink;
import options.ResolutionOption;

import android.content.Context;

import java.util.Arrays;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;
import app.printing.UnitConverter;
import options.MediaCapabilities;
import options.MediaCapabilities.PaperSize;

public class PlainRasterPrinter extends PrinterDriver
{
	public PlainRasterPrinter(DriverHost dh, String name, String model)
	{
		super(dh, name, model, true, true);
	}
	
	@Override
	protected void fillOptions(Context context, CapabilitiesSink outcaps)
	{
		PaperSize[] papers =
		{
				new PaperSize("", 164, 230, 14, 14, 14, 14),
				new PaperSize("", 164, 369, 14, 14, 14, 14),
				new PaperSize("", 164, 504, 14, 14, 14, 14),
				new PaperSize("", 164, 648, 14, 14, 14, 14),
				new PaperSize("", 164, 792, 14, 14, 14, 14),
				new PaperSize("", 164, 1584, 14, 14, 14, 14),
				new PaperSize("", 164, -1, 14, 14, 14, 14),
		};
		
		var sizes = new MediaCapabilities("", papers);
		outcaps.add(sizes);
		
		var resolutions = new ResolutionOption.Resolution[] {
			new ResolutionOption.Resolution("", 203, 203)
			
		};
		outcaps.add(new ResolutionOption("", resolutions));
	}
	
	@Override
	protected void buildJob(Context cm, ErrorCallback errcb, PrintRequest printerSettings, JobSink job)
	{
		var paperSize = (MediaCapabilities)printerSettings.settings.get(MediaCapabilities.class);
		var resolution = (ResolutionOption)printerSettings.settings.get(ResolutionOption.class);
		
		
		job.accept(null, (session, writer, source) -> {

			// h is the printable width in pixels: the paper width less both margins. The buffer is
			// sized as 129 rows of h, while its rows are addressed with the tile width as stride.
			int h = UnitConverter.pointsToPixels(paperSize.selected.width - paperSize.selected.marginRight, resolution.selected.horizontalDpi) - 
					UnitConverter.pointsToPixels(paperSize.selected.marginLeft, resolution.selected.horizontalDpi);
			
			// row 128 of the buffer carries the diffused error between tiles
			int colorbuf[] = new int[h * 129];
			
			source.run((pageindex, landscape, tiles) -> {
				
				try
				{
					writer.write("".getBytes());
					
					// ESC @ initialize, ESC ! print mode
					writer.write(0x1B);
					writer.write('@');
					
					writer.write(0x1B);
					writer.write('!');
					writer.write(3);
					
					// Floyd-Steinberg error diffusion to 1 bit, sent as 24-dot bands
					tiles.provide((y, tb) -> {
						
						try
						{
							int w = tb.getWidth();
							int hth = tb.getHeight();
							
							for (int tiley=0; tiley<hth;)
							{
								// 120 rows make five whole 24-dot bands. A 300-row tile is taken
								// as 120, 120 and 60, and the last chunk ends in a 12-row partial
								// band.
								int lines = 120;
								if (tiley + lines > hth)
									lines = hth - tiley;
								
								tb.getPixels(colorbuf, 0, w, 0, tiley, w, lines);
								// A band is 384 columns of 3 bytes each, top 8 dots first, which
								// makes 1152 bytes.
								byte[] bits1 = new byte[1152];
								
								// Pixels become luminance (scaled by 1000, 0 to 255000) only when
								// first reached, so the buffer holds a mix of raw colours and
								// converted values. The first pixel is converted here and gets the
								// value from row 128 added.
								int prevX = colorbuf[0];
								int errX = colorbuf[w*128];
								prevX = ((prevX >> 0) & 0xFF) * 114 + ((prevX >> 8) & 0xFF) * 587 + ((prevX >> 16) & 0xFF) * 299 + errX;
								colorbuf[0] = prevX;
								
								for (int ly=0; ly < lines; ly++)
								{
									for (int lx=0; lx < w;)
									{
										int i = (ly*w)+lx;
										int v = colorbuf[i];
										int xx = v;
										
										if (xx < 128000)
										{
											// ly%24 picks the byte within the column's three and
											// the bit, most significant first; row 10 sets 0x20 in
											// byte 1.
											int index2 = (ly % 24) / 8;
											int bit = (ly % 24) % 8;
											
											int x2 = lx * 3;
											int index3 = x2 + index2;
											int oldv2 = bits1[index3];
											bits1[index3] = (byte)(oldv2 | (1 << (7-bit)));
										} else {
											// A white pixel passes on its value minus 255000, so
											// 200000 becomes -55000. A printed pixel passes on its
											// full value.
											xx -= 255000;
										}

										// The error is spread 7/16 right, 3/16 below-left, 5/16
										// below and 1/16 below-right by arithmetic shifts, which
										// round down: -55000 gives -24063 to the right. On the
										// first row, the right neighbour is converted and takes
										// its value from row 128 first.
										int x = lx+1;
										if (x < w)
										{
											int prevV = colorbuf[i+1];
											if (ly == 0)
											{
												errX = colorbuf[w*128 + x];
												prevV = ((prevV >> 0) & 0xFF) * 114 + ((prevV >> 8) & 0xFF) * 587 + ((prevV >> 16) & 0xFF) * 299 + errX;
											}
											colorbuf[i+1] = prevV + ((xx*7)>>4);
										}
										
										int iNextLine = i + w;
										if (lx-1 >= 0)
											colorbuf[iNextLine-1] += ((xx*3)>>4);
								
										int prevV = colorbuf[iNextLine];
										// The pixel below is converted when column 0 reaches it;
										// on the chunk's last line it starts from 0 instead.
										if (lx == 0)
											prevV = ly + 1 < lines ? prevV = ((prevV >> 0) & 0xFF) * 114 + ((prevV >> 8) & 0xFF) * 587 + ((prevV >> 16) & 0xFF) * 299 : 0;
										colorbuf[iNextLine] = prevV + ((xx*5)>>4);
										
										if (x < w)
										{
											prevV = colorbuf[iNextLine+1];
											if (ly + 1 >= lines) //now next line does not exist as part of processed area, so we don't replace data
												prevV = 0;
											else
												prevV = ((prevV >> 0) & 0xFF) * 114 + ((prevV >> 8) & 0xFF) * 587 + ((prevV >> 16) & 0xFF) * 299;
											colorbuf[iNextLine+1] = prevV + (xx>>4);
										}
										
										lx++;
									}
									
									// A band goes out after every 24th row and after the chunk's
									// last row. Clearing bits1 afterwards keeps dots from one band
									// out of the next.
									if (ly % 24 == 23 || ly == lines - 1)
									{
										// ESC * 24-dot band, 384 columns; the last rows of a chunk go as a partial band
										writer.write(0x1B);
										writer.write('*');
										writer.write(32);
										writer.write(128);
										writer.write(1);
										writer.write(bits1);
										
										Arrays.fill(bits1, (byte)0);
									}
								}
								
								tiley += lines;
							}
						} catch (Throwable t)
						{
							throw sneakyThrow(t);
						}
					});
					
					// Using h as the stride, zeroes the h entries of row 128 once all of the
					// page's tiles are done, before the next page reuses the buffer.
					for (int x = 0; x < h; x++)
						colorbuf[h*128 + x] = 0;
					
					// ESC J feed paper
					writer.write(0x1B);
					writer.write('J');
					writer.write(112);
					
					writer.flush();
				} catch (Throwable t)
				{
					throw sneakyThrow(t);
				}
			});
		});
	}

	/**
	 * Lets checked exceptions leave lambdas whose interfaces declare none. The cast to T is
	 * unchecked, so the throwable is rethrown without wrapping.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}

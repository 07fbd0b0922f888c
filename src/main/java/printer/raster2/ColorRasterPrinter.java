/*
 * Turns each rendered page into 1-bit raster lines and streams them to the printer, followed by
 * the cut bytes of the chosen option. fillOptions publishes the paper sizes, a single 203 dpi
 * resolution and the cut choices. buildJob reads the chosen paper and resolution and registers a
 * job whose callback dithers every tile. Each tile is read in chunks of up to 128 rows into one
 * shared int buffer, and each raster line is written as soon as it is done.
 */
package printer.raster2;

import options.CapabilitiesSink;
import options.CutPaperList;
import options.CutPaperList.CutPaperOption;
import options.ResolutionOption;

import android.content.Context;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;
import app.printing.UnitConverter;
import options.MediaCapabilities;
import options.MediaCapabilities.PaperSize;

public class ColorRasterPrinter extends PrinterDriver
{
	public ColorRasterPrinter(DriverHost dh, String name, String model)
	{
		super(dh, name, model, true, true);
	}
	
	@Override
	protected void fillOptions(Context context, CapabilitiesSink outcaps)
	{
		PaperSize[] papers =
		{
				new PaperSize("", 227, 283, 11, 0, 11, 0, 72),
				new PaperSize("", 227, 354, 11, 0, 11, 0, 72),
				new PaperSize("", 227, 425, 11, 0, 11, 0, 72),
				new PaperSize("", 227, 510, 11, 0, 11, 0, 72),
				new PaperSize("custom_roll_3in", 227, -1, 11, 0, 11, 0, 72),
				
				new PaperSize("", 175, 167, 11, 0, 11, 0, 72),
				
				new PaperSize("custom_roll_2in", 175, -1, 11, 0, 11, 0, 72),
		};
		
		var sizes = new MediaCapabilities("", papers);
		outcaps.add(sizes);
		
		var resolutions = new ResolutionOption.Resolution[] {
			new ResolutionOption.Resolution("normal", 203, 203)
			
		};
		outcaps.add(new ResolutionOption("normal", resolutions));
		
		// A null byte array marks the option that sends nothing after the page, because buildJob
		// checks for null before it writes any cut bytes.
		var cutSettings = new CutPaperOption[] {
			new CutPaperOption("Disabled", null),
			new CutPaperOption("One point left uncut", new byte[] { 0 }),
			new CutPaperOption("Partial cut", new byte[] { 1 }),
			new CutPaperOption("Feeds to the cutting position and cut to one point left uncut", new byte[] { }),
		};
		
		outcaps.add(new CutPaperList("Disabled", cutSettings));
	}
	
	@Override
	protected void buildJob(Context cm, ErrorCallback errcb, PrintRequest printerSettings, JobSink job)
	{
		var paperSize = (MediaCapabilities)printerSettings.settings.get(MediaCapabilities.class);
		var resolution = (ResolutionOption)printerSettings.settings.get(ResolutionOption.class);
		
		
		job.accept(null, (session, writer, source) -> {

			// h is the printable width in pixels: the paper width less the right margin, minus the
			// left margin, each converted at the horizontal dpi. It sizes the shared buffer below.
			int h = UnitConverter.pointsToPixels(paperSize.selected.width - paperSize.selected.marginRight, resolution.selected.horizontalDpi) - 
					UnitConverter.pointsToPixels(paperSize.selected.marginLeft, resolution.selected.horizontalDpi);
			int hMm = UnitConverter.pointsToPixels(printerSettings.pageHeight - paperSize.selected.marginBottom, resolution.selected.verticalDpi) - 
					UnitConverter.pointsToPixels(paperSize.selected.marginTop, resolution.selected.verticalDpi);
			
			// row 128 of the buffer carries the diffused error of the previous line
			int colorbuf[] = new int[h * 129];
			// Bytes per raster line, unboxed from the selected paper's extra value. Pixels past
			// rowBytes*8 are dropped, and a narrower tile leaves the trailing bytes zero.
			int rowBytes = (Integer)paperSize.selected.extra;
			
			source.run((pageindex, landscape, tiles) -> {
				
				try
				{
					writer.write(new byte[] { });
					writer.write(new byte[] { });
					
					// error diffusion to 1 bit, sent one raster line at a time
					tiles.provide((y, tb) -> {
						
						try
						{
							int w = tb.getWidth();
							int hth = tb.getHeight();
							
							for (int tiley=0; tiley<hth;)
							{
								// The buffer holds 128 rows above the error row, so a tile is read
								// in chunks of at most 128 rows; a 300-row tile goes as 128, 128
								// and 44.
								int lines = 128;
								if (tiley + lines > hth)
									lines = hth - tiley;
								
								tb.getPixels(colorbuf, 0, w, 0, tiley, w, lines);

								// prevX[0] keeps the error that stood above the previous column
								// before it was overwritten, which gives the above-left term. It
								// is zeroed once per chunk, not once per line.
								int[] prevX = new int[3];
								int start = w * 128;
								
								for (int ly=0; ly < lines; ly++)
								{
									// i, iErr and iNextLine walk the error row at offsets -1, 0
									// and +1 from the current column. i already holds this line's
									// new error for the left neighbour, while iErr and iNextLine
									// still hold the previous line's errors above and above-right.
									int i = start - 1;
									int iNextLine = start + 1; 
									int iErr = start;
									
									byte[] rasterline = new byte[rowBytes];
									
									for (int lx=0; lx < w && lx < rowBytes*8;)
									{
										int c = colorbuf[ly*w + lx];
										
										// Luminance scaled by 1000, with blue, green and red in
										// the low, middle and high bytes. The weights add up to
										// 1000, so v runs from 0 to 255000.
										int v = ((c >> 0) & 0xFF) * 114 + ((c >> 8) & 0xFF) * 587 + ((c >> 16) & 0xFF) * 299;
										
										int errAbove = colorbuf[iErr];
										
										// The errors are weighted 1, 5, 3 and 7 (above-left,
										// above, above-right, left), with the left and above-right
										// terms dropped at the edges of the row; the sum is
										// divided by 16.
										int errdif = prevX[0] + (errAbove * 5) + (lx + 1 < w ? 3*colorbuf[iNextLine] : 0) + (lx - 1 >= 0 ? 7*colorbuf[i] : 0);
										
										v += errdif/16;
										
										if (v < 0)
											v = 0;
										if (v > 255000)
											v = 255000;
										
										// Below the midpoint the pixel prints and v is kept as its
										// error. Bits go most significant first, so column 10 sets
										// 0x20 in byte 1. Otherwise 255000 is subtracted, so
										// 200000 leaves an error of -55000.
										if (v < 128000)
										{
											int index2 = lx / 8;
											int bit = lx % 8;
											int oldv2 = rasterline[index2];
											rasterline[index2] = (byte)(oldv2 | (1 << (7-bit)));
											
										} else {
											v -= 255000;
										}
										
										prevX[0] = errAbove;
										// Writing the error row in place makes this value the left
										// neighbour for the next column and the value above for
										// the next line.
										colorbuf[iErr] = v;
										
										i++;
										iErr++;
										iNextLine++;
										
										lx++;
									}
									
									writer.write(rasterline);
								}
								
								tiley += lines;
							}
						} catch (Throwable t)
						{
							throw sneakyThrow(t);
						}
					});
					
					byte[] cutstring = ((CutPaperOption)printerSettings.settings.get(CutPaperList.class).selected).bytes;
					if (cutstring != null)
					{
						writer.write(new byte[] { });
						writer.write(cutstring);
					}
					writer.flush();
				} catch (Throwable t)
				{
					throw sneakyThrow(t);
				}
			});
		});
	}

	/**
	 * Rethrows any Throwable, checked or not, from lambdas whose interfaces declare none. T is
	 * inferred as an unchecked type at each call, and the return type only lets callers write
	 * throw.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}

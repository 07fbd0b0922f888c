/*
 * Converts each page bitmap to 1-bit rows by Floyd–Steinberg error diffusion and writes them in
 * strips of up to 128 rows. buildJob reads the chosen paper and resolution once, then the job
 * walks pages, each page's bitmaps, and each bitmap's strips. A single int buffer serves the whole
 * job.
 */
package printer.raster2;

import app.drivers.DriverHost;
import options.CapabilitiesSink;
import options.MediaCapabilities;
import options.MediaCapabilities.PaperSize;
import options.ResolutionOption;
import options.ResolutionOption.Resolution;
import app.printing.ErrorCallback;
import app.printing.UnitConverter;

import android.content.Context;
import android.util.Pair;

public class FloydSteinbergDriver extends PrinterDriver
{
	public FloydSteinbergDriver(DriverHost owner, String id, String name)
	{
		super(owner, id, name, true, true);
	}

	@Override protected void fillOptions(Context context, CapabilitiesSink sink)
	{
		// Each Pair holds base values that buildJob adds the resolution's extra to; the first
		// becomes the bytes per row.
		sink.add(new MediaCapabilities("",
			new PaperSize("", 144, 230, 17, 34, 14, 34, new Pair<>(44, 184)),
			new PaperSize("", 144, 360, 17, 34, 14, 34, new Pair<>(44, 184)),
			new PaperSize("", 144, 504, 17, 34, 14, 34, new Pair<>(44, 184)),
			new PaperSize("", 144, 648, 17, 34, 14, 34, new Pair<>(44, 184)),
			new PaperSize("", 144, 792, 17, 34, 14, 34, new Pair<>(44, 184)),
			new PaperSize("", 144, 1584, 17, 34, 14, 34, new Pair<>(44, 184)),
			new PaperSize("", 144, -1, 17, 34, 14, 34, new Pair<>(44, 184)),
			new PaperSize("", 216, 216, 17, 34, 14, 34, new Pair<>(64, 24)),
			new PaperSize("", 216, 360, 17, 34, 14, 34, new Pair<>(64, 24)),
			new PaperSize("", 216, 504, 17, 34, 14, 34, new Pair<>(64, 24)),
			new PaperSize("", 216, 648, 17, 34, 14, 34, new Pair<>(64, 24)),
			new PaperSize("", 216, 792, 17, 34, 14, 34, new Pair<>(64, 24)),
			new PaperSize("", 216, -1, 17, 34, 14, 34, new Pair<>(64, 24))));
		boolean bwOnly = modelName.contains("");
		// The third value is that extra: 144-point paper gets 44+8 = 52-byte rows (416 dots) at
		// 203 dpi, or 44 bytes at 180 dpi.
		sink.add(new ResolutionOption("", new Resolution("",
			bwOnly? 180: 203, bwOnly? 180: 203, bwOnly? 0: 8)));
	}

	@Override protected void buildJob(Context context, ErrorCallback errorCallback, PrintRequest request, JobSink sink)
	{
		MediaCapabilities MEDIA_SZS = request.settings.get(MediaCapabilities.class);
		ResolutionOption RESES = request.settings.get(ResolutionOption.class);
		sink.accept(null, (in, out, pages) ->
		{
			int printWidth = UnitConverter.pointsToPixels(MEDIA_SZS.selected.width - MEDIA_SZS.selected.marginRight, RESES.selected.horizontalDpi)
				- UnitConverter.pointsToPixels(MEDIA_SZS.selected.marginLeft, RESES.selected.horizontalDpi);
			int bpr = ((int)((Pair) MEDIA_SZS.selected.extra).first + (int)RESES.selected.extra);
			int printHeight = ((int)((Pair) MEDIA_SZS.selected.extra).second + (int)RESES.selected.extra);
			// 128 pixel rows of a strip plus one row of accumulated error
			int[] sl = new int[printWidth*129];
			out.write(new byte[] {});
			out.flush();
			pages.run((count, last, source) ->
			{
				out.write(new byte[] {});
				out.flush();
				source.provide((pageOffset, bitmap) ->
				{
					int bmpW = bitmap.getWidth();
					int bmpH = bitmap.getHeight();
					int y = 0;
					do
					{
						// A 300-row bitmap yields strips of 128, 128 and 44 rows.
						int h = (y + 128 > bmpH? bmpH - y: 128);
						bitmap.getPixels(sl, 0, bmpW, 0, y, bmpW, h);
						// The error row sits after 128 pixel rows, so bmpW must not exceed
						// printWidth. It is never cleared, so error carries from one strip into
						// the next.
						final int WRAP = bmpW*128;
						int len = bpr*h;
						byte[] bs = new byte[len];
						for (int i = 0, p = 0; i < h; i++, p += bmpW)
						{
							// ix, iy, iz walk the left, current and right cells of the error row
							int ix = WRAP - 1, iy = WRAP, iz = WRAP + 1, prevErr = 0;
							for (int x = 0; x < bmpW && x < bpr*8; x++, ix++, iy++, iz++)
							{
								int px = sl[p + x];
								// Luminance scaled by 1000 with the blue channel in the low byte,
								// ranging 0 to 255000.
								int lum = (px & 0xFF)*114 + ((px >> 8) & 0xFF)*587 + ((px >> 16) & 0xFF)*299;
								int curErr = sl[iy];
								// sl[iy] and sl[iz] still hold the row above, sl[ix] this row's
								// new error and prevErr the row above at x-1: weights 5, 3, 7 and
								// 1 out of 16.
								int err = prevErr + curErr*5;
								if (x + 1 < bmpW) err += sl[iz]*3;
								if (x - 1 >= 0) err += sl[ix]*7;
								int temp = lum + err/16;
								// Darker than half of 255000 prints a dot and keeps the whole
								// value as error; otherwise the error is the shortfall from white.
								if (temp < 128000)
								{
									// Most significant bit first: x = 10 sets 0x20 in byte 1.
									bs[bpr*i + x/8] |= (byte)(128 >> x%8);
									sl[iy] = temp;
								}
								else sl[iy] = temp - 255000;
								prevErr = curErr;
							}
						}
						int blockLen = len + 10;
						int dots = bpr*8;
						out.write(new byte[] {});
						out.write(bs);
						out.write(new byte[] {});
						out.flush();
						y += h;
					}
					while (y < bmpH);
				});
				out.write(new byte[] {});
				out.flush();
			});
			out.write(new byte[] {});
			out.flush();
		});
	}
}

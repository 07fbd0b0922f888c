/*
 * Writes a PJL job that enters GDI and sends each page as 1-bit bands of up to 128 rows. Each band
 * is JbgEncoder output gathered in a 64 KiB FixedBuffer, preceded by a 16-byte header. writeJob
 * builds a clustered threshold matrix once and runs writeRasterStrip for every page with the
 * shared pixel buffer.
 */
package printer.raster2;

import app.drivers.DriverHost;
import options.CapabilitiesSink;
import options.DuplexCapabilities;
import options.DuplexCapabilities.DuplexOption;
import options.MediaCapabilities;
import options.MediaCapabilities.PaperSize;
import options.ResolutionOption;
import options.ResolutionOption.Resolution;
import app.printing.ErrorCallback;
import app.printing.UnitConverter;

import android.content.Context;
import android.util.Pair;

import com.torrofen.printservice.cups.RasterFile;
import com.torrofen.printservice.util.JbgEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PclDriver extends PrinterDriver
{
	public PclDriver(DriverHost owner, String id, String name)
	{
		super(owner, id, name, true, true);
	}

	/**
	 * Writes one page: escape-sequence header, every band of every bitmap, then a closing
	 * sequence.
	 */
	private void writeRasterStrip(OutputStream out, ResolutionOption RESES, MediaCapabilities MEDIA_SZS, int printHeight, int bpr, int[] sl, int[][] tpl, int bs, int pageOffset, boolean last, BitmapSource bitmap)
	throws IOException
	{
		out.write(27);
		out.write("".getBytes());
		out.write(27);
		out.write(("" + RESES.selected.horizontalDpi + "").getBytes());
		out.write(27);
		out.write(("" + RESES.selected.verticalDpi + "").getBytes());
		out.write(27);
		out.write("".getBytes());
		out.write(27);
		out.write(("" + ((Pair<?, ?>) MEDIA_SZS.selected.extra).first + "").getBytes());
		out.write(27);
		out.write("".getBytes());
		out.write(27);
		out.write("".getBytes());
		out.write(27);
		out.write(("" + printHeight + "").getBytes());
		out.write(27);
		out.write(("" + (bpr*8) + "").getBytes());
		out.write(27);
		// The cast applies to the second value: Letter at 600 dpi gives 51*600/2 = 15300.
		out.write(("" + ((int)((Pair<?, ?>) MEDIA_SZS.selected.extra).second*RESES.selected.horizontalDpi/2) + "").getBytes());
		out.write(27);
		out.write(("" + (RESES.selected.horizontalDpi/6) + "").getBytes());
		out.write(27);
		out.write("".getBytes());
		out.flush();
		byte[] lzo = new byte[65536];
		int[] lzoLen = new int[1];
		OutputStream oos = new FixedBuffer(lzoLen, lzo);
		// strips come with their row on the page; the band flags count from the printable area's top
		int top = UnitConverter.pointsToPixels(MEDIA_SZS.selected.marginTop, RESES.selected.verticalDpi);
		bitmap.provide((pageOffset_, bitmap_) ->
		{
			int bmpW = bitmap_.getWidth();
			int bmpH = bitmap_.getHeight();
			int y = 0;
			do
			{
				int h = (y + 128 > bmpH? bmpH - y: 128);
				// Each band gets its own encoder, so the reference row starts as zeros.
				byte[] prevScan = new byte[bpr];
				JbgEncoder rle = new JbgEncoder(8*bpr, h, false, oos);
				bitmap_.getPixels(sl, 0, bmpW, 0, y, bmpW, h);
				for (int i = 0, p = 0; i < h; i++, p += bmpW)
				{
					// The absolute page row picks the threshold row, keeping the pattern aligned
					// across bands.
					final int Y = pageOffset_ + y + i;
					byte[] scanline = new byte[bpr];
					int[] tline = tpl[Y%bs];
					int i_buf = 0, i_scanline = 0, i_bit = 128;
					boolean skipping = false;
					for (int x = 0; x < bmpW && x < bpr*8; x++)
					{
						// Runs of pure white stay zero: the partial byte is stored once, and the
						// scan resumes at byte x/8, reloading what that byte holds.
						if (sl[p + x] == 0xFFFFFFFF)
						{
							if (!skipping)
							{
								scanline[i_scanline++] = (byte)i_buf;
								skipping = true;
							}
							continue;
						}
						else if (skipping)
						{
							i_bit = 128 >> (x%8);
							i_scanline = x/8;
							i_buf = scanline[i_scanline];
							skipping = false;
						}
						// Otherwise a dot prints when 255 minus the luma (weights out of 1024)
						// exceeds the threshold; gray 0x80 gives 127.
						if (sl[p + x] == 0xFF000000) i_buf |= i_bit;
						else if (255 - ( ((sl[p + x] >> 16)& 0xFF)*306 + ((sl[p + x] >> 8)& 0xFF)*601 + ((sl[p + x])& 0xFF)*117 >> 10) > tline[x%bs])
							i_buf |= i_bit;
						i_bit >>= 1;
						if (i_bit == 0)
						{
							scanline[i_scanline++] = (byte)i_buf;
							i_buf = 0;
							i_bit = 128;
						}
					}
					rle.encodeLine(scanline, prevScan);
					prevScan = scanline;
				}
				y += h;
				// Header: little-endian compressed length, last-band flag, first-band-at-top flag,
				// band height.
				out.write(27);
				out.write("".getBytes());
				out.write(new byte[] {
					(byte)(lzoLen[0]& 0xFF), (byte)((lzoLen[0] >> 8)& 0xFF), 0, 0,
					(byte)(pageOffset_ - top + y == printHeight? 1: 0), 0,
					(pageOffset_ == top && y == h? (byte)1: (byte)0), 0, 11, 0,
					(byte)(h& 0xFF), (byte)((h >> 8)& 0xFF), 0, 0, 0, 0
				});
				out.write(lzo, 0, lzoLen[0]);
				out.flush();
				// Lets the next band's encoder write from the start of the shared buffer.
				lzoLen[0] = 0;
			}
			while (y < bmpH);
		});
		out.write(27);
		out.write("".getBytes());
		out.flush();
	}

	private void writeJob(MediaCapabilities MEDIA_SZS, ResolutionOption RESES, PrintRequest request, DuplexCapabilities DUPLEXES, InputStream in, OutputStream out, PageRunner pages)
	throws IOException
	{
		int printWidth = UnitConverter.pointsToPixels(MEDIA_SZS.selected.width - MEDIA_SZS.selected.marginRight, RESES.selected.horizontalDpi)
			- UnitConverter.pointsToPixels(MEDIA_SZS.selected.marginLeft, RESES.selected.horizontalDpi);
		// Uses the request's page height rather than the paper's.
		int printHeight = UnitConverter.pointsToPixels(request.pageHeight - MEDIA_SZS.selected.marginTop, RESES.selected.verticalDpi)
			- UnitConverter.pointsToPixels(MEDIA_SZS.selected.marginBottom, RESES.selected.verticalDpi);
		int[] sl = new int[printWidth*129];
		// Rounds up: 4900 dots need 613 bytes.
		int bpr = (printWidth + 7)/8;
		int[][] tpl = (RESES.selected.horizontalDpi == 300? RasterFile.cluster_template_3x: RasterFile.cluster_template_4x);
		int bs = tpl.length*2;
		int[][] tpl2 = new int[bs][bs];
		int middle = tpl2.length/2;
		// threshold matrix built from the cluster template, mirrored into the quadrants
		for (int y = 0; y < middle; y++) for (int x = 0; x < middle; x++)
		{
			// Each template cell yields four ranks, the off-diagonal pair from the template
			// mirrored across its anti-diagonal. With bs = 8, rank 1 gives threshold 251 and rank
			// 64 gives 3, so higher ranks print first.
			int ml = bs*bs, md = ml + 1;
			int lo = tpl[y][x]*2;
			tpl2[y][x] = 254 - (lo + 1)*255/md;
			tpl2[middle + y][middle + x] = 254 - (lo + 2)*255/md;
			int hi = (middle*middle - 1 - tpl[middle - 1 - x][middle - 1 - y])*2 + 1 + middle*middle*2;
			tpl2[middle + y][x] = 254 - hi*255/md;
			tpl2[y][middle + x] = 254 - (hi + 1)*255/md;
		}
		// ESC %-12345X is the PJL universal exit that opens the job.
		out.write(27);
		out.write(("%-12345X@PJL JOB NAME=\"Android\"\r\n").getBytes());
		out.write(("@PJL SET ECONOMODE=" + (!RESES.selected.name.equals("draft")? "OFF": "") + "\r\n").getBytes());
		// A non-null value turns duplex on and is sent as the binding.
		if (DUPLEXES.selected.value != null)
			out.write(("@PJL SET DUPLEX=ON\r\n@PJL SET BINDING=" + DUPLEXES.selected.value + "\r\n").getBytes());
		else out.write(("@PJL SET DUPLEX=OFF\r\n").getBytes());
		out.write(("@PJL ENTER LANGUAGE=GDI\r\n").getBytes());
		out.flush();
		pages.run((count, last, source) -> writeRasterStrip(out, RESES, MEDIA_SZS, printHeight, bpr, sl, tpl2, bs, count, last, source));
		out.write(27);
		out.write("".getBytes());
		out.write("".getBytes());
		out.write(27);
		out.write("".getBytes());
		out.flush();
	}

	/**
	 * Holds one band's encoded bytes; the one-element count array is shared with writeRasterStrip,
	 * which reads and resets it.
	 */
	class FixedBuffer extends OutputStream
	{
		final int[] count;
		final byte[] buffer;

		FixedBuffer(int[] count, byte[] buffer)
		{
			this.count = count;
			this.buffer = buffer;
		}

		@Override public synchronized void close() {}
		@Override public synchronized void flush() {}
		@Override public synchronized void write(byte[] b)
		throws IOException {write(b, 0, b.length);}
		@Override public synchronized void write(byte[] b, int off, int len)
		throws IOException
		{
			// Throws instead of growing, so a band compressing past the buffer fails the job.
			if (count[0] + len > buffer.length || count[0] > 0xFFFF) throw new IOException("Encoding error");
			System.arraycopy(b, off, buffer, count[0], len);
			count[0] += len;
		}
		@Override public synchronized void write(int b)
		throws IOException
		{
			if (count[0] + 1 > buffer.length || count[0] > 0xFFFF) throw new IOException("Encoding error");
			count[0]++;
			buffer[count[0] - 1] = (byte)(b & 0xFF);
		}
	};
	@Override protected void fillOptions(Context context, CapabilitiesSink sink)
	{
		// The Pair holds the code sent in the page header and the number scaled by dpi/2.
		sink.add(new MediaCapabilities("",
			new PaperSize("", 595, 842, 13, 12, 13, 12, new Pair<>("26", 48)),
			new PaperSize("letter", 612, 792, 13, 12, 13, 12, new Pair<>("2", 51))));
		// Draft's 300 dpi selects the 3x template, and draft alone avoids ECONOMODE=OFF.
		sink.add(new ResolutionOption("normal",
			new Resolution("normal", 600, 600),
			new Resolution("draft", 300, 300)));
		sink.add(new DuplexCapabilities("None",
			new DuplexOption("None", false),
			new DuplexOption("DuplexNoTumble", false, "LONGEDGE"),
			new DuplexOption("DuplexTumble", false, "SHORTEDGE")));
	}

	@Override protected void buildJob(Context context, ErrorCallback errorCallback, PrintRequest request, JobSink sink)
	{
		MediaCapabilities MEDIA_SZS = request.settings.get(MediaCapabilities.class);
		ResolutionOption RESES = request.settings.get(ResolutionOption.class);
		DuplexCapabilities DUPLEXES = request.settings.get(DuplexCapabilities.class);
		sink.accept(null, (in, out, pages) -> writeJob(MEDIA_SZS, RESES, request, DUPLEXES, in, out, pages));
	}
}

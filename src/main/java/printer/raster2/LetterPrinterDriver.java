/*
 * Sends bitmaps to a 200 DPI printer as raw 1-bit rows of 1728 dots (216 bytes), padding narrower
 * images with white. Dots are packed into a buffer holding four rows, which is written when full,
 * followed by a pause that grows with the number of set bits and, at row ends, a read of a short
 * reply. fillOptions offers letter and legal at 622 points wide, which at 200 DPI is about 1728
 * dots.
 */
package printer.raster2;

import options.CapabilitiesSink;
import options.MediaCapabilities;
import options.ResolutionOption;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.OutputStream;

public class LetterPrinterDriver extends PrinterDriver
{
	public LetterPrinterDriver( DriverHost host, String deviceId, String modelName )
	{
		super( host, deviceId, modelName, true, true );
	}

	private void writeBitmapRows( byte[] data, OutputStream os, InputStream is, byte[] tmp, final int offset, Bitmap bm ) throws Exception
	{
		// x, byteVal and threshold are reset for each bitmap. threshold is the bit position for
		// the next pixel, counting down from 7 to 0 (most significant bit first), and bytesPerRow
		// covers four full rows.
		for( int i = 0, x = 0, byteVal = 0, threshold = 7, bytesPerRow = 216 * 4, width = bm.getWidth(); i < bm.getHeight(); i++ )
		{
			for( int j = 0; j < width; j++ )
			{
				int pixel = bm.getPixel( j, i );
				// The low byte is weighted 0.3, the next 0.59 and the third 0.1; a result below
				// 128 becomes a black dot.
				int grey = (int)((pixel & 0xff) * 0.3 + ((pixel & 0xff00) >> 8) * 0.59 +
					((pixel & 0xff0000) >> 16) * 0.1);
				if( grey < 128 ) byteVal |= 1 << threshold;
				if( threshold > 0 )
					threshold--;
				else
				{
					data[x++] = (byte)byteVal;
					byteVal = 0;
					threshold = 7;
				}

				// The buffer fills before a row's last pixel only when the bitmap is wider than
				// 1728 dots; this path writes without reading a reply.
				if( x == bytesPerRow && j < width - 1 )
				{
					os.write( data );
					int ones = 0;
					for( int k = 0; k < bytesPerRow; k++ )
						ones += countOnes( data[k] );

					try
					{
						// The pause grows with ink coverage: a blank buffer sleeps 150 ms, and 864
						// set bits (for example, one per byte) also give 50 + 100 ms.
						Thread.sleep( 50 + (ones == 0 ? 100 : 100 * ones / bytesPerRow) );
					}
					catch( InterruptedException ex )
					{
					}
					x = 0;
				}
			}

			// Дополняем строку до полной ширины 1728 точек
			if( width < 216 * 8 )
				for( int k = 0; k < 216 * 8 - width; k++ )
				{
					// Padding only moves the bit position on, leaving the bits white. It also
					// completes a partly filled byte when the width is not a multiple of 8, so
					// each padded row ends on a byte boundary.
					if( threshold > 0 )
						threshold--;
					else
					{
						data[x++] = (byte)byteVal;
						byteVal = 0;
						threshold = 7;
					}
				}

			if( x == bytesPerRow )
			{
				os.write( data );
				int ones = 0;
				for( int k = 0; k < bytesPerRow; k++ )
					ones += countOnes( data[k] );

				try
				{
					Thread.sleep( 50 + (ones == 0 ? 100 : 100 * ones / bytesPerRow) );
				}
				catch( InterruptedException ex )
				{
				}
				// After a full buffer at a row end, reads a reply of up to 6 bytes into tmp and
				// waits another 100 ms before refilling; the reply's contents are not inspected.
				is.read( tmp );
				try
				{
					Thread.sleep( 100 );
				}
				catch( InterruptedException e )
				{
				}
				x = 0;
			}
		}
	}

	@Override protected void fillOptions( Context ctx, CapabilitiesSink sink )
	{
		sink.add(
			new MediaCapabilities(
				"letter", new MediaCapabilities.PaperSize[]{
				new MediaCapabilities.PaperSize( "letter", 622, 792, 0, 0, 0, 0 ),
				new MediaCapabilities.PaperSize( "legal", 622, 1008, 0, 0, 0, 0 ),
			} ) );
		sink.add(
			new ResolutionOption(
				"normal", new ResolutionOption.Resolution[]{
				new ResolutionOption.Resolution( "normal", 200, 200 ),
			} ) );
	}

	@Override protected void buildJob( Context ctx, ErrorCallback errCb, PrintRequest stg, JobSink channelFact )
	{
		channelFact.accept( new Toggle( false ), new StreamWriter()
		{
			@Override public void write( final InputStream is, final OutputStream os, final PageRunner runner )
			{
				// Both buffers are created once per write call and shared by every bitmap of the
				// job.
				final byte[] tmpbuffer = new byte[6];
				final byte[] printbuffer = new byte[4 * 216];

				runner.run(
					new PageSource()
					{
						@Override public void emit( int unit, boolean needFactoryDefault, BitmapSource pool ) throws Exception
						{
							pool.provide( new BitmapCallback()
							{
								@Override public void onBitmap( int offsetY, Bitmap img ) throws Exception
								{
									writeBitmapRows( printbuffer, os, is, tmpbuffer, offsetY, img );
								}
							} );
						}
					} );
			}
		} );
	}

	private int countOnes( int val )
	{
		// Counts set bits in parallel: first in pairs, then nibbles, then bytes, then sums the
		// bytes; the final mask keeps a count from 0 to 32, so for example 0x5A gives 4.
		val = val - ((val >> 1) & 0x55555555);
		val = (val & 0x33333333) + ((val >> 2) & 0x33333333);
		val = (val + (val >> 4)) & 0x0F0F0F0F;
		val = (val + (val >> 8));
		val = (val + (val >> 16));

		return val & 0x0000003F;
	}
}

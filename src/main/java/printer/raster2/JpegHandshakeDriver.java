/*
 * Sends each rendered band to the printer as a JPEG, using a request-and-acknowledge exchange.
 * fillOptions offers two 144-point-wide sizes at 400 dpi. buildJob registers a job whose handler
 * first does one opening exchange that must be answered with 0xa0. Then, for every band of every
 * page, it writes the JPEG to a cache file, waits until the printer accepts it, streams the file
 * in chunks that are each acknowledged with 0x90, and ends with two exchanges that are each
 * answered with 0xa0. Any reply shorter than 3 bytes, or with another first byte, aborts the job
 * with an IOException.
 */
package printer.raster2;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;
import options.CapabilitiesSink;
import options.MediaCapabilities;
import options.ResolutionOption;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

@SuppressWarnings("unused")
public class JpegHandshakeDriver extends PrinterDriver {
	public JpegHandshakeDriver(DriverHost host, String manufacturer, String displayName) {
		super(host, manufacturer, displayName, true, false);
	}

	@Override
	protected void fillOptions(Context context, CapabilitiesSink sink) {
		// The second size has height -1 where the first has 216.
		sink.add(new MediaCapabilities("", new MediaCapabilities.PaperSize[]{
				new MediaCapabilities.PaperSize("", 144, 216, 0, 0, 0, 0),
				new MediaCapabilities.PaperSize("custom_roll_2in", 144, -1, 0, 0, 0, 0),
		}));

		sink.add(new ResolutionOption("normal", new ResolutionOption.Resolution[]{
				new ResolutionOption.Resolution("normal", 400, 400),
		}));
	}

	@Override
	protected void buildJob(Context context, ErrorCallback errorCallback, PrinterDriver.PrintRequest printRequest, PrinterDriver.JobSink jobSink) {
		final File cacheDir = context.getExternalCacheDir();
		// The cache directory is read before the handler runs, and every band is written into it.
		jobSink.accept(new PrinterDriver.UuidHolder(UUID.fromString("")), (inputStream, outputStream, pageRunner) -> {
			try {
				// Every reply is read into this one 128-byte buffer with a single read call, and
				// only its first byte is checked.
				final byte[] answer = new byte[128];

				outputStream.write(new byte[]{
				});
				outputStream.flush();

				if(inputStream.read(answer) < 3 || (answer[0]&0xff) != 0xa0)
					throw new IOException("Connection error");
				pageRunner.run((pageNumber, isLast, pageBitmapSource) -> pageBitmapSource.provide((bandNumber, bandBitmap) -> {
					try {
						// The file name is fixed, so each band overwrites the previous band's
						// file; the file is deleted once it has been fully sent.
						final File cachefile = new File(cacheDir, "printservice_" + ".tmp");
						final FileOutputStream fileOutputStream = new FileOutputStream(cachefile);
						// Quality 95 is on a scale of 0 to 100; the stream is closed before the
						// length is taken, so the length counts every written byte.
						bandBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fileOutputStream);
						fileOutputStream.close();

						long cachefileLen = cachefile.length();
						// Repeats the request until a reply starts with 0x90; 0xc7 means wait 2
						// seconds and retry, with no limit on the number of tries.
						do {
							outputStream.write(new byte[]{
							});
							outputStream.flush();

							if(inputStream.read(answer) >= 3 && (answer[0]&0xff) == 0x90)
								break;
							// 0xc7: ask again after a pause, any other answer is an error
							if((answer[0]&0xff) != 0xc7)
								throw new IOException("Connection error");
							// An interrupt only cuts the pause short; the loop keeps going.
							try {Thread.sleep(2000);} catch (InterruptedException ignore) {}
						} while(true);

						{
							int count;
							// The file goes out in chunks of up to 32768 bytes; each chunk is
							// written after its header and flushed before its acknowledgement is
							// read.
							final byte[] buf = new byte[32768];
							final FileInputStream inputFileStream = new FileInputStream(cachefile);
							while ((count = inputFileStream.read(buf)) != -1) {
								final int packetLen = count + 6;
								final int dataBandLen = count + 3;
								outputStream.write(new byte[]{
								});
								outputStream.write(buf, 0, count);
								outputStream.flush();

								if(inputStream.read(answer) < 3 || (answer[0]&0xff) != 0x90)
									throw new IOException("Connection error");
							}
							inputFileStream.close();
							cachefile.delete();
						}

						outputStream.write(new byte[]{
						});
						outputStream.flush();

						// Two closing exchanges per band follow the data, and each must be
						// answered with 0xa0.
						if(inputStream.read(answer) < 3 || (answer[0]&0xff) != 0xa0)
							throw new IOException("Connection error");
						outputStream.write(new byte[]{
						});
						outputStream.flush();

						if(inputStream.read(answer) < 3 || (answer[0]&0xff) != 0xa0)
							throw new IOException("Connection error");
					}
					catch(Throwable e) {
						throw sneakyThrow(e);
					}
				}));
			}
			catch(Throwable e) {
				throw sneakyThrow(e);
			}
		});
	}

	// Rethrows checked exceptions from callbacks that cannot declare them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original exception is thrown unchanged;
		// the RuntimeException return type lets callers write throw sneakyThrow(e), so the
		// compiler sees that path end.
		throw (T) thrown;
	}
}

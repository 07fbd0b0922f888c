/*
 * Printer driver that offers paper, resolution and duplex choices and turns each page bitmap into
 * a byte stream of settings records followed by JPEG data. buildJob reads the chosen media and
 * resolution and registers a callback that runs writePage on the job's output. writePage pads the
 * output, then lets the page runner call writePageHeader for each page. writePageHeader writes
 * records built from the chosen settings and asks the bitmap source for the image, which
 * compressBitmap sends through a ChunkedOutputStream. Checked exceptions escape the lambdas
 * through sneakyThrow.
 */
package printer.raster2;

import options.CapabilitiesSink;
import options.DuplexCapabilities;
import options.MediaCapabilities;
import options.ResolutionOption;

import android.content.Context;
import android.graphics.Bitmap;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;
import app.printing.UnitConverter;

import java.io.InputStream;
import java.io.OutputStream;

public class JpegPrintDriver extends PrinterDriver {
    /**
     * Page header values for one resolution choice, stored as that choice's extra object and cast
     * back in writePage.
     */
    private static class QualitySettings {
        final int colorMode;
        final int bitDepth;
        final int quality;
        final int dither;
        final int sharpening;

        private QualitySettings(int colorMode, int bitDepth, int quality, int dither, int sharpening) {
            this.colorMode = colorMode;
            this.bitDepth = bitDepth;
            this.quality = quality;
            this.dither = dither;
            this.sharpening = sharpening;
        }
    }

    private final boolean landscape;
    private final boolean grayscale;

    public JpegPrintDriver(DriverHost host, String name, String connection) {
        super(host, name, connection, true, false);
        this.landscape = name.contains("");
        this.grayscale = name.contains("");
    }

    private void compressBitmap(OutputStream output, int angle, Bitmap bitmap) {
        try {
            OutputStream stream = new ChunkedOutputStream(this, output);

            // Encodes at JPEG quality 95 into the chunking wrapper, so the image reaches the
            // output in pieces of at most 4096 bytes.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            // Needed to send the last, partly filled chunk; without it up to 4095 trailing JPEG
            // bytes would stay in the wrapper.
            stream.flush();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private void writePageHeader(
        OutputStream output,
        QualitySettings quality,
        ResolutionOption resolutionOpt,
        int width,
        int height,
        MediaCapabilities mediaOpt,
        PrintRequest request,
        int angle,
        boolean height_scale,
        BitmapSource bitmapSource
    ) {
        try {
            if (this.landscape) {
                output.write(new byte[] {});
            } else
            if (this.grayscale) {
                output.write(new byte[] {});
            } else {
                output.write(new byte[] {});
            }

            // Color mode and bit depth come from the selected resolution; the next record divides
            // each dpi by 300, so 600 dpi gives 2 and 300 dpi gives 1.
            output.write(new byte[] {82, (byte) quality.colorMode, (byte) quality.bitDepth});
            // Horizontal and vertical resolution
            output.write(new byte[] {
                113,
                (byte) (resolutionOpt.selected.verticalDpi / 300),
                (byte) (resolutionOpt.selected.horizontalDpi / 300)
            });
            output.write(new byte[] {});
            // Quality, dither and sharpening bytes also come from QualitySettings; for example,
            // "best" in landscape mode writes dither 0xff and sharpening 1.
            output.write(new byte[] {73, (byte) quality.quality});
            output.write(new byte[] {68, (byte) quality.dither});
            output.write(new byte[] {});
            output.write(new byte[] {78, 0x05, (byte) quality.sharpening});
            output.write(new byte[] {});
            // Paper size code
            output.write(new byte[] {115, (byte) (Byte) mediaOpt.selected.extra});
            output.write(new byte[] {});
            output.write(new byte[] {});
            output.write(new byte[] {});
            // Double sided
            DuplexCapabilities.DuplexOption duplexMode;
            {
                // The request settings must hold a DuplexCapabilities entry, because its selected
                // option is read with no null check.
                DuplexCapabilities opts = (DuplexCapabilities) request.settings.get(DuplexCapabilities.class);

                duplexMode = opts.selected;
            }

            // Only options named other than "None" add this record, which here means the two
            // duplex choices.
            if (!duplexMode.name.equals("None")) {
                output.write(new byte[] {});
            }
            output.write(new byte[] {});
            output.write(new byte[] {});
            // Pushes the header records out before the image bytes begin.
            output.flush();
            // Image data
            bitmapSource.provide((d, b) -> compressBitmap(output, d, b));
            output.write(new byte[] {});
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private void writePage(
        MediaCapabilities mediaOpt,
        ResolutionOption resolutionOpt,
        PrintRequest request,
        InputStream input,
        OutputStream output,
        PageRunner pageRunner
    ) {
        try {
            // Printable width is page width minus both side margins, each converted to pixels at
            // the horizontal dpi on its own and then subtracted.
            int width = UnitConverter.pointsToPixels(mediaOpt.selected.width - mediaOpt.selected.marginRight, resolutionOpt.selected.horizontalDpi) - UnitConverter.pointsToPixels(mediaOpt.selected.marginLeft, resolutionOpt.selected.horizontalDpi);
            // Height uses the request's page height rather than the paper's height, with the top
            // and bottom margins converted at the vertical dpi.
            int height = UnitConverter.pointsToPixels(request.pageHeight - mediaOpt.selected.marginBottom, resolutionOpt.selected.verticalDpi) - UnitConverter.pointsToPixels(mediaOpt.selected.marginTop, resolutionOpt.selected.verticalDpi);
            // Works only with resolutions built in fillOptions, whose extra object is a
            // QualitySettings.
            QualitySettings quality = (QualitySettings) resolutionOpt.selected.extra;

            // Writes 4608 zero bytes, since Java arrays start filled with zeros; the same padding
            // closes the page.
            output.write(new byte[4096+512]);
            if (this.landscape) {
                output.write(new byte[] {});
            } else
            if (this.grayscale) {
                output.write(new byte[] {});
            } else {
                output.write(new byte[] {});
            }
            output.write(new byte[] {});
            // The runner may call back once for each page, so several headers and images can fall
            // between the two paddings.
            pageRunner.run(
                (d, p, b) -> writePageHeader(
                    output, quality, resolutionOpt,
                    width, height, mediaOpt, request,
                    d, p, b
                )
            );
            output.write(new byte[] {});
            output.write(new byte[4096+512]);
            output.flush();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    protected void fillOptions(Context app, CapabilitiesSink sink) {
        // Letter and the second size swap width and height and change their code byte in landscape
        // mode; every size ends with the byte that the page header sends as the paper code.
        sink.add(new MediaCapabilities("", new MediaCapabilities.PaperSize[] {
            new MediaCapabilities.PaperSize("letter", this.landscape ? 792 : 612, this.landscape ? 612 : 792, 0, 0, 0, 17, (byte) (this.landscape ? 43 : 0)),
            new MediaCapabilities.PaperSize("", this.landscape ? 842 : 595, this.landscape ? 595 : 842, 0, 0, 0, 17, (byte) (this.landscape ? 42 : 1)),
            new MediaCapabilities.PaperSize("legal", 612, 1008, 0, 0, 0, 17, (byte) 2),
            new MediaCapabilities.PaperSize("ledger", 792, 1224, 0, 0, 0, 17, (byte) 29),
            new MediaCapabilities.PaperSize("", 4 * 72, 6 * 72, 0, 0, 0, 17, (byte) 20),
            new MediaCapabilities.PaperSize("", 252, 5 * 72, 0, 0, 0, 17, (byte) 24),
            new MediaCapabilities.PaperSize("", 729, 1033, 0, 0, 0, 17, (byte) 31),
            new MediaCapabilities.PaperSize("", 842, 1190, 0, 0, 0, 17, (byte) 30)
        }));

        // Each resolution carries its header settings, and landscape mode changes bit depth,
        // quality or dither for several of them.
        sink.add(new ResolutionOption("normal", new ResolutionOption.Resolution[] {
            new ResolutionOption.Resolution("fast", 150, 150, new QualitySettings(2, 1, 0x31, 0, 0)),
            new ResolutionOption.Resolution("fast.gray", 150, 150, new QualitySettings(2, 1, 0x30, 0, 0)),
            new ResolutionOption.Resolution("draft", 150, 150, new QualitySettings(2, 1, 0x31, 0, 0)),
            new ResolutionOption.Resolution("normal", 300, 300, new QualitySettings(2, this.landscape ? 1 : 2, this.landscape ? 0x41 : 0x31, 0, 0)),
            new ResolutionOption.Resolution("normal.gray", 300, 300, new QualitySettings(2, 1, this.landscape ? 0x40 : 0x30, 0, 0)),
            new ResolutionOption.Resolution("best", 600, 600, new QualitySettings(3, 4, 0x31, this.landscape ? 0xff : 0, 1)),
            new ResolutionOption.Resolution("best.gray", 600, 600, new QualitySettings(2, 1, 0x30, this.landscape ? 0xff : 0, 1)),
            new ResolutionOption.Resolution("photo", 600, 600, new QualitySettings(3, 4, 0x31, this.landscape ? 0xff : 0, 7))
        }));

        // The default "None" is the one choice that writePageHeader skips the duplex record for.
        sink.add(new DuplexCapabilities("None", new DuplexCapabilities.DuplexOption[] {
            new DuplexCapabilities.DuplexOption("None", false),
            new DuplexCapabilities.DuplexOption("DuplexNoTumble", true),
            new DuplexCapabilities.DuplexOption("DuplexTumble", true)
        }));
    }

    @Override
    protected void buildJob(Context app, ErrorCallback errorCallback, PrintRequest request, JobSink channels) {
        // The choices are read once here and captured by the callback, so every page in the job
        // uses the same media and resolution.
        MediaCapabilities media = (MediaCapabilities) request.settings.get(MediaCapabilities.class);
        ResolutionOption resolutionOpt = (ResolutionOption) request.settings.get(ResolutionOption.class);

        channels.accept(null, (input, output, pageRunner) -> writePage(media, resolutionOpt, request, input, output, pageRunner));
    }

    // Rethrows any exception without declaring it, so the methods above can run inside lambdas
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes this cast unchecked, so any throwable passes through unchanged;
        // the return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}

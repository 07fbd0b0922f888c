/*
 * Defines the base for printer drivers. A subclass fills a CapabilitiesSink with its options
 * through createOptions, then turns a PrintRequest into output through executeJob. The job runs as
 * a chain of callbacks. The driver hands the JobSink a StreamWriter, and the host calls it with
 * the printer's status and data streams plus a PageRunner. The runner feeds each page to a
 * PageSource, and each page's BitmapSource delivers bitmaps with a vertical offset to a
 * BitmapCallback. Only the stream, page and bitmap steps may throw checked exceptions.
 */
package printer.raster2;

import options.CapabilitiesSink;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public abstract class PrinterDriver {
    public final DriverHost connection;
    public final String modelName;
    public final String displayName;
    public final boolean supportsRaster;
    public final boolean supportsPreview;

    public PrinterDriver(DriverHost connection, String modelName, String displayName, boolean supportsRaster, boolean supportsPreview) {
        this.connection = connection;
        this.modelName = modelName;
        this.displayName = displayName;
        this.supportsRaster = supportsRaster;
        this.supportsPreview = supportsPreview;
    }

    protected abstract void fillOptions(Context context, CapabilitiesSink sink);

    protected abstract void buildJob(Context context, ErrorCallback callback, PrintRequest request, JobSink sink);

    /**
     * Each call builds a new sink, so the options filled for one call are never shared with
     * another.
     */
    public final CapabilitiesSink createOptions(Context context) {
        CapabilitiesSink sink = new CapabilitiesSink();
        fillOptions(context, sink);
        return sink;
    }

    /**
     * Delegates straight to the subclass. Any output happens later, when the host calls the
     * StreamWriter it was given.
     */
    public final void executeJob(Context context, ErrorCallback callback, PrintRequest request, JobSink sink) {
        buildJob(context, callback, request, sink);
    }

    /**
     * Plain mutable holder. buildJob looks up the chosen options in settings by their class, so
     * settings must hold the option objects that driver reads.
     */
    public static class PrintRequest {
        public CapabilitiesSink settings;
        public int pageHeight;
        public int pageWidth;
        public int offset;
        public boolean reverse;
        public boolean mirror;
        public boolean rotate;
        public Object extra;
    }

    /**
     * Receives the writer for a job. The size information may be null, as the ZPL/CPCL driver
     * passes.
     */
    public interface JobSink {
        void accept(Object sizeInfo, StreamWriter writer);
    }

    public interface StreamWriter {
        void write(InputStream statusStream, OutputStream dataStream, PageRunner runner) throws IOException;
    }

    public interface PageRunner {
        void run(PageSource source);
    }

    public interface PageSource {
        void emit(int page, boolean lastPage, BitmapSource source) throws Exception;
    }

    public interface BitmapSource {
        void provide(BitmapCallback callback);
    }

    public interface BitmapCallback {
        void onBitmap(int offsetY, Bitmap bitmap) throws Exception;
    }

    public static class Toggle {
        public final boolean enabled;

        public Toggle(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static class UuidHolder {
        public final UUID uuid;

        public UuidHolder(UUID uuid) {
            this.uuid = uuid;
        }
    }
}

/*
 * Renders pages into a document written to a Uri: either one PDF or a zip holding one JPEG per
 * page. buildJob fixes the page size in pixels and points, a Paint whose saturation filter keeps
 * colour or turns it gray, and the writer picked in the document-type option, then registers a
 * job. When the job runs it opens the output stream and hands it to the writer. writeDocument
 * calls PageSource.writePages once, which calls PageSink.addPage for each page the source yields,
 * and addPage passes a canvas to PageCanvas.draw, where the tiles are drawn. The stream is closed
 * after the writer returns.
 */
package printer.raster2;

import options.CapabilitiesSink;
import options.ColorModeList;
import options.ColorModeList.ColorMode;
import options.DocumentTypeList;
import options.DocumentTypeList.DocumentTypeOption;
import options.ResolutionOption;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.drivers.DriverHost;
import app.printing.ErrorCallback;
import app.printing.UnitConverter;
import print.session.PrinterQuery;
import options.MediaCapabilities;
import options.MediaCapabilities.PaperSize;

public class GenericFilePrinter extends PrinterDriver
{
	/**
	 * Driver host with no devices to list or match. createDriver ignores the name and model and
	 * returns a new file driver bound to this host.
	 */
	public static class GenericFileService extends DriverHost
	{
		public GenericFileService()
		{
			super("fake");
		}

		@Override
		public List listDevices(Context context)
		{
			return Collections.emptyList();
		}

		@Override
		public PrinterDriver createDriver(String name, String model)
		{
			return new GenericFilePrinter(this);
		}

		@Override
		public List matchDevices(Context context, PrinterQuery filterflags)
		{
			return Collections.emptyList();
		}
	}
	
	/**
	 * Private, so instances come from GenericFileService.createDriver.
	 */
	private GenericFilePrinter(DriverHost dh)
	{
		super(dh, "generic_file", "Generic Print to File", false, true);
	}
	
	@Override
	protected void fillOptions(Context context, CapabilitiesSink outcaps)
	{
		// Sizes are in points with zero margins, so the drawable area is the whole sheet.
		PaperSize[] papers =
		{
				new PaperSize("photo4x6", 288, 432, 0, 0, 0, 0), // 4in x 6in
				new PaperSize("l", 252, 360, 0, 0, 0, 0), // 3.5in x 5in
				new PaperSize("letter", 612, 792, 0, 0, 0, 0),
				new PaperSize("a4", 595, 842, 0, 0, 0, 0),
				new PaperSize("legal", 612, 1008, 0, 0, 0, 0),
				new PaperSize("ledger", 792, 1224, 0, 0, 0, 0),
				new PaperSize("b4", 729, 1033, 0, 0, 0, 0),
				new PaperSize("a3", 842, 1190, 0, 0, 0, 0),
		};
		
		var sizes = new MediaCapabilities("", papers);
		outcaps.add(sizes);
		
		var resolutions = new ResolutionOption.Resolution[] {
			new ResolutionOption.Resolution("draft", 150, 150),
			new ResolutionOption.Resolution("normal", 300, 300),
			new ResolutionOption.Resolution("high", 600, 600),
		};
		outcaps.add(new ResolutionOption("normal", resolutions));
		
		var colorModes = new ColorMode[] {
			new ColorMode("color"),
			new ColorMode("gray"),
		};
		outcaps.add(new ColorModeList("color", colorModes));
		
		// Each entry carries the writer object that buildJob casts back to DocumentWriter.
		var documentTypes = new DocumentTypeOption[] {
			new DocumentTypeOption("pdf", new PdfWriter()),
			new DocumentTypeOption("archive", new ZipWriter()),
		};
		
		outcaps.add(new DocumentTypeList("pdf", documentTypes));
	}
	
	@Override
	protected void buildJob(Context cm, ErrorCallback errcb, PrintRequest printerSettings, JobSink job)
	{
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setDither(false);
		
		ColorMatrix cm2 = new ColorMatrix();
		// Saturation 1 leaves colours unchanged and 0 maps each pixel to gray, so any mode other
		// than "color" gives gray output.
		float d = printerSettings.settings.get(ColorModeList.class).selected.name.equals("color") ? 1.0f : 0.0f;
		cm2.setSaturation(d);
		paint.setColorFilter(new ColorMatrixColorFilter(cm2));
		
		DocumentWriter docWriter = (DocumentWriter)printerSettings.settings.get(DocumentTypeList.class).selected.writer;
		var paperSize = (MediaCapabilities)printerSettings.settings.get(MediaCapabilities.class);
		var resolution = (ResolutionOption)printerSettings.settings.get(ResolutionOption.class);
		
		// sw and sh are the page in pixels at the chosen dpi, and pw and ph are the same page in
		// points. The height comes from the request's pageHeight, not from the paper entry.
		int sw = UnitConverter.pointsToPixels(paperSize.selected.width, resolution.selected.horizontalDpi);
		int sh = UnitConverter.pointsToPixels(printerSettings.pageHeight, resolution.selected.verticalDpi);
		// sx is the left margin in pixels, by which every tile is shifted right.
		int sx = UnitConverter.pointsToPixels(paperSize.selected.marginLeft, resolution.selected.horizontalDpi);
		int pw = paperSize.selected.width;
		int ph = printerSettings.pageHeight;
		
		job.accept(null, (session, writer, source) -> {
			
			try
			{
				// The destination Uri travels in the request's extra field and is opened through
				// the content resolver.
				OutputStream stream = cm.getContentResolver().openOutputStream((Uri)printerSettings.extra);
				
				docWriter.writeDocument(stream, (sink) ->
				{
					source.run((pageindex, landscape, tiles) -> {
						
						// In landscape the page is sh by sw pixels and ph by pw points, and the
						// drawing is turned to fit it.
						sink.addPage(1+pageindex, landscape ? sh : sw, landscape ? sw : sh, landscape ? ph : pw, landscape ? pw : ph, (canvas) ->
						{
							// Rotating by 270 after translating by -sw maps a portrait point (x,
							// y) to (y, sw - x). The portrait top-left lands at the bottom-left of
							// the landscape page, and the whole sw by sh image stays inside it.
							canvas.rotate(landscape ? 270.0f : 0.0f);
							
							canvas.translate(landscape ? -sw : 0.0f, 0.0f);
							
							tiles.provide((y, tb) -> {
								// Each tile is drawn at its own row y at natural size; the null
								// source rectangle selects the whole bitmap.
								canvas.drawBitmap(
										tb,
										null,
										new Rect(sx, y, sx+tb.getWidth(), y+tb.getHeight()),
										paint);
							});
						});
						
					});
					
				});
				
				stream.close();
			} catch(Throwable t)
			{
				throw sneakyThrow(t);
			}
			
		});
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	/**
	 * Writes a complete document to out, pulling every page from the source.
	 */
	private interface DocumentWriter
	{
		void writeDocument(OutputStream out, PageSource ps) throws IOException;
	}
	private interface PageSource
	{
		void writePages(PageSink sink);
	}
	private interface PageSink
	{
		/** width and height in pixels of the chosen resolution, pointWidth and pointHeight the same page in points */
		void addPage(int index, int width, int height, int pointWidth, int pointHeight, PageCanvas pc);
	}
	private interface PageCanvas
	{
		void draw(Canvas canvas);
	}

	/**
	 * Pages are finished one by one as they arrive. The document is written to the stream only
	 * after the last page, then released.
	 */
	private static class PdfWriter implements DocumentWriter
	{
		@Override
		public void writeDocument(OutputStream out, PageSource ps) throws IOException
		{
			PdfDocument pdfDoc = new PdfDocument();
			
			ps.writePages((index, width, height, pointWidth, pointHeight, pc) -> {
				
				// a PDF page is sized in points; the page, drawn in pixels, is scaled to fill it
				PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pointWidth, pointHeight, index).create();
				PdfDocument.Page page = pdfDoc.startPage(pageInfo);
				
				Canvas canvas = page.getCanvas();
				// A 612-point page drawn 2550 pixels wide gets a horizontal scale of 0.24.
				canvas.scale((float)pointWidth / width, (float)pointHeight / height);
				pc.draw(canvas);
				
				pdfDoc.finishPage(page);
				
			});
			
			pdfDoc.writeTo(out);
			pdfDoc.close();
		}
	}
	/**
	 * Renders each page into a full ARGB bitmap and stores it as entry index.jpg at JPEG quality
	 * 95, so page 1 becomes 1.jpg.
	 */
	private static class ZipWriter implements DocumentWriter
	{
		@Override
		public void writeDocument(OutputStream out, PageSource ps) throws IOException
		{
			ZipOutputStream zout = new ZipOutputStream(out);
			
			ps.writePages((index, width, height, pointWidth, pointHeight, pc) -> {
				
				// The outer catch rethrows unchecked, because addPage declares no exceptions while
				// putNextEntry and the converted error are checked.
				try
				{
					try
					{
						// A whole page is held in memory at 4 bytes per pixel; a 5100 by 6600 page
						// needs about 135 MB, hence the out-of-memory conversion below.
						Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						pc.draw(new Canvas(bitmap));
						zout.putNextEntry(new ZipEntry(index + ".jpg"));
						bitmap.compress(Bitmap.CompressFormat.JPEG, 95, zout);
						bitmap.recycle();
						zout.closeEntry();

					} catch (OutOfMemoryError err)
					{
						throw new IOException("Error: Out of memory. Paper size is too large");
					}
				} catch (Throwable t)
				{
					throw sneakyThrow(t);
				}
			});
			
			// finish ends the archive without closing out; buildJob closes the stream afterwards.
			zout.finish();
		}
	}
}

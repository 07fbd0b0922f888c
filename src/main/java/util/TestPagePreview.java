/*
 * Draws the test page as a Picture in 1/72-inch units at the current printer's paper size, and
 * rasterizes any clip of it at the printer's resolution. The constructor captures the strings,
 * printer name, paper size and resolution once, so later calls draw the same page even if the
 * current printer changes. renderPicture lays out the page from the top down with a running y, and
 * renderFragment replays that picture, scaled, into a bitmap of the clip.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.hammermill.premium.R;
import com.torrofen.printhand.App;
import com.torrofen.printservice.DriverContext;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrinterBase;

/**
 * The test page of the older print screens (the setup wizard's test print, the options screen's
 * test button), drawn for the older engine's current printer: the header and title, bars of the
 * CMY, RGB and black colors from light to full (as the built test page, print.layout's
 * ColorsAndTextSection, draws them) and the printer's name. The page takes the paper size and
 * resolution of the current printer's context; without one, Letter at 300 dpi.
 */
public class TestPagePreview extends PageRenderer {

	private final String header;
	private final String title;
	private final String printerName;
	private final int paperWidth;
	private final int paperHeight;
	private final int hResolution;
	private final int vResolution;

	public TestPagePreview(Context context) {
		header = context.getString(R.string.test_page_header);
		title = context.getString(R.string.test_page_title);
		// Assumes the application context is App. When there is no current printer, the page uses
		// the Letter defaults and has no name line.
		PrinterBase printer = ((App) context.getApplicationContext()).getPrintersManager().getCurrentPrinter();
		DriverContext driverContext = null;
		// A driver context that throws is handled like a missing one and falls back to the
		// defaults.
		try {
			driverContext = printer != null ? printer.getDriverContext() : null;
		} catch (RuntimeException e) {
			driverContext = null;
		}
		printerName = printer != null ? printer.getTitle() : null;
		// The context's size is used only when both sides are positive. Its resolutions are then
		// clamped to at least 1, so renderFragment never scales by zero.
		if (driverContext != null && driverContext.getPaperWidth() > 0 && driverContext.getPaperHeight() > 0) {
			paperWidth = driverContext.getPaperWidth();
			paperHeight = driverContext.getPaperHeight();
			hResolution = Math.max(1, driverContext.getHorizontalResolution());
			vResolution = Math.max(1, driverContext.getVerticalResolution());
		} else {
			// 612 × 792 units is Letter (8.5 × 11 inches) at 72 units per inch, matching the /72
			// scale in renderFragment.
			paperWidth = 612;
			paperHeight = 792;
			hResolution = 300;
			vResolution = 300;
		}
	}

	@Override
	public Picture renderPicture() {
		Picture picture = new Picture();
		Canvas canvas = picture.beginRecording(paperWidth, paperHeight);
		canvas.drawColor(Color.WHITE);
		Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		text.setColor(Color.BLACK);
		float margin = 36;
		float y = margin + 16;
		text.setTextSize(16);
		text.setTypeface(Typeface.DEFAULT_BOLD);
		canvas.drawText(header, margin, y, text);
		y += 30;
		text.setTextSize(18);
		canvas.drawText(title, margin, y, text);
		text.setTypeface(Typeface.DEFAULT);
		y += 20;
		y = drawBars(canvas, text, "CMY colors", y, margin, new int[]{0xFF00FFFF, 0xFFFF00FF, 0xFFFFFF00});
		y = drawBars(canvas, text, "RGB colors", y, margin, new int[]{0xFFFF0000, 0xFF00FF00, 0xFF0000FF});
		y = drawBars(canvas, text, "Black color", y, margin, new int[]{0xFF000000});
		if (printerName != null) {
			y += 20;
			text.setTextSize(12);
			canvas.drawText(printerName, margin, y, text);
		}
		picture.endRecording();
		return picture;
	}

	/** One labelled group: a row of five boxes per color, from 20% to full strength. */
	private float drawBars(Canvas canvas, Paint text, String label, float y, float margin, int[] colors) {
		y += 20;
		text.setTextSize(14);
		canvas.drawText(label, margin, y, text);
		y += 8;
		Paint fill = new Paint();
		fill.setStyle(Paint.Style.FILL);
		// Five boxes with 4-unit gaps must fit between the margins, capped at 60. On Letter, (612
		// − 72) / 5 − 4 = 104, so the box is 60; on paper 200 units wide it is 21.6.
		float box = Math.min(60, (paperWidth - 2 * margin) / 5 - 4);
		for (int color : colors) {
			for (int step = 1; step <= 5; step++) {
				// Keeps the color's RGB and sets its alpha to step × 51, giving 51, 102, 153, 204
				// and 255. Over the white page, the lower alphas look lighter.
				fill.setColor((color & 0x00FFFFFF) | ((step * 51) << 24));
				float left = margin + (step - 1) * (box + 4);
				canvas.drawRect(left, y, left + box, y + 20, fill);
			}
			y += 23;
		}
		return y;
	}

	@Override
	public Bitmap renderFragment(Rect clip) {
		// createBitmap rejects zero sizes, so an empty clip still gets a 1 × 1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, clip.width()), Math.max(1, clip.height()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.translate(-clip.left, -clip.top);
		// Translating first keeps the clip offset in device pixels, and the scale then maps page
		// units to pixels. At 300 dpi the factor is 300 / 72 ≈ 4.17, so Letter spans 2550 × 3300
		// pixels.
		canvas.scale(hResolution / 72F, vResolution / 72F);
		canvas.drawPicture(renderPicture());
		return bitmap;
	}
}

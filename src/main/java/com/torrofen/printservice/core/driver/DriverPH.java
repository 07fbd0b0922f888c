/*
 * Provides memory-probing helpers for drivers that render pages to bitmaps. Both methods read
 * paper size and image area from the current printer context and convert them to pixels at the
 * given resolution. They then retry bitmap allocations under OutOfMemoryError until something
 * fits. Each returns a Pair of an int array and the allocated bitmap or bitmaps, any of which may
 * be null. The array is ordered max_line_height, left, right, top and bottom margins, page_width,
 * page_height.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.MemoryUtils;

public class DriverPH extends Driver {

	protected DriverPH(String name, String friendly_name, Transport transport, Context context) {
		super(name, friendly_name, transport, context);
	}
	
	/**
	 * Finds the tallest strip, from 1024 rows halving down to 8, whose ARGB bitmap stays under 16
	 * MiB and still leaves room for a 64 KiB array and a 1024x256 bitmap. When nothing fits, the
	 * bitmap is null and max_line_height is 4, so callers need a null check.
	 */
	protected Pair<int[], Bitmap> createPageBitmap(int dpix_corrected, int dpiy_corrected) {
		int max_line_height = 1024;		
		
		Bitmap page_canvas = null;
		int left_margin_corrected = 0;
		int right_margin_corrected = 0;
		int top_margin_corrected = 0;
		int bottom_margin_corrected = 0;
		boolean flag_cleaned = false;
		int page_width = 0;
		int page_height = 0;
		
		while (max_line_height > 4) {
			MemoryUtils.collectGarbage();
			try {
				left_margin_corrected = getCurrentPrinterContext().getImageArea().left * dpix_corrected / 72;
				right_margin_corrected = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) * dpix_corrected / 72;
				top_margin_corrected = getCurrentPrinterContext().getImageArea().top * dpiy_corrected / 72;
				bottom_margin_corrected = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) * dpiy_corrected / 72;
				page_width = getCurrentPrinterContext().getPaperWidth() * dpix_corrected / 72 - left_margin_corrected - right_margin_corrected;
				page_height = getCurrentPrinterContext().getPaperHeight() * dpiy_corrected / 72 - top_margin_corrected - bottom_margin_corrected;
				if (page_width * 4 * max_line_height < 16 * 1024 * 1024) {
					page_canvas = Bitmap.createBitmap(page_width, max_line_height, Bitmap.Config.ARGB_8888);
					if (page_canvas != null) {
						byte[] test2 = new byte[128 * 512];
						if (test2 != null) {
							Bitmap test3 = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (test3 != null) {
								test3.recycle();
								break;
							}
						}
					}
				}
			} catch (OutOfMemoryError e) {
				if (page_canvas != null) {
					page_canvas.recycle();
					page_canvas = null;
				} else {
					if (!flag_cleaned && max_line_height < 256) {
						MemoryUtils.releaseMemory();
						flag_cleaned = true;
					}
				}
			}
			max_line_height = max_line_height / 2;	
		}
		
		return Pair.create(new int[] { max_line_height, left_margin_corrected, right_margin_corrected, top_margin_corrected, bottom_margin_corrected, page_width, page_height }, page_canvas);
		
	}

	
	/**
	 * Allocates a full-page bitmap plus a strip bitmap, lowering the resolution when they do not
	 * fit. The resolution actually used is not returned and shows only in the pixel sizes.
	 */
	protected Pair<int[], Bitmap[]> createBitmapPair(int dpix_corrected, int dpiy_corrected) {
		int max_line_height = 512;
		Bitmap page_canvas = null, page_canvas_temp = null; 

		int page_height = 0;
		int page_width = 0;
		
		boolean flag_cleaned = false;

		int top_margin_corrected = 0, bottom_margin_corrected = 0, left_margin_corrected = 0, right_margin_corrected = 0;
		
		while (dpix_corrected >= 75 && dpiy_corrected >= 75) {
			MemoryUtils.collectGarbage();
			try {
				left_margin_corrected = getCurrentPrinterContext().getImageArea().left * dpix_corrected / 72;
				right_margin_corrected = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) * dpix_corrected / 72;
				top_margin_corrected = getCurrentPrinterContext().getImageArea().top * dpiy_corrected / 72;
				bottom_margin_corrected = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) * dpiy_corrected / 72;
				page_width = getCurrentPrinterContext().getPaperWidth() * dpix_corrected / 72 - left_margin_corrected - right_margin_corrected;
				page_height = getCurrentPrinterContext().getPaperHeight() * dpiy_corrected / 72 - top_margin_corrected - bottom_margin_corrected;
				// A 4-row bitmap of page width is allocated before the full page and freed right
				// after it succeeds.
				page_canvas_temp = Bitmap.createBitmap(page_width, 4, Bitmap.Config.ARGB_8888);
				page_canvas = Bitmap.createBitmap(page_width, page_height, Bitmap.Config.ARGB_8888);
				
				if (page_canvas_temp != null) {
					page_canvas_temp.recycle();
					page_canvas_temp = null;
				}

				// The strip starts at 512 rows and halves on failure. If even 8 rows fail,
				// page_canvas_temp stays null and max_line_height is 4, while the full page is
				// still returned.
				while (max_line_height > 4) {
					try {
						page_canvas_temp = Bitmap.createBitmap(page_width, max_line_height, Bitmap.Config.ARGB_8888);
					} catch (OutOfMemoryError e) {
						page_canvas_temp = null;
					}

					if (page_canvas_temp != null) break;
					max_line_height /= 2;
				}
				// Once the full page is allocated, the outer loop ends whether or not a strip was
				// found.
				break;
			} catch (OutOfMemoryError e) {
				// retry below with a lower resolution
			}

			if (page_canvas_temp != null) {
				page_canvas_temp.recycle();
				page_canvas_temp = null;
			}

			// Memory is released only after the first failed attempt.
			if (!flag_cleaned) {
				MemoryUtils.releaseMemory();
				flag_cleaned = true;
			}

			// The step is a tenth of the smaller resolution, at least 5 and rounded up to a
			// multiple of 5. For example, 300 dpi drops to 270 and then 240; 100 drops to 90, 80
			// and then 70, which ends the loop below 75 with both bitmaps null.
			int temp = Math.max(Math.min(dpix_corrected / 10, dpiy_corrected / 10), 5);
			if (temp % 5 != 0) {
				temp += 5 - (temp % 5);
			}
			
			dpix_corrected -= temp;
			dpiy_corrected -= temp;
		}
		
		// Margins and sizes reflect the last resolution tried, even when both bitmaps are null.
		return Pair.create(new int[] { max_line_height, left_margin_corrected, right_margin_corrected, top_margin_corrected, bottom_margin_corrected, page_width, page_height }, new Bitmap[] { page_canvas , page_canvas_temp });
	}

}

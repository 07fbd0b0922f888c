/*
 * Supplies the preview list with page views of one fixed size, drawing each page's image away from
 * the main thread. getView shows a cached bitmap at once, or blanks the view and queues a draw on
 * a shared worker thread. The worker draws the provider's picture on white, scaled to fit, stores
 * the bitmap in the LRU cache and posts it back to the main thread. There PageView.setPage drops
 * it if the view has meanwhile been reused for another page. The cache and the worker are static,
 * so every adapter shares them and clearCache affects all of them.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.torrofen.printhand.rendering.PageSource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.ErrorLogger;

/**
 * The pages of the V2 preview as PageViews of one size: each page is drawn in the background from
 * the provider's page and kept in a memory cache shared by the lists, so scrolling back shows it at
 * once. clearCache() empties that cache when the pages changed.
 */
public class PageListAdapter extends BaseAdapter {

	/** Gives the page to draw for a page number. */
	public interface PageProvider {
		PageSource getPage(int pageNum);
	}

	/**
	 * The cache is bounded by bytes, not by entry count: sizeOf charges each bitmap's byte count
	 * against an eighth of the heap limit, and Math.min keeps the int cast from overflowing.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/**
	 * A single thread, so pages are drawn one at a time, in the order the views ask for them.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	private final Context context;
	private final PageProvider provider;
	private final int count;
	private final int pageHeight;
	private final int pageWidth;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public PageListAdapter(Context context, PageProvider provider, int count, int pageHeight, int pageWidth) {
		this.context = context;
		this.provider = provider;
		this.count = count;
		// Both sizes are at least 1 px, because createBitmap rejects a zero width or height.
		this.pageHeight = Math.max(1, pageHeight);
		this.pageWidth = Math.max(1, pageWidth);
	}

	/** Forgets every page image drawn so far. */
	public static void clearCache() {
		cache.evictAll();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final PageView view = convertView instanceof PageView ? (PageView) convertView : new PageView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pageWidth, pageHeight);
		params.setMargins(8, 8, 8, 8);
		view.setLayoutParams(params);
		view.setPageNum(position);
		// The page size is part of the key, so adapters with other page sizes never get each
		// other's bitmaps; page 3 at 200×300 is "3:200x300".
		final String key = position + ":" + pageWidth + "x" + pageHeight;
		Bitmap cached = cache.get(key);
		if (cached != null) {
			view.setPage(position, cached);
			return view;
		}
		// Without this, a reused view would keep showing its previous page until the new image
		// arrives.
		view.setImageDrawable(null);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap;
				try {
					Picture picture = provider.getPage(position).getPicture();
					// Nothing is cached in this case, so the next getView for this page tries
					// again.
					if (picture == null) {
						return;
					}
					bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					canvas.drawColor(Color.WHITE);
					// Fits the picture inside the page and keeps its aspect; max(1) guards an
					// empty picture against division by zero. A 612×792 picture on a 200×300 page
					// scales by min(0.327, 0.379) = 0.327, to 200×258.8.
					float scale = Math.min(pageWidth / (float) Math.max(1, picture.getWidth()), pageHeight / (float) Math.max(1, picture.getHeight()));
					float w = picture.getWidth() * scale;
					float h = picture.getHeight() * scale;
					Rect target = new Rect();
					// Centres the scaled picture. In the example above the top edge is (300 −
					// 258.8) / 2 = 20.6 and the bottom 279.4, so the rounded rect is (0, 21, 200,
					// 279).
					new RectF((pageWidth - w) / 2, (pageHeight - h) / 2, (pageWidth + w) / 2, (pageHeight + h) / 2).round(target);
					canvas.drawPicture(picture, target);
				} catch (Throwable t) {
					ErrorLogger.report(t);
					return;
				}
				cache.put(key, bitmap);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						view.setPage(position, bitmap);
					}
				});
			}
		});
		return view;
	}
}

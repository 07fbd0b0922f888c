/*
 * Renders a document for printing through a native engine. setListener checks that the engine and
 * font packs are installed, loads the native library, sets up the shared K2Session once and opens
 * filePath on a background thread, then reports start or completion to the RenderCallback. Page
 * counts, page sizes and page pictures are then read from that one shared session, and render
 * tasks lock on it. createRenderTask yields PageSources whose PagePicture draws a page onto a
 * canvas in bitmap strips, fitted to the sheet or to the printable area. render() closes and tears
 * down the session, and only the file path and extra path travel through a Parcel.
 */
package com.torrofen.printhand.rendering;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.torrofen.printhand.rendering.options.Option;
import com.torrofen.printhand.util.K2Render;
import com.torrofen.printhand.rendering.utils.Library;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RenderingK2RenderV2 extends RenderingV2 {

	/**
	 * Its name forms the lib_ directory names and the preference key whose stored value must equal
	 * its version, and fileName is the native library loaded from the internal directory.
	 */
	private static final Library renderLibrary = new Library("k2render",
			"1.22", "libk2renderJNI.so", true, true);
	/**
	 * Counts as installed only by its saved version and by every file in fontFileNames being
	 * present in its external directory.
	 */
	private static final Library fontLibrary = new Library("extra_fonts",
			"1.0.1", null, false, false);
	/**
	 * Each of these must exist for the font pack to count as installed, but the engine is given
	 * every file that directory holds, not just these.
	 */
	private static String[] fontFileNames = new String[] { "ARIAL.TTF",
			"ARIALBD.TTF", "ARIALBI.TTF", "ARIALI.TTF", "ARIALN.TTF",
			"ARIALNB.TTF", "ARIALNBI.TTF", "ARIALNI.TTF", "ARIBLK.TTF",
			"CALIBRI.TTF", "CALIBRIB.TTF", "CALIBRII.TTF", "CALIBRIL.TTF",
			"CALIBRILI.TTF", "CALIBRIZ.TTF", "CAMBRIA.TTC", "CAMBRIAB.TTF",
			"CAMBRIAI.TTF", "CAMBRIAZ.TTF", "COMIC.TTF", "COMICBD.TTF",
			"COUR.TTF", "COURBD.TTF", "COURBI.TTF", "COURI.TTF", "IMPACT.TTF",
			"MANGAL.TTF", "MANGALB.TTF", "SYMBOL.TTF", "TAHOMA.TTF",
			"TAHOMABD.TTF", "TIMES.TTF", "TIMESBD.TTF", "TIMESBI.TTF",
			"TIMESI.TTF", "VERDANA.TTF", "VERDANAB.TTF", "VERDANAI.TTF",
			"VERDANAZ.TTF", "WEBDINGS.TTF", "WINGDING.TTF", "WINGDNG2.TTF",
			"WINGDNG3.TTF" };

	/**
	 * Static, so System.load runs at most once while this class is loaded, however many renderer
	 * instances exist.
	 */
	private static boolean nativeLoaded = false;

	private String extraPath;

	private String filePath;
	/**
	 * render() sets this to null, and getPageCount dereferences it directly, so setListener must
	 * have run first.
	 */
	private K2Session renderer;

	/**
	 * A single thread, so document opens run one after another and off the caller's thread.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	public static final Parcelable.Creator<RenderingK2RenderV2> CREATOR = new Parcelable.Creator<RenderingK2RenderV2>() {
		@Override
		public RenderingK2RenderV2 createFromParcel(Parcel source) {
			return new RenderingK2RenderV2(source);
		}

		@Override
		public RenderingK2RenderV2[] newArray(int size) {
			return new RenderingK2RenderV2[size];
		}
	};

	@Override
	public void loadDocument(String filePath) {
		// Only stores the path; the file is opened later, in setListener.
		this.filePath = filePath;
	}

	@Override
	public void setListener(RenderCallback callback) {
		// The order matters: missing packs are reported first, both together, then storage
		// permission, and native code loads only after that. Each early exit returns without
		// touching the session.
		boolean needRenderLibrary = !isRenderLibraryInstalled();
		boolean needFontLibrary = !isFontLibraryInstalled();

		List<Library> libs = new ArrayList<Library>();
		if (needRenderLibrary) {
			libs.add(renderLibrary);
		}
		if (needFontLibrary) {
			libs.add(fontLibrary);
		}
		if (!libs.isEmpty()) {
			callback.onLibrariesNeeded(libs.toArray(new Library[0]));
			return;
		} else if (!hasStoragePermission()) {
			callback.onMessage(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			return;
		}

		// A failed load, including an Error such as UnsatisfiedLinkError, ends with onComplete and
		// no onStart.
		try {
			loadNativeLibrary();
		} catch (Exception e) {
			e.printStackTrace();
			callback.onComplete();
			return;
		} catch (Throwable e) {
			callback.onComplete();
			return;
		}

		// Bridges session events to the callback: a successful open starts the render, and any
		// open error ends it.
		K2Session.K2RenderListener k2l = new K2Session.K2RenderListener() {
			@Override
			public void onOpened() {
				callback.onStart();
			}

			@Override
			public void onError(int errorCode) {
				callback.onComplete();
			}
		};
		// K2Session is a singleton, so all renderer instances share one engine document.
		if (renderer == null) {
			renderer = K2Session.getInstance();
		}
		// Set on every call and before init, because openFile reads it when it later runs on the
		// executor.
		renderer.libDir = getInternalDir("lib_" + renderLibrary.name);
		renderer.setListener(k2l);
		// After construction or a teardown, init records the cache and fonts, then the file opens
		// asynchronously and onStart arrives on the executor thread. Later calls find the session
		// set up and start at once.
		if (!renderer.initialized) {
			// getMemoryBudget returns kB, so times 1024 gives bytes, e.g. 16384 kB becomes
			// 16777216.
			renderer.init(getMemoryBudget() * 1024, getCacheDir()
					.getAbsolutePath(), getFontPaths());
			executor.execute(new Runnable() {
				@Override
				public void run() {
					renderer.openFile(filePath);
				}
			});
		} else {
			callback.onStart();
		}
		// Set here on the caller's thread, not when the asynchronous open finishes.
		renderer.initialized = true;
	}

	/**
	 * Collects every file in the render library's external directory, then every file in the font
	 * library's directory if it exists, and moves the default font file to index 0.
	 */
	private String[] getFontPaths() {
		File renderLibFontDir = getExternalDir("lib_" + renderLibrary.name);
		File extraLibFontDir = getExternalDir("lib_" + fontLibrary.name);
		File[] renderLibFontsArr = renderLibFontDir.listFiles();
		File[] extraLibFontsArr = null;
		if (extraLibFontDir.exists()) {
			extraLibFontsArr = extraLibFontDir.listFiles();
		}

		String[] fontPaths = new String[renderLibFontsArr.length
				+ (extraLibFontsArr != null ? extraLibFontsArr.length : 0)];
		int ind = 0;
		// ind stays 0 if the default font is absent or already first, and then nothing is swapped.
		// Example: render fonts [a, default, b] plus extra [c] fill [a, default, b, c], then the
		// swap gives [default, a, b, c].
		for (int i = 0; i < fontPaths.length; i++) {
			if (i < renderLibFontsArr.length) {
				if ("DroidSansFull.ttf".equals(renderLibFontsArr[i].getName())) {
					ind = i;
				}
				fontPaths[i] = renderLibFontsArr[i].getAbsolutePath();
			} else {
				fontPaths[i] = extraLibFontsArr[i - renderLibFontsArr.length]
						.getAbsolutePath();
			}
		}
		// the default font goes first
		if (ind != 0) {
			String tmp = fontPaths[0];
			fontPaths[0] = fontPaths[ind];
			fontPaths[ind] = tmp;
		}
		return fontPaths;
	}

	@Override
	public void render() {
		System.out.println("!! rendering destroy");
		if (renderer != null) {
			synchronized (renderer) {
				if (renderer.initialized) {
					renderer.closeFile();
					renderer.destroy();
					renderer.initialized = false;
				}
			}
		}
		renderer = null;
	}

	@Override
	public int getPageCount() {
		return renderer.getPageCount();
	}

	@Override
	public void setPrintableArea(int width, int height, Rect printableArea) {
		// The printable-area options only appear when the printable area is smaller than the
		// sheet. A full-sheet area removes both, any other area adds whichever are missing, and
		// onUpdate fires only when the list changed.
		boolean redraw = false;
		super.setPrintableArea(width, height, printableArea);
		if (options == null) {
			options = new ArrayList<Option>();
		}
		if (printableArea.equals(new Rect(0, 0, width, height))) {
			redraw |= removeOption("printableArea");
			redraw |= removeOption("show_pr_area_margins");
		} else {
			if (!hasOption("printableArea")) {
				addOption("printableArea");
				redraw = true;
			}
			if (!hasOption("show_pr_area_margins")) {
				addOption("show_pr_area_margins");
				redraw = true;
			}
		}
		if (redraw) {
			doneCallback.onUpdate();
		}
	}

	@Override
	public List<Option> getOptions() {
		return options;
	}

	@Override
	public Pair<Integer, Integer> getPageSize(int page, int dpi) {
		// The session counts pages from 1, hence page + 1. Before a session is set up this returns
		// 0 x 0. The size is in pixels at dpi, e.g. a 612 x 792 point page at 150 dpi gives 1275 x
		// 1650, and that dpi stays set on the shared session.
		Pair<Integer, Integer> res;
		if (renderer != null && renderer.initialized) {
			renderer.setDisplayDpi(dpi);
			renderer.getPageImageSize(page + 1, 100);
			res = Pair.create(renderer.imageWidth, renderer.imageHeight);
		} else {
			res = Pair.create(0, 0);
		}
		return res;
	}

	@Override
	public PageSource createRenderTask(final int pageIndex,
			final int portraitWidth, final int landscapeWidth, final int dpi) {
		// Nothing is measured until getPicture runs.
		return new PageSource() {
			@Override
			public Picture getPicture() {
				Picture picture = null;
				int pageWidth;
				int pageHeight;
				// Uses whatever dpi the session last had; only the page's orientation is taken
				// from this size.
				synchronized (renderer) {
					try {
						renderer.getPageImageSize(pageIndex + 1, 100);
						pageWidth = renderer.imageWidth;
						pageHeight = renderer.imageHeight;
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}
				// A portrait page gets a portraitWidth x landscapeWidth box, and a landscape or
				// square page gets the swap.
				int width = pageWidth < pageHeight ? portraitWidth
						: landscapeWidth;
				int height = pageWidth < pageHeight ? landscapeWidth
						: portraitWidth;

				// When the page and the printable area differ in orientation, the area is turned a
				// quarter turn to match the page, so its height becomes the width to scale by.
				boolean needRotate = (pageWidth < pageHeight) ^ (printableWidth < printableHeight);
				int prWidth = needRotate ? printableHeight : printableWidth;

				RectF prArea = new RectF(0, 0, width, height);
				if (!printableArea.isEmpty()) {
					// ratio maps printable-area units onto the box width. E.g. a box 1000 wide
					// against a printable width of 500 gives 2, so an area left of 20 lands at 40.
					float ratio = (float) width / prWidth;
					if ((pageWidth < pageHeight) ^ (printableWidth < printableHeight)) {
						// In the rotated case, bottom and top measured back from the right edge
						// become left and right, and left and right become top and bottom.
						prArea.set(width - printableArea.bottom * ratio,
								printableArea.left * ratio, width
										- printableArea.top * ratio,
								printableArea.right * ratio);
					} else {
						prArea.set(printableArea.left * ratio,
								printableArea.top * ratio, printableArea.right
										* ratio, printableArea.bottom * ratio);
					}
				}
				// Both flags stay false when their option is absent, as after setPrintableArea
				// removed it for a full-sheet area.
				boolean fitToPrintableArea = false;
				for (Option o : options) {
					if (o.getKey().equals("printableArea")) {
						fitToPrintableArea = o.getSelectedValue().equals("fit_printable_area");
						break;
					}
				}
				boolean showPrintableAreaMarginsPreference = false;
				for (Option o : options) {
					if (o.getKey().equals("show_pr_area_margins")) {
						showPrintableAreaMarginsPreference = o.getSelectedValue().equals(
								"yes");
						break;
					}
				}

				// On OutOfMemoryError the dpi halves and the picture is retried, e.g. 300, 150,
				// 75, 37, with no further try once dpi is 50 or less. Any other exception gives up
				// at once and returns null.
				int paintDPI = dpi;
				do {
					try {
						RenderingV2.collectGarbage();
						synchronized (renderer) {
							renderer.setDisplayDpi(paintDPI);
							renderer.getPageImageSize(pageIndex + 1, 100);
							// PagePicture records only sizes and flags; page pixels are produced
							// later, in drawPage.
							picture = new PagePicture(pageIndex + 1, renderer.imageWidth,
									renderer.imageHeight, paintDPI, portraitWidth,
									landscapeWidth, prArea, fitToPrintableArea,
									showPrintableAreaMarginsPreference);
						}
					} catch (Exception e) {
						e.printStackTrace();
						break;
					} catch (OutOfMemoryError err) {
						if (paintDPI > 50) {
							paintDPI = paintDPI / 2;
						} else {
							break;
						}
					}
				} while (picture == null);
				return picture;
			}
		};
	}

	/**
	 * A Picture that draws its page on demand from the shared session instead of replaying
	 * recorded commands. Its size follows the page orientation: landscape swaps the two sheet
	 * widths.
	 */
	public class PagePicture extends Picture {

		private int dpi;
		private RectF printableArea;
		private int portraitWidth;
		private int landscapeWidth;
		private int pageWidth;
		private int pageHeight;
		private int pageIndex;
		private boolean showMargins;
		private boolean clipToPrintableArea;
		private boolean landscape;

		public PagePicture(int pageIndex, int pageWidth, int pageHeight,
				int dpi, int portraitWidth, int landscapeWidth,
				RectF printableArea, boolean clipToPrintableArea,
				boolean showMargins) {
			super();
			this.pageIndex = pageIndex;
			this.pageWidth = pageWidth;
			this.pageHeight = pageHeight;
			this.dpi = dpi;
			// A square page counts as portrait here.
			this.landscape = pageWidth > pageHeight;
			this.portraitWidth = portraitWidth;
			this.landscapeWidth = landscapeWidth;
			this.printableArea = printableArea;
			this.clipToPrintableArea = clipToPrintableArea;
			this.showMargins = showMargins;
		}

		@Override
		public int getWidth() {
			return landscape ? landscapeWidth : portraitWidth;
		}

		@Override
		public int getHeight() {
			return landscape ? portraitWidth : landscapeWidth;
		}

		@Override
		public void draw(Canvas canvas) {
			drawPage(canvas, true);
		}

		/**
		 * With fixDPU true the paint dpi is brought down to at most the dpi the picture was built
		 * with; with false it stays at the fitted dpi with 100 units per inch.
		 */
		public void drawPage(Canvas canvas, boolean fixDPU) {
			canvas.save();
			try {
				float sx = 1;
				float sy = 1;
				float pWidth = getWidth();
				float pHeight = getHeight();

				int dpu = 100;
				// realDPI is the dpi that fits the page into the box, times dpu. E.g. a 1275-pixel
				// width at 150 dpi is 8.5 inches, so a 2550 box gives 2550 * 100 / 8.5 = 30000,
				// and paintDPI is 300.
				float realDPI = Math.min(pWidth * dpu
						/ ((float) pageWidth / dpi), pHeight * dpu
						/ ((float) pageHeight / dpi));
				int paintDPI = (int) Math.round(realDPI / dpu);
				// double the units until the paint DPI does not exceed the page DPI
				if (fixDPU) {
					// Continuing that example with dpi 150: dpu 100 gives 300, and dpu 200 gives
					// 150, which ends the loop.
					for (dpu = 100;; dpu *= 2) {
						paintDPI = (int) Math.round(realDPI / dpu);
						if (paintDPI <= dpi) {
							break;
						}
					}
				}

				// One-element holders for the image size; they stay 0 if the session is not
				// initialized.
				int[] bW = new int[1];
				int[] bH = new int[1];
				synchronized (renderer) {
					if (renderer != null && renderer.initialized) {
						renderer.setDisplayDpi(paintDPI);
						renderer.getPageImageSize(pageIndex, 100);
						bW[0] = renderer.imageWidth;
						bH[0] = renderer.imageHeight;
					}
					int w = bW[0];
					int h = bH[0];

					// When fitting to the printable area, the origin moves to the area and a
					// uniform scale shrinks the box into it; taking the smaller ratio keeps the
					// aspect.
					if (clipToPrintableArea)
						canvas.translate(printableArea.left, printableArea.top);
					if (clipToPrintableArea) {
						sx = printableArea.width() / pWidth;
						sy = printableArea.height() / pHeight;
					}
					float s = Math.min(sx, sy);
					canvas.scale(s, s);

					// Then page pixels are scaled onto the box by the smaller ratio, e.g. 1275
					// pixels into a 2550 box doubles them.
					sx = pWidth / w;
					sy = pHeight / h;
					s = Math.min(sx, sy);
					canvas.scale(s, s);

					// White first, so anything the bitmaps leave uncovered prints as blank paper.
					canvas.drawColor(0xffffffff);

					Paint paint = createPaint();

					// The strip height starts at the whole page, and each halving redraws from the
					// top, e.g. 1650, then 825, then 412.
					int bh = h;

					// render in horizontal strips, halving the strip height on out of memory
					while (true) {
						try {
							Bitmap bitmap = Bitmap.createBitmap(w, bh,
									Bitmap.Config.ARGB_8888);

							// Each strip spans the full width, so the inner loop makes one pass
							// per strip, and the one bitmap is reused for every strip.
							for (int top = 0; top < h; top += bh) {
								for (int left = 0; left < w; left += w) {
									int bw = w;
									int th = bh;
									if (left + w > w) {
										bw = w - left;
									}
									if (top + bh > h) {
										th = h - top;
									}
									if (bw < w && th < bh) {
										bitmap = Bitmap.createBitmap(bw, th,
												Bitmap.Config.ARGB_8888);
									}
									if (renderer != null && renderer.initialized) {
										// Fills the bitmap with the page region starting at left,
										// top, then draws it at that offset in page pixels, which
										// the canvas scales.
										renderer.createPageImage(pageIndex,
												100, left, top, bitmap);
										canvas.drawBitmap(bitmap, left, top,
												paint);
									}
								}
							}
						} catch (OutOfMemoryError e) {
							bh = bh / 2;
							continue;
						}
						break;
					}
				}
			} catch (Exception e) {
			}
			// Restored even when drawing failed, so the margin masks below use the unscaled box
			// coordinates.
			canvas.restore();
			// Paints white over the four bands outside the printable area, hiding anything drawn
			// there.
			if (showMargins) {
				canvas.save();
				Paint paint = createPaint();
				paint.setColor(0xFFFFFFFF);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(0, 0, getWidth(), printableArea.top, paint);
				canvas.drawRect(0, 0, printableArea.left, getHeight(), paint);
				canvas.drawRect(0, printableArea.bottom, getWidth(),
						getHeight(), paint);
				canvas.drawRect(printableArea.right, 0, getWidth(),
						getHeight(), paint);
				canvas.restore();
			}
		}
	}

	/**
	 * The render engine as this renderer drives it (one shared document, a display dpi, the size of
	 * a page image at that dpi), carried out by the app's K2Render: pages here count from 1, as the
	 * engine's own calls do, K2Render's from 0; K2Render measures pages at 72 dpi.
	 */
	static class K2Session {

		interface K2RenderListener {
			/** The document is open and analysed. */
			void onOpened();

			/** The document could not be opened (K2Render's result code). */
			void onError(int errorCode);
		}

		private static final K2Session instance = new K2Session();

		/**
		 * Set and cleared by the renderer, not by the session itself.
		 */
		boolean initialized;
		/**
		 * Output of getPageImageSize, read right after that call. The session is shared, so render
		 * tasks hold its lock between the call and the read.
		 */
		int imageWidth;
		int imageHeight;
		File libDir;

		private K2RenderListener listener;
		private String cacheDir;
		private File[] fontFiles;
		/**
		 * Scales page sizes, which the engine reports at 72 dpi, so 72 keeps them at 1:1.
		 */
		private int dpi = 72;

		private K2Session() {
		}

		static K2Session getInstance() {
			return instance;
		}

		void setListener(K2RenderListener listener) {
			this.listener = listener;
		}

		/**
		 * K2Render sizes its image cache itself, so the memory budget is not passed on.
		 */
		void init(int memoryBytes, String cacheDir, String[] fontPaths) {
			this.cacheDir = cacheDir;
			// Fonts are only recorded here; the engine receives them when openFile runs.
			fontFiles = new File[fontPaths.length];
			for (int i = 0; i < fontPaths.length; i++) {
				fontFiles[i] = new File(fontPaths[i]);
			}
		}

		/**
		 * Blocks until the engine has analysed the file, then tells the listener.
		 */
		void openFile(String filePath) {
			// Runs on the renderer's executor, so the listener is called from that thread. It is
			// read once into a local, so the same listener is checked and called.
			int result = K2Render.openDocument(libDir, fontFiles, new File(cacheDir), new File(filePath), null);
			K2RenderListener l = listener;
			if (l != null) {
				if (result == K2Render.RESULT_OK) {
					l.onOpened();
				} else {
					l.onError(result);
				}
			}
		}

		void closeFile() {
			K2Render.closeDocument();
		}

		/** closeFile already released the engine's viewer. */
		void destroy() {
		}

		int getPageCount() {
			return K2Render.getPagesCount();
		}

		void setDisplayDpi(int dpi) {
			this.dpi = dpi;
		}

		/** Sets imageWidth and imageHeight to the page's size in pixels at the display dpi. */
		void getPageImageSize(int page, int format) {
			// Integer math truncates, and format is not used. E.g. 595 points at 100 dpi is 59500
			// / 72, which becomes 826.
			imageWidth = K2Render.getPageWidth(page - 1) * dpi / 72;
			imageHeight = K2Render.getPageHeight(page - 1) * dpi / 72;
		}

		/**
		 * Draws the part of the page image (at the display dpi) whose top left corner is x, y into
		 * bitmap.
		 */
		int createPageImage(int page, int format, int x, int y, Bitmap bitmap) {
			// Recomputes the size so the engine gets the full page size at the current dpi along
			// with the region offset x, y.
			getPageImageSize(page, format);
			K2Render.renderPageToBitmap(page - 1, bitmap, x, y, imageWidth, imageHeight);
			return 0;
		}
	}

	private void loadNativeLibrary() {
		// Loads the same file that isRenderLibraryInstalled found. System.load throws an Error for
		// an unloadable file, and setListener catches it.
		File libpath = getInternalDir("lib_" + renderLibrary.name);
		File renderLib = new File(libpath, renderLibrary.fileName);
		if (!nativeLoaded) {
			System.load(renderLib.getAbsolutePath());
			nativeLoaded = true;
		}
		collectGarbage();
	}

	// in kB: the larger of the available memory and the total memory minus 64 MB, at least 16 MB
	private int getMemoryBudget() {
		int res = 0;
		int total = 0;
		try {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			if (activityManager != null) {
				ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(memoryInfo);
				// availMem is in bytes; dividing by 1024 gives kB, the unit /proc/meminfo uses.
				res = (int) (memoryInfo.availMem / 1024);
			}

			DataInputStream in;
			in = new DataInputStream(new FileInputStream("/proc/meminfo"));

			String line;
			// Takes the text between the colon and kB on a line such as "MemTotal: 3809468 kB".
			while ((line = in.readLine()) != null) {
				if (line.startsWith("MemTotal:")) {
					int iValue = line.indexOf(":");
					int iSuffix = line.indexOf("kB");
					// A line with no colon after its start, or no kB after the colon, ends the
					// scan with total still 0.
					if (iValue <= 0 || iSuffix <= iValue) {
						break;
					}
					String value = line.substring(iValue + 1, iSuffix)
							.trim();
					total = Integer.parseInt(value);
					break;
				}
			}

			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure only the available memory counts.
			total = 0;
		}
		// Example: 1,000,000 kB available and 3,000,000 kB total give 3,000,000 - 65,536 =
		// 2,934,464 kB.
		if (total != -1 && total - 64 * 1024 > res) {
			res = total - 64 * 1024;
		}
		// Even a device reporting nothing still gets 16384 kB.
		if (res < 16 * 1024) {
			res = 16 * 1024;
		}
		return res;
	}

	private boolean hasStoragePermission() {
		return true;
	}

	private boolean isRenderLibraryInstalled() {
		// Installed means the version saved under the library's name matches, the native file
		// exists internally and the default font file exists externally.
		boolean res = false;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (prefs.getString(renderLibrary.name, "")
				.equals(renderLibrary.version)) {
			File libDir = getInternalDir("lib_" + renderLibrary.name);
			File libFile = new File(libDir, renderLibrary.fileName);
			if (libFile.exists()) {
				File extFontDir = getExternalDir("lib_" + renderLibrary.name);
				File extFontFile = new File(extFontDir, "DroidSansFull.ttf");
				if (extFontFile.exists()) {
					res = true;
				}
			}
		}
		return res;
	}

	private boolean isFontLibraryInstalled() {
		// Needs the matching saved version and every listed font present; the first missing file
		// ends the check.
		boolean res = false;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (prefs.getString(fontLibrary.name, "").equals(
				fontLibrary.version)) {
			boolean fontsExists = true;
			File libFontDir = getExternalDir("lib_" + fontLibrary.name);
			for (String fontFileName : fontFileNames) {
				File fontFile = new File(libFontDir, fontFileName);
				if (!fontFile.exists()) {
					fontsExists = false;
					break;
				}
			}
			if (fontsExists) {
				res = true;
			}
		}
		return res;
	}

	/**
	 * Filtering smooths the scaled page bitmaps, while anti-aliasing and dithering stay off.
	 */
	public static final Paint createPaint() {
		Paint paint = new Paint();
		paint.setAntiAlias(false);
		paint.setLinearText(true);
		paint.setSubpixelText(true);
		paint.setFilterBitmap(true);
		paint.setDither(false);
		return paint;
	}

	public RenderingK2RenderV2() {
	}

	protected RenderingK2RenderV2(Parcel in) {
		super(in);
		System.out.println("!! from parcel k2rend");
		// Reads in the same order writeToParcel writes, after the base class's part.
		filePath = in.readString();
		extraPath = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		System.out.println("!! writeToParcel k2rend");
		// Only the paths are written, so a recreated renderer starts with no renderer field and
		// needs setListener before use.
		dest.writeString(filePath);
		dest.writeString(extraPath);
	}
}

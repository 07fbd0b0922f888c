/*
 * Sits between the preview screen on one side and the renderer and the current printer on the
 * other. It opens the document, keeps the page size in step with the printer's paper, draws pages
 * for the screen and builds a print job from them. The order of calls matters: setActivity
 * supplies the context that refresh, getPage and printing use, setHandler sets where every report
 * goes, and initialize or reload then opens the document. Printing needs the renderer to have
 * started, which sets ready. Every report goes through send, sendPage or sendError, and each of
 * them drops the report while no handler is set.
 */
package com.torrofen.printhand.print.preview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.util.SparseBooleanArray;

import com.torrofen.download.Downloader;
import com.torrofen.intentapi.Result;
import com.torrofen.printhand.App;
import com.torrofen.printhand.preview.v2.OptionsManager;
import com.torrofen.printhand.rendering.PageSource;
import com.torrofen.printhand.rendering.RendererFactory;
import com.torrofen.printhand.rendering.RenderingV2;
import com.torrofen.printhand.rendering.options.Option;
import com.torrofen.printhand.rendering.utils.Library;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.DriverContext;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.core.Printer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import logging.ErrorLogger;

/**
 * The older V2 preview's controller: opens the document with a RenderingV2 renderer, follows the
 * older engine's current printer (its paper sets the page size), hands out the pages and prints
 * them. It reports to the screen's handler with these message codes: 1 image updated, 2 options
 * updated, 3 ready, 4 error, 6 library needed (obj "fonts" when only the fonts are missing),
 * 11/12/13 show/update/hide progress, 14 library installed, 15 library install failed,
 * 16 no printer set up, 18 premium needed (print test offered), 21 print start, 22 job sending,
 * 23 page prepared, 24 page progress, 25 job sent, 26 print finished (obj Pair of Result and
 * "range used", arg1 pages, arg2 pages printed). Parcelable, so it travels to the options screen
 * and back.
 */
public class PageController implements Parcelable {

	/**
	 * Set by the screen. It is null until then, and reports made in the meantime are lost.
	 */
	private Handler handler;
	/**
	 * The application context, so a kept controller holds no reference to the activity.
	 */
	private Context context;
	private RenderingV2 renderer;
	private PrinterBase printer;

	private String sourceType;
	private String sourcePath;
	private String sourceName;
	private ContextType jobType = ContextType.FILES;
	private String password;

	/**
	 * The renderer's default page, used until refresh reads a printer's paper. refresh compares
	 * the new size against these fields to decide whether the pages must be redrawn.
	 */
	private int width = RenderingV2.pageWidth;
	private int height = RenderingV2.pageHeight;
	private Rect bounds = new Rect(0, 0, RenderingV2.pageWidth, RenderingV2.pageHeight);

	/**
	 * True from the renderer's onStart until release, and false again after the controller comes
	 * back from a parcel.
	 */
	private boolean ready;
	/**
	 * Filled by onLibrariesNeeded, and installLibraries picks from it; an empty array means there
	 * is nothing to install.
	 */
	private Library[] neededLibraries = new Library[0];
	/**
	 * Volatile because cancelPrint and the job's isCancelled checks may run on different threads,
	 * and each read must see the latest write.
	 */
	private volatile boolean printCancelled;

	/**
	 * Reads the intent the way IntentParser does, except that an unknown context type keeps the
	 * field's FILES default.
	 */
	public PageController(Intent intent) {
		sourceType = intent.getStringExtra("type");
		sourcePath = intent.getStringExtra("path");
		if (sourcePath == null) {
			Uri data = intent.getData();
			if (data != null && (data.getScheme() == null || "file".equals(data.getScheme()))) {
				sourcePath = data.getPath();
			}
		}
		sourceName = intent.getStringExtra("title");
		if (sourceName == null && sourcePath != null) {
			sourceName = new File(sourcePath).getName();
		}
		Object type = intent.getSerializableExtra("context_type");
		if (type instanceof ContextType) {
			jobType = (ContextType) type;
		}
	}

	public void setActivity(Activity activity) {
		context = activity.getApplicationContext();
		if (renderer != null) {
			// The renderer gets the activity itself, while the controller keeps only its
			// application context.
			renderer.setContext(activity);
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/** The document to preview: its kind ("type" extra) and its path. A new path opens it anew. */
	public void setSource(String type, String source) {
		// Only a non-null path that differs from the current one counts, so setting the same path
		// again, or null, keeps the open renderer. Example: "a.pdf" followed by "b.pdf" releases
		// it.
		boolean changed = source != null && !source.equals(sourcePath);
		sourceType = type;
		if (source != null) {
			sourcePath = source;
			// A name that is already set, for example from the title, is kept.
			if (sourceName == null) {
				sourceName = new File(source).getName();
			}
		}
		if (changed) {
			release();
		}
	}

	/** The password of a protected document, used when the document is opened again. */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	/** Opens the document ({@code force}: again, even when it is open) and starts rendering it. */
	public void initialize(boolean force) {
		// A forced open drops the renderer first, so the branch below makes a new one.
		if (force) {
			release();
		}
		if (renderer == null) {
			if (sourcePath == null) {
				// Nothing to open: error code 0, marked as not coming from the renderer.
				sendError(0, false);
				return;
			}
			renderer = RendererFactory.create(sourcePath);
			renderer.setOptionsManager(new OptionsManager(sourcePath));
			renderer.setSourceName(sourceName);
		}
		// The context is passed again on every open, including to a renderer restored from a
		// parcel.
		if (context != null) {
			renderer.setContext(context);
		}
		// The first listener reports a redrawn image (1) and the second reports changed options
		// (2).
		renderer.setCallbacks(new RenderingV2.UpdateListener() {
			@Override
			public void onUpdate() {
				send(1);
			}
		}, new RenderingV2.UpdateListener() {
			@Override
			public void onUpdate() {
				send(2);
			}
		});
		// The paper is read before progress is shown and rendering starts, so the first pages
		// already use the printer's size.
		refresh();
		send(11);
		renderer.setListener(new RenderingV2.RenderCallback() {
			@Override
			public void onStart() {
				// ready is set before 3 is sent, so the screen's reaction to 3 finds isReady true.
				ready = true;
				send(13);
				send(3);
			}

			@Override
			public void onComplete() {
				send(13);
			}

			@Override
			public void onMessage(String... messages) {
				send(13);
				// The renderer's messages are not passed on; the screen gets only error 0, marked
				// as coming from the renderer.
				sendError(0, true);
			}

			@Override
			public void onLibrariesNeeded(Library[] libraries) {
				neededLibraries = libraries;
				// Starts true only for a non-empty list and drops to false at the first library
				// that is not a font. So [font library] gives "fonts", while [font library,
				// rendering library] or [] give null.
				boolean onlyFonts = libraries.length > 0;
				for (Library library : libraries) {
					if (!isFontLibrary(library)) {
						onlyFonts = false;
					}
				}
				send(13);
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(6, onlyFonts ? "fonts" : null));
				}
			}
		});
	}

	/** Reads the current printer again; its paper becomes the page size (the pages are redrawn when it changed). */
	public void refresh() {
		// Without a ready printer, the default size below stays in force.
		printer = ((App) context.getApplicationContext()).getPrintersManager().getReadyPrinter();
		int w = RenderingV2.pageWidth;
		int h = RenderingV2.pageHeight;
		Rect b = new Rect(0, 0, w, h);
		if (printer != null) {
			try {
				// The job's context is selected first so that getDriverContext describes the paper
				// for this kind of job.
				printer.selectContext(jobType);
				DriverContext paper = printer.getDriverContext();
				w = paper.getPaperWidth();
				h = paper.getPaperHeight();
				b = paper.getPrintableArea();
			} catch (Exception e) {
				// A failing printer is only reported; the size keeps the defaults or the values
				// read before the failing call.
				ErrorLogger.report(e);
			}
		}
		// Example: for a ready preview at the default size whose printer reports a wider paper,
		// changed is true and 1 is sent. Before onStart no redraw is sent, because the first
		// render already uses the new size.
		boolean changed = w != width || h != height || !b.equals(bounds);
		width = w;
		height = h;
		bounds = b;
		if (renderer != null) {
			renderer.setPrintableArea(width, height, bounds);
		}
		if (changed && ready) {
			send(1);
		}
	}

	/**
	 * Opens the document again ({@code force}), attaches to it when this controller is not ready
	 * (new, or come back from a parcel: the renderer then takes up its open document again), or
	 * else only reads the printer again.
	 */
	public void reload(boolean force) {
		// Also opens the document when the renderer has not started yet, which covers a controller
		// restored from a parcel.
		if (force || renderer == null || !ready) {
			initialize(force);
		} else {
			refresh();
		}
	}

	/** Ends the rendering and frees the renderer. */
	public void release() {
		ready = false;
		if (renderer != null) {
			renderer.render();
			renderer = null;
		}
	}

	public boolean isReady() {
		return ready && renderer != null;
	}

	public boolean hasPrinter() {
		return printer != null;
	}

	public int getPageCount() {
		return renderer != null ? renderer.getPageCount() : 0;
	}

	/** Height over width of the page (the printer's paper). */
	public float getPageRatio() {
		// Example: 595 by 842 gives about 1.415, and a zero width gives 1 instead of dividing by
		// zero.
		return width > 0 ? ((float) height) / width : 1F;
	}

	/** Page {@code pageNum} drawn at the screen's size ({@code hq}: at twice the size). */
	public PageSource getPage(int pageNum, boolean hq) {
		// Sized from the display's full pixel size: 1080 by 2340 becomes 2160 by 4680 with hq.
		int w = context.getResources().getDisplayMetrics().widthPixels;
		int h = context.getResources().getDisplayMetrics().heightPixels;
		if (hq) {
			w = 2 * w;
			h = 2 * h;
		}
		return renderer.createRenderTask(pageNum, w, h, 100);
	}

	/** The options of the current printer (none without one). */
	public List<com.torrofen.printservice.Option> getPrinterOptions() {
		return printer != null ? printer.getOptionList() : new ArrayList<com.torrofen.printservice.Option>();
	}

	/** The document's rendering options (orientation, scale ...). */
	public List<Option> getRenderOptions() {
		return renderer != null ? renderer.getOptions() : new ArrayList<Option>();
	}

	/** Chooses a rendering option's value; the pages are drawn again. */
	public void setRenderOption(Option option, int index) {
		if (renderer != null) {
			renderer.setOptionValue(option, index);
		}
	}

	/** Chooses a printer option's value; the printer (its paper) is read again. */
	public void setPrinterOption(com.torrofen.printservice.Option option, com.torrofen.printservice.OptionValue value) {
		if (printer == null) {
			return;
		}
		try {
			printer.setOptionValue(option, value);
		} catch (Exception e) {
			ErrorLogger.report(e);
		}
		// Sent as an options update even when setting the value failed, and the printer is then
		// read again because the option can change the paper.
		send(2);
		refresh();
	}

	private static boolean isFontLibrary(Library library) {
		// Any library whose name contains "font", in any letter case, counts as fonts; a library
		// with no name counts as a rendering library.
		return library.name != null && library.name.toLowerCase(java.util.Locale.ROOT).contains("font");
	}

	/**
	 * Downloads the libraries the renderer asked for: the fonts when {@code fonts}, the rendering
	 * libraries when {@code render} ({@code alternative}: the renderer's alternative build, which
	 * comes from the same place). Reports 11/12/13 and then 14, or 15 on a failure.
	 */
	public void installLibraries(final boolean fonts, final boolean render, final boolean alternative) {
		final List<Library> chosen = new ArrayList<Library>();
		for (Library library : neededLibraries) {
			// A font library is taken when fonts is true, and any other library when render is
			// true.
			if (isFontLibrary(library) ? fonts : render) {
				chosen.add(library);
			}
		}
		// Downloading blocks, so it runs on its own thread; its reports still reach the handler's
		// thread as messages.
		new Thread() {
			@Override
			public void run() {
				send(11);
				Downloader downloader = new Downloader(context, "PH");
				try {
					for (Library lib : chosen) {
						downloader.download("lib", lib.name, lib.version, lib.url, lib.fileName, new Downloader.ProgressListener() {
							@Override
							public void onProgress(int progress) {
								if (handler != null) {
									handler.sendMessage(handler.obtainMessage(12, progress, 0));
								}
							}
						});
						// The installed version is stored under the library's name with commit, so
						// it is on disk before 14 is sent. A failed download stops the loop: later
						// libraries stay uninstalled, while earlier ones keep their entries.
						PreferenceManager.getDefaultSharedPreferences(context).edit().putString(lib.name, lib.version).commit();
					}
					send(13);
					send(14);
				} catch (Exception e) {
					ErrorLogger.report(e);
					send(13);
					send(15);
				}
			}
		}.start();
	}

	/** Printing is blocked for unpaid users (the premium gate). */
	private boolean isPrintingBlocked() {
		return !((App) context.getApplicationContext()).getRenderSession().isPremium();
	}

	/**
	 * Prints the pages checked in the page list (all of them when none is checked) on the current
	 * printer; without a printer the screen is asked to set one up, unpaid users get the print-test
	 * offer.
	 */
	public void print(SparseBooleanArray checked) {
		// Read again first, so the checks and the job use the current printer and paper.
		refresh();
		// A core Printer that is not ready counts the same as no printer.
		if (printer == null || (printer instanceof Printer && !((Printer) printer).isReady())) {
			send(16);
			return;
		}
		if (isPrintingBlocked()) {
			send(18);
			return;
		}
		// If the renderer has not started, nothing is sent.
		if (!isReady()) {
			return;
		}
		final List<Integer> pages = new ArrayList<Integer>();
		int count = getPageCount();
		if (checked != null) {
			for (int i = 0; i < count; i++) {
				if (checked.get(i)) {
					pages.add(i);
				}
			}
		}
		// Example with 5 pages: checking pages 1 and 3 gives pages [1, 3] and rangeUsed true,
		// while checking all five, or none, gives all pages and false.
		final boolean rangeUsed = !pages.isEmpty() && pages.size() < count;
		if (pages.isEmpty()) {
			for (int i = 0; i < count; i++) {
				pages.add(i);
			}
		}
		// Reached only when the document has no pages, which is reported as 27.
		if (pages.isEmpty()) {
			send(27);
			return;
		}
		send(21);
		// Read once, so every page's fragments use the same resolution.
		final DriverContext paper = printer.getDriverContext();
		Vector<PageRenderer> renderers = new Vector<PageRenderer>();
		for (final int page : pages) {
			renderers.add(new PageRenderer() {
				// Made once per page and kept until the job calls release.
				private Picture picture;

				@Override
				public Picture renderPicture() {
					if (picture == null) {
						// Uses the controller's renderer and page size as they are when the job
						// first asks for this page.
						picture = renderer.createRenderTask(page, width, height, 72).getPicture();
					}
					return picture;
				}

				@Override
				public Bitmap renderFragment(Rect clip) {
					// At least 1 by 1, because Android rejects a bitmap with a zero side. White
					// fills the background, so areas the picture does not cover come out white
					// rather than transparent.
					Bitmap bitmap = Bitmap.createBitmap(Math.max(1, clip.width()), Math.max(1, clip.height()), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					canvas.drawColor(Color.WHITE);
					// Shifted so the clip's top-left corner lands at the bitmap's origin, then
					// scaled on each axis by the resolution over 72, with the resolution clamped
					// to at least 1: at 300 the factor is about 4.17.
					canvas.translate(-clip.left, -clip.top);
					canvas.scale(Math.max(1, paper.getHorizontalResolution()) / 72F, Math.max(1, paper.getVerticalResolution()) / 72F);
					Picture p = renderPicture();
					if (p != null) {
						canvas.drawPicture(p);
					}
					return bitmap;
				}

				@Override
				public void release() {
					picture = null;
				}
			});
		}
		// Reset for each job, so cancelling an earlier job does not stop this one.
		printCancelled = false;
		printer.print(sourceName != null ? sourceName : "document", renderers, 1, new JobMonitor() {
			@Override
			public void start() {
			}

			@Override
			public void startPage(int page) {
				// The monitor counts pages from 0 and the screen from 1, so the first page is sent
				// as 1.
				sendPage(23, page + 1, 0);
			}

			@Override
			public void setPageProgress(int page, int progress) {
				sendPage(24, page + 1, progress);
			}

			@Override
			public void startSending() {
				send(22);
			}

			@Override
			public void finishSending() {
				send(25);
			}

			@Override
			public void finish(Result result, int pagesCount, int printed) {
				if (handler != null) {
					// arg1 carries the job's page count and arg2 the pages printed; the Pair adds
					// whether only the checked pages were sent.
					Message m = handler.obtainMessage(26, pagesCount, printed, new Pair<Result, Boolean>(result, rangeUsed));
					handler.sendMessage(m);
				}
			}

			@Override
			public boolean isCancelled() {
				return printCancelled;
			}
		});
	}

	/** Stops the job being printed at its next step. */
	public void cancelPrint() {
		printCancelled = true;
	}

	private void send(int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	private void sendPage(int what, int pageNum, int percent) {
		if (handler != null) {
			Message m = handler.obtainMessage(what);
			Bundle data = new Bundle();
			data.putInt("page_num", pageNum);
			data.putInt("percent", percent);
			m.setData(data);
			handler.sendMessage(m);
		}
	}

	private void sendError(int code, boolean fromRenderer) {
		if (handler != null) {
			Message m = handler.obtainMessage(4);
			Bundle data = new Bundle();
			data.putInt("error", code);
			// The flag tells the screen a renderer message (true) apart from a document that could
			// not be opened (false).
			data.putBoolean("is_k2render", fromRenderer);
			m.setData(data);
			handler.sendMessage(m);
		}
	}

	// Parcelable: the document, the job's context, the page size and the open renderer.

	protected PageController(Parcel in) {
		// Reads the fields in exactly the order writeToParcel writes them.
		sourceType = in.readString();
		sourcePath = in.readString();
		sourceName = in.readString();
		jobType = (ContextType) in.readSerializable();
		password = in.readString();
		width = in.readInt();
		height = in.readInt();
		bounds = in.readParcelable(Rect.class.getClassLoader());
		renderer = in.readParcelable(RenderingV2.class.getClassLoader());
		// A renderer from a parcel has to be attached to its document again (initialize) before
		// pages can be drawn, so the controller starts as not ready.
		if (renderer != null) {
			// The saved ready flag is read only to stay in step with the writer, then discarded.
			in.readInt();
		}
		ready = false;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(sourceType);
		out.writeString(sourcePath);
		out.writeString(sourceName);
		out.writeSerializable(jobType);
		out.writeString(password);
		out.writeInt(width);
		out.writeInt(height);
		out.writeParcelable(bounds, flags);
		out.writeParcelable(renderer, flags);
		// The ready flag is written only when there is a renderer, and the reading constructor
		// depends on the same condition to know whether to read it.
		if (renderer != null) {
			out.writeInt(ready ? 1 : 0);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<PageController> CREATOR = new Creator<PageController>() {
		@Override
		public PageController createFromParcel(Parcel in) {
			return new PageController(in);
		}

		@Override
		public PageController[] newArray(int size) {
			return new PageController[size];
		}
	};
}

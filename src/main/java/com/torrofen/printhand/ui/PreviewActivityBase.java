/*
 * Builds the shared preview screen. onCreate sets up the orientation and margin rows and the
 * dashboards, and onResume picks up the changes other screens flag in the static fields, then
 * reads the paper again and redraws. Pages are drawn through the subclass's renderers on one
 * background thread into an image list, and a generation counter drops work from older redraws.
 * The print button checks for a printer and for premium, then opens the pages dialog. Its answer
 * selects pages, groups them per sheet and hands the renderers to the current printer, with a
 * JobMonitor that reports progress and cancellation back on the main thread.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.intentapi.Result;
import com.torrofen.printhand.App;
import com.torrofen.printhand.PrintHandConfig;
import util.NameValuePair;
import com.torrofen.printhand.ui.dialog.DialogFragmentPages;
import com.torrofen.printhand.ui.dialog.DialogFragmentPrintTest;
import com.torrofen.printhand.ui.widget.OptionView;
import com.torrofen.printservice.DriverContext;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrinterBase;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.ErrorLogger;

/**
 * Base of the older generation's preview screens (BasePreviewActivity in some of them): a
 * dashboard with the document's name and the print button, the page options (orientation,
 * margins), the pages drawn by the subclass's renderers, and printing those pages on the older
 * engine's current printer (App.printersManager) once the premium check passes; unpaid users get
 * DialogFragmentPrintTest, whose other way out is the free test page.
 */
public abstract class PreviewActivityBase extends HostActivity {

	/** The picture of one page handed to ActivityPagePreview, which takes it and clears it. */
	public static Picture previewPicture;

	/** Set by the options screens when an option changed; the preview redraws on resume. */
	public static boolean optionsChanged;
	/**
	 * Asks for a redraw on the next resume and is handled there like the other flags.
	 */
	public static boolean pendingRefresh;
	/** Set by the drivers browser when the printer's driver changed; the preview redraws on resume. */
	public static boolean refreshOnResume;
	/** Set by the options screens: the printer, its paper or the document options changed. */
	public static boolean printerChanged;
	public static boolean paperChanged;
	public static boolean documentChanged;
	/** Set by the scan options: the pages are drawn again / the document is read again on resume. */
	public static boolean refreshPreview;
	public static boolean reloadDocument;
	/** Set by the scan preview: scan settings to apply to the printer, and a preview or a save still to do. */
	public static boolean pendingScan;
	public static boolean pendingPreview;
	public static boolean pendingSave;
	/** Set while the pages are not to be drawn at all (the screen only prints). */
	public static boolean previewDisabled;

	/** The application, for code of the older screens that has no context at hand. */
	public static Context appContext;

	/** The paper of the current printer, in points (1/72 inch); Letter until a printer tells. */
	protected static int paperWidth = 612;
	/**
	 * Static, so every preview screen shares the last paper read. readPaperSize leaves both values
	 * as they were when no printer is ready or reading fails.
	 */
	protected static int paperHeight = 792;

	/** What is previewed ("type" extra: files, gmail, emails, evernote, web ...) and how the dashboard names it. */
	protected String type;
	protected String title;
	protected String fromDate;
	protected String sourceType;
	protected String filePath;
	protected String fileTitle;
	protected String docType;
	protected String docTitle;

	/** True once the screen is finishing; late loaders then leave it alone. */
	protected boolean closing;
	/** True once an automatic print (the "auto_print" extra) has been started. */
	protected boolean printStarted;

	/** Width over height of the page, as the subclass works it out in recalculatePageSize. */
	protected float pageAspectRatio = 612F / 792F;

	/** Width in pixels the page images can take on the screen. */
	protected int availableWidth;

	/**
	 * Page count reported by the subclass and read by selectedPages, refreshPreview and the print
	 * dialog. At 0 the page list stays empty and every print stops at the no-pages message.
	 */
	protected int totalPages;

	/** The page options shown under the dashboard: orientation and, when the printer has margins, the margins. */
	protected List<NameValuePair> marginOptions = new ArrayList<NameValuePair>();
	/**
	 * The margins row. onCreate starts it at index 2, and loadOptions may move it to a saved
	 * index.
	 */
	protected NameValuePair marginOption;
	/** The options a subclass may put in its list: orientation, scale to the printable area, printable margins shown. */
	protected NameValuePair orientationOption;
	protected NameValuePair scaleOption;
	protected NameValuePair printMarginsOption;

	/** The margin choices: their labels and their widths in inches. */
	protected CharSequence[] paperSizeLabels;
	protected float[] paperSizeInches = {0.0F, 0.25F, 0.5F, 1.0F};

	/** True while a screen started for a result has not answered yet. */
	protected boolean resultPending;

	/** The choices of the print options dialog (DialogFragmentPages). */
	protected String printRange = "";
	protected int printOddEven;
	/**
	 * applyPrintOptions keeps this and printPagesPerSheet at 1 or more, so the sheet loop in
	 * startPrinting always moves forward.
	 */
	protected int printCopies = 1;
	protected boolean printReverse;
	protected int printPagesPerSheet = 1;

	/**
	 * A single thread, so the pages of one redraw are drawn one after another in page order and
	 * never two at once; onDestroy stops it.
	 */
	private final ExecutorService previewWorker = Executors.newSingleThreadExecutor();
	/**
	 * Carries the worker's results and the print job's reports back to the main thread, the only
	 * thread that may touch views.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Raised by each refreshPreview. A drawing task whose number no longer matches belongs to an
	 * older redraw and drops its work.
	 */
	private int previewGeneration;
	/**
	 * Set on the main thread by stopPrinting and read by the print job through isCancelled, hence
	 * volatile.
	 */
	private volatile boolean printCancelled;

	/** Draws page {@code pageIndex} for printing; width and height are the page image's size in pixels. */
	protected PageRenderer createRenderer(int pageIndex, int width, int height, int imagesInDocument, int pagesInDocument) {
		// Unless a subclass overrides this, print pages are drawn by index alone through
		// createPrintPart.
		return createPrintPart(pageIndex);
	}

	/** Draws page {@code pageIndex} for the page list. */
	protected PageRenderer createThumbnailRenderer(int pageIndex, int width, int height, int imagesInDocument) {
		// Unless overridden, hands off to createPreviewPart. If that throws, refreshPreview
		// catches it and leaves the page image empty.
		return createPreviewPart(pageIndex);
	}

	/** Drops what the subclass keeps of the pages drawn last; called before the pages are drawn again. */
	protected void clearPreview() {
	}

	/** Draws page {@code pageIndex} for the page list (subclasses that draw their pages by index alone). */
	protected PageRenderer createPreviewPart(int pageIndex) {
		// Reached only when a subclass overrides neither this nor createThumbnailRenderer;
		// refreshPreview reports the exception.
		throw new UnsupportedOperationException("no page renderer");
	}

	/** Draws page {@code pageIndex} for printing (subclasses that draw their pages by index alone). */
	protected PageRenderer createPrintPart(int pageIndex) {
		// A subclass that prints must override this or createRenderer.
		throw new UnsupportedOperationException("no page renderer");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in the static field so older code without a context can reach the application.
		appContext = getApplicationContext();
		setContentView(R.layout.activity_preview_base);
		// The screen's width in pixels, taken once here; pageImageSize derives the page image's
		// height from it.
		availableWidth = getResources().getDisplayMetrics().widthPixels;
		type = getIntent().getStringExtra("type");

		paperSizeLabels = getResources().getStringArray(R.array.preview_margin_labels);
		// Keys 0 to 2 are the stored values. The row is keyed "orientation", which the choice
		// dialog in rebuildOptionsView checks to decide how to redraw.
		SparseArray<String> orientations = new SparseArray<String>(3);
		orientations.put(0, getString(R.string.option_page_orientation_auto));
		orientations.put(1, getString(R.string.option_page_orientation_portrait));
		orientations.put(2, getString(R.string.option_page_orientation_landscape));
		NameValuePair orientation = new NameValuePair("orientation", getString(R.string.option_page_orientation), orientations);
		orientationOption = orientation;
		marginOptions.add(orientation);
		// Each margin label's index is its key, so stored margin values are indexes into the label
		// array.
		SparseArray<String> margins = new SparseArray<String>(paperSizeLabels.length);
		for (int i = 0; i < paperSizeLabels.length; i++) {
			margins.put(i, paperSizeLabels[i].toString());
		}
		marginOption = new NameValuePair("margins", getString(R.string.label_page_margins), margins);
		// Index 2 is the margin until a saved value is loaded.
		marginOption.setValue(2);
		marginOptions.add(marginOption);

		// Offered by the subclasses that put them in their list: the page fitted to the paper (0)
		// or to the printable area (1), and the printer's unprintable margins painted white (1).
		SparseArray<String> scales = new SparseArray<String>(2);
		scales.put(0, getString(R.string.option_printable_area_fit_to_paper_size));
		scales.put(1, getString(R.string.option_printable_area_fit_to_printable_area));
		scaleOption = new NameValuePair("scale", getString(R.string.option_printable_area), scales);
		SparseArray<String> showMargins = new SparseArray<String>(2);
		showMargins.put(0, getString(R.string.option_show_printable_area_margins_no));
		showMargins.put(1, getString(R.string.option_show_printable_area_margins_yes));
		printMarginsOption = new NameValuePair("show_pr_margins", getString(R.string.option_show_printable_area_margins), showMargins);

		// Reads the current printer's paper into the shared size before anything is drawn.
		readPaperSize();
		updateDashboards(getResources().getConfiguration().orientation);
		rebuildOptionsView();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (pendingRefresh || optionsChanged || refreshOnResume || refreshPreview || reloadDocument
				|| printerChanged || paperChanged || documentChanged) {
			// A new printer or paper changes the page's shape; any change draws the pages again.
			boolean paper = printerChanged || paperChanged;
			// All flags are cleared together, so several changes made while the screen was away
			// cost a single pass.
			pendingRefresh = false;
			optionsChanged = false;
			refreshOnResume = false;
			refreshPreview = false;
			reloadDocument = false;
			printerChanged = false;
			paperChanged = false;
			documentChanged = false;
			readPaperSize();
			// recalculatePageSize redraws, and refreshMarginOptions redraws again. The second
			// refreshPreview raises the generation, so the first pass's unfinished pages are
			// dropped.
			if (paper) {
				recalculatePageSize();
			}
			refreshMarginOptions();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the dashboards switch here. availableWidth is not read again, so page images keep
		// the size worked out at creation.
		updateDashboards(newConfig.orientation);
	}

	@Override
	protected void onDestroy() {
		// Set first so loaders that check it see the screen closing. shutdownNow then drops queued
		// page drawings and interrupts the one running.
		closing = true;
		previewWorker.shutdownNow();
		super.onDestroy();
	}

	/**
	 * Reads the options saved for this kind of document (FragmentOptions saves them under the
	 * type as "key;index;key;index...") into the option list; a saved index the option does not
	 * offer is skipped.
	 */
	protected void loadOptions() {
		// Without a type there is no key to read the saved options under.
		if (type == null) {
			return;
		}
		String saved = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(type, null);
		if (saved == null || saved.length() == 0) {
			return;
		}
		// Parts are read in pairs: "orientation;2;margins;1" sets orientation to key 2 and margins
		// to index 1. The i + 1 bound ignores an odd last part that has no value.
		String[] parts = saved.split(";");
		for (int i = 0; i + 1 < parts.length; i += 2) {
			// Every option with a matching key takes the value; keys that match no option in the
			// list are passed over.
			for (NameValuePair option : marginOptions) {
				if (option.getKey().equals(parts[i])) {
					try {
						int index = Integer.parseInt(parts[i + 1]);
						// A stored index that is not among the option's keys, such as 7 for the
						// three orientations, leaves the current value.
						if (option.getValues().indexOfKey(index) >= 0) {
							option.setValue(index);
						}
					} catch (NumberFormatException e) {
						ErrorLogger.log(e);
					}
				}
			}
		}
	}

	/** The printer or its paper may have changed: reads the paper and the saved options again and shows the options. */
	protected void updateOptions() {
		// The order matters: the paper first, then the saved values, then rows rebuilt from them
		// so they show the loaded labels.
		readPaperSize();
		loadOptions();
		rebuildOptionsView();
	}

	/** True when the screen was started to print at once (the "auto_print" extra). */
	protected static boolean isAutoPrint(Intent intent) {
		return intent != null && intent.getBooleanExtra("auto_print", false);
	}

	/** Starts printing as the print button does (print options, or the premium gate for unpaid users). */
	protected void startPrint() {
		onPrintClick();
	}

	/**
	 * Name offered for a file the printer writes to: {@code name} (the document's or "TestPage")
	 * with the extension of the file printer's output, {@code extension} or PDF when null.
	 */
	public static String createFileName(String extension, String name, PrinterBase printer) {
		// For example, "/sdcard/Docs/report.final.docx" with a null extension loses the folder and
		// the last extension and becomes "report.final.pdf". A blank or null name becomes
		// "document.pdf".
		String base = name == null || name.trim().length() == 0 ? "document" : name.trim();
		int slash = base.lastIndexOf('/');
		// A trailing slash is kept and then turned into an underscore below, so "scans/" gives
		// "scans_.pdf".
		if (slash >= 0 && slash < base.length() - 1) {
			base = base.substring(slash + 1);
		}
		int dot = base.lastIndexOf('.');
		// dot > 0 keeps a leading dot, so ".notes" stays whole and gives ".notes.pdf".
		if (dot > 0) {
			base = base.substring(0, dot);
		}
		// Backslash, slash, colon, star, question mark, quote, angle brackets and bar each become
		// an underscore.
		return base.replaceAll("[\\\\/:*?\"<>|]", "_") + "." + (extension != null ? extension : "pdf");
	}

	/** Asks the system for a new file (a PDF, as the file printer writes) under the given name. */
	public static class CreateFileContract extends androidx.activity.result.contract.ActivityResultContracts.CreateDocument {
		public CreateFileContract() {
			// The MIME type is fixed, so the created document is a PDF whatever name is offered.
			super("application/pdf");
		}
	}

	/** The older engine's current printer, when it has a driver; null otherwise. */
	protected PrinterBase getCurrentPrinter() {
		// Every printer check on this screen rests on this answer; readPaperSize, onPrintClick and
		// startPrinting do nothing with the printer when it is null.
		return ((App) getApplicationContext()).getPrintersManager().getReadyPrinter();
	}

	private void readPaperSize() {
		PrinterBase printer = getCurrentPrinter();
		if (printer != null) {
			try {
				// The printer's paper and options follow what the screen prints.
				printer.selectContext(contextType);
				DriverContext capabilities = printer.getDriverContext();
				paperWidth = capabilities.getPaperWidth();
				paperHeight = capabilities.getPaperHeight();
			} catch (Exception e) {
				ErrorLogger.report(e);
			}
		}
	}

	/** Landscape shows the vertical dashboard, any other orientation the horizontal one. */
	private void updateDashboards(int orientation) {
		// Any value other than landscape, undefined included, shows the horizontal dashboard.
		boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
		findViewById(R.id.preview_dashboard_v).setVisibility(landscape ? View.VISIBLE : View.GONE);
		findViewById(R.id.preview_dashboard_h).setVisibility(landscape ? View.GONE : View.VISIBLE);
	}

	/** Shows the document's title and two lines under it on a dashboard (null leaves a line as it is) and wires its buttons. */
	protected void setupDashboard(ViewGroup d, String title, String firstLine, String secondLine) {
		// A null dashboard is skipped entirely, buttons included.
		if (d == null) {
			return;
		}
		if (title != null) {
			((TextView) d.findViewById(R.id.dashboard_title)).setText(title);
		}
		if (firstLine != null) {
			setLine((TextView) d.findViewById(R.id.dashboard_line1), firstLine);
		}
		if (secondLine != null) {
			setLine((TextView) d.findViewById(R.id.dashboard_line2), secondLine);
		}
		setupButtons(d);
	}

	private static void setLine(TextView view, String text) {
		view.setText(text);
		// An empty line is hidden rather than left as a blank row.
		view.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
	}

	/** The print button asks for the print options (or shows the premium gate); the options button shows or hides the page options. */
	protected void setupButtons(ViewGroup d) {
		// Both dashboards get the same listeners, so either one prints and toggles the same
		// options panel.
		d.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPrintClick();
			}
		});
		d.findViewById(R.id.button_options).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View options = findViewById(R.id.preview_options);
				// Toggles the single options panel shared by both dashboards.
				options.setVisibility(options.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
	}

	protected boolean isPremium() {
		// Read from the render session on every call, not kept on the screen.
		return ((App) getApplicationContext()).getRenderSession().isPremium();
	}

	/** Print button: without a printer says so; unpaid shows the premium gate; else the print options dialog. */
	protected void onPrintClick() {
		// The printer is checked before premium here, but startPrinting checks premium first. An
		// unpaid user without a printer therefore sees the no-printer message here but the premium
		// gate there.
		if (getCurrentPrinter() == null) {
			showError(getString(R.string.noPrinter));
		} else if (!isPremium()) {
			showPrintTestDialog();
		} else {
			// Offers the current range and whether the document has more than one page; the
			// dialog's answer comes back through applyPrintOptions.
			DialogFragmentPages.newInstance(printRange, totalPages > 1, true).show(getSupportFragmentManager(), "DialogFragmentPages");
		}
	}

	private void showPrintTestDialog() {
		DialogFragmentPrintTest dialog = new DialogFragmentPrintTest();
		Bundle args = new Bundle();
		args.putBoolean("isScan", false);
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), DialogFragmentPrintTest.TAG);
	}

	/** The print options dialog's answer: the pages, odd/even (0 all, 1 odd, 2 even), copies, order and pages per sheet; then prints. */
	public void applyPrintOptions(String range, int oddEven, int copies, boolean reverse, int perSheet) {
		// A null range becomes empty, which selectedPages reads as every page.
		printRange = range == null ? "" : range.trim();
		printOddEven = oddEven;
		// Copies and pages per sheet below 1 are raised to 1, so 0 copies prints one.
		printCopies = Math.max(1, copies);
		printReverse = reverse;
		printPagesPerSheet = Math.max(1, perSheet);
		startPrinting(true);
	}

	/**
	 * Prints the document ({@code document} true: unpaid users get the premium gate instead) or,
	 * for false, the free test page of the printer.
	 */
	public void startPrinting(boolean document) {
		// false goes straight to the test page screen, ahead of the premium and printer checks.
		if (!document) {
			ActivityPreviewTest.start(this, "print", null);
			return;
		}
		if (!isPremium()) {
			showPrintTestDialog();
			return;
		}
		PrinterBase printer = getCurrentPrinter();
		if (printer == null) {
			showError(getString(R.string.noPrinter));
			return;
		}
		// An empty selection, such as range "9" on a 5-page document, stops here before any
		// renderer is made.
		List<Integer> pages = selectedPages();
		if (pages.isEmpty()) {
			showError(getString(R.string.noPagesSelected));
			return;
		}
		// One page image size serves every page of the job.
		int[] size = pageImageSize();
		Vector<PageRenderer> renderers = new Vector<PageRenderer>();
		int perSheet = printPagesPerSheet;
		// Groups the chosen pages by perSheet: 5 pages at 2 per sheet give the sheets {p1,p2},
		// {p3,p4} and {p5}.
		for (int i = 0; i < pages.size(); i += perSheet) {
			List<PageRenderer> sheet = new ArrayList<PageRenderer>();
			for (int j = i; j < Math.min(i + perSheet, pages.size()); j++) {
				sheet.add(createRenderer(pages.get(j), size[0], size[1], totalPages, totalPages));
			}
			// With one page per sheet each page goes to the printer as is. Otherwise every sheet
			// is wrapped in a SheetRenderer laid out for the full count, even a last sheet holding
			// fewer pages.
			renderers.add(sheet.size() == 1 && perSheet == 1 ? sheet.get(0) : new SheetRenderer(sheet, perSheet, printer));
		}
		// Reset before the job so a cancel from an earlier job does not stop this one.
		printCancelled = false;
		// Shows page 1 at once; startPage updates the progress as the job moves on.
		showProgress(getString(R.string.printingPage, 1));
		setCancelListener(new CancelListener() {
			@Override
			public void cancel() {
				stopPrinting();
			}
		});
		// The monitor's callbacks that touch views post to mainHandler, so views are only changed
		// on the main thread.
		printer.print(getJobName(), renderers, printCopies, new JobMonitor() {
			@Override
			public void start() {
			}

			@Override
			public void startPage(final int page) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// page is 0-based, hence the + 1 shown.
						showProgress(getString(R.string.printingPage, page + 1));
					}
				});
			}

			@Override
			public void setPageProgress(int page, int progress) {
			}

			@Override
			public void startSending() {
			}

			@Override
			public void finishSending() {
			}

			@Override
			public void finish(final Result result, int pages, int printed) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						onPrintFinished(result);
					}
				});
			}

			@Override
			public boolean isCancelled() {
				// Returns true once stopPrinting has run for this job.
				return printCancelled;
			}
		});
	}

	/** Stops the job being printed: the driver sees it cancelled at its next step. */
	public void stopPrinting() {
		printCancelled = true;
		hideProgress();
	}

	protected void onPrintFinished(Result result) {
		hideProgress();
		// Result is compared by identity with its constants. Any other result shows its type's
		// message, or the result's name when the type has none.
		if (result == Result.OK) {
			showMessage(getString(R.string.printSent));
		} else if (result == Result.CANCEL) {
			showMessage(getString(R.string.printCancelled));
		} else {
			String message = result.getType().getMessage();
			showError(message != null ? message : result.name());
		}
	}

	/** The name the job gets at the printer. */
	protected String getJobName() {
		// Always reads the horizontal dashboard's title, whichever dashboard is visible, and falls
		// back to the preview label when it is empty.
		TextView title = (TextView) findViewById(R.id.preview_dashboard_h).findViewById(R.id.dashboard_title);
		return title.getText().length() > 0 ? title.getText().toString() : getString(R.string.preview);
	}

	/** The pages (0-based) the print options choose, in print order. */
	protected List<Integer> selectedPages() {
		// Marks chosen pages by 0-based index; with totalPages 0 the list comes out empty.
		boolean[] chosen = new boolean[totalPages];
		if (printRange.length() == 0) {
			java.util.Arrays.fill(chosen, true);
		} else {
			// Parts are 1-based pages or spans: "2-4, 7" on 5 pages marks indexes 1 to 3 and drops
			// 7 as past the end.
			for (String part : printRange.split(",")) {
				part = part.trim();
				if (part.length() == 0) {
					continue;
				}
				try {
					int dash = part.indexOf('-');
					// A part starting with a dash, such as "-3", parses an empty number; it fails,
					// is logged and is skipped.
					int from = Integer.parseInt((dash < 0 ? part : part.substring(0, dash)).trim());
					int to = dash < 0 ? from : Integer.parseInt(part.substring(dash + 1).trim());
					// The span is clipped to 1..totalPages, so "0-2" marks pages 1 and 2, and a
					// reversed span such as "5-2" marks nothing.
					for (int p = Math.max(1, from); p <= Math.min(to, totalPages); p++) {
						chosen[p - 1] = true;
					}
				} catch (NumberFormatException e) {
					ErrorLogger.log(e);
				}
			}
		}
		List<Integer> pages = new ArrayList<Integer>();
		for (int i = 0; i < totalPages; i++) {
			// Odd and even count pages from 1.
			if (chosen[i] && (printOddEven == 0 || (printOddEven == 1) == (i % 2 == 0))) {
				// Index 0 is page 1, so odd (1) keeps the even indexes: "2-4" with odd keeps only
				// index 2, which is page 3.
				pages.add(i);
			}
		}
		if (printReverse) {
			// Reversal comes after filtering, so the odd pages of a 5-page document print as 5, 3,
			// 1.
			java.util.Collections.reverse(pages);
		}
		return pages;
	}

	/** Size in pixels of a page image: as tall as the available width (less a margin), as wide as the page's aspect gives. */
	protected int[] pageImageSize() {
		// availableWidth less 30 scaled units becomes the height. For example, 890 pixels with
		// unitScale 3 give 800, and the Letter aspect of 612/792 then gives a width of 618.
		int height = Math.max(1, availableWidth - (int) (PrintHandConfig.unitScale * 30.0F));
		// Both sides are at least 1, so a small screen or narrow aspect still yields a valid
		// bitmap size.
		int width = Math.max(1, (int) (height * pageAspectRatio));
		return new int[] {width, height};
	}

	/** The paint the renderers draw bitmaps with: filtered, so scaled pages stay smooth. */
	protected Paint createPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setDither(true);
		return paint;
	}

	/** Works out the page's shape from the paper and draws the pages again. */
	protected void recalculatePageSize() {
		// Uses the shared paper size as last read; 612 by 792 points gives about 0.773, and
		// pageImageSize narrows the page image to match.
		pageAspectRatio = ((float) paperWidth) / ((float) paperHeight);
		refreshPreview();
	}

	/** The printer or its paper changed: the option list follows it, and the pages are drawn again. */
	protected void refreshMarginOptions() {
		rebuildOptionsView();
		refreshPreview();
	}

	/** Shows the page options as rows; a row offers its choices, and a choice redraws the pages. */
	protected void rebuildOptionsView() {
		LinearLayout holder = (LinearLayout) findViewById(R.id.preview_options);
		// Rows are rebuilt from scratch each time, so each label shows its option's current value.
		holder.removeAllViews();
		for (final NameValuePair option : marginOptions) {
			OptionView row = new OptionView(this, option.getName(), option.getValueLabel());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final SparseArray<String> values = option.getValues();
					CharSequence[] labels = new CharSequence[values.size()];
					// Stays -1, leaving no item checked, when the current value is not one of the
					// keys.
					int checked = -1;
					for (int i = 0; i < values.size(); i++) {
						// Items follow the SparseArray's key order, so the dialog position which
						// maps back to a key through keyAt.
						labels[i] = values.valueAt(i);
						if (values.keyAt(i) == option.getValue()) {
							checked = i;
						}
					}
					new AlertDialog.Builder(PreviewActivityBase.this).setTitle(option.getName())
							.setSingleChoiceItems(labels, checked, (dialog, which) -> {
								dialog.dismiss();
								option.setValue(values.keyAt(which));
								// An orientation choice only relabels the rows and recomputes the
								// page shape, which redraws. Other choices rebuild the rows and
								// redraw through refreshMarginOptions.
								if ("orientation".equals(option.getKey())) {
									rebuildOptionsView();
									recalculatePageSize();
								} else {
									refreshMarginOptions();
								}
							}).setNegativeButton(R.string.cancel, null).show();
				}
			});
			holder.addView(row);
		}
	}

	/** Draws every page again, in the background, into the page list; a page opens full screen when tapped. */
	protected void refreshPreview() {
		// Lets the subclass drop its last pages before the old images are removed.
		clearPreview();
		final LinearLayout pagesView = (LinearLayout) findViewById(R.id.preview_pages);
		pagesView.removeAllViews();
		// Raising the counter here orphans every task of an earlier redraw, queued or running.
		final int generation = ++previewGeneration;
		final int[] size = pageImageSize();
		// Copied so the tasks of this pass all see the same count.
		final int pages = totalPages;
		for (int i = 0; i < pages; i++) {
			final int pageIndex = i;
			final ImageView pageView = new ImageView(this);
			pageView.setAdjustViewBounds(true);
			pageView.setContentDescription(getString(R.string.label_page_n, pageIndex + 1));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.bottomMargin = (int) (PrintHandConfig.unitScale * 10.0F);
			// Placeholders are added in order now, so pages appear in page order whenever their
			// drawing ends.
			pagesView.addView(pageView, params);
			previewWorker.execute(new Runnable() {
				@Override
				public void run() {
					// Checked before the costly drawing, to skip pages of a redraw already
					// replaced.
					if (generation != previewGeneration) {
						return;
					}
					final Picture picture;
					final Bitmap bitmap;
					try {
						// Drawing runs on the worker thread. Any failure, including a subclass
						// with no renderer, is reported and leaves that page's image empty.
						picture = createThumbnailRenderer(pageIndex, size[0], size[1], pages).renderPicture();
						bitmap = drawPicture(picture, size[0], size[1]);
					} catch (Throwable t) {
						ErrorLogger.report(t);
						return;
					}
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// Checked again on the main thread, since a new redraw may have
							// started while this page was being drawn.
							if (generation != previewGeneration) {
								return;
							}
							pageView.setImageBitmap(bitmap);
							pageView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The picture is handed over through the static field rather
									// than the intent.
									previewPicture = picture;
									startActivity(new Intent(PreviewActivityBase.this, ActivityPagePreview.class));
								}
							});
						}
					});
				}
			});
		}
	}

	/**
	 * The picture on white, shrunk when its longer side is longer than the page image's (pages drawn
	 * at the printer's resolution); a smaller picture keeps its size.
	 */
	private static Bitmap drawPicture(Picture picture, int maxWidth, int maxHeight) {
		// The page image's longer side bounds the picture's longer side. A 2550 by 3300 picture
		// into 618 by 800 gets a scale of 800/3300, about 0.24, and a bitmap of about 618 by 800;
		// a 500 by 400 picture keeps scale 1.
		int bound = Math.max(maxWidth, maxHeight);
		float scale = Math.min(1F, bound / (float) Math.max(1, Math.max(picture.getWidth(), picture.getHeight())));
		// Each side is at least 1 pixel, so an empty picture still gives a bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (picture.getWidth() * scale)), Math.max(1, (int) (picture.getHeight() * scale)), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Painted white first, since a new ARGB_8888 bitmap starts transparent.
		canvas.drawColor(Color.WHITE);
		canvas.scale(scale, scale);
		canvas.drawPicture(picture);
		return bitmap;
	}

	/**
	 * Several pages on one sheet: a grid of as many cells as pages per sheet, with fewer columns
	 * than rows (2 pages one above the other, 6 in three rows of two), each page scaled into its cell. The sheet has the printer's paper
	 * size; the driver asks for it in points (the picture) or in its pixels (fragments).
	 */
	private static class SheetRenderer extends PageRenderer {
		private final List<PageRenderer> pages;
		private final int columns;
		private final int rows;
		private final int sheetWidth;
		private final int sheetHeight;
		private final int hResolution;
		private final int vResolution;

		SheetRenderer(List<PageRenderer> pages, int perSheet, PrinterBase printer) {
			this.pages = pages;
			// Sizes the grid. 2 gives c 2 and r 1, so 1 column and 2 rows; 3 and 4 give 2 by 2,
			// with one cell left empty for 3; 6 gives c 3 and r 2, so 2 columns and 3 rows.
			int c = (int) Math.ceil(Math.sqrt(perSheet));
			int r = (int) Math.ceil(perSheet / (double) c);
			columns = Math.min(c, r);
			rows = Math.max(c, r);
			// Paper size and resolutions are read once, when the sheet is made, from the printer's
			// current driver context.
			DriverContext context = printer.getDriverContext();
			sheetWidth = context.getPaperWidth();
			sheetHeight = context.getPaperHeight();
			// Resolutions below 1 become 1, so renderFragment's scale is never zero.
			hResolution = Math.max(1, context.getHorizontalResolution());
			vResolution = Math.max(1, context.getVerticalResolution());
		}

		@Override
		public Picture renderPicture() {
			Picture sheet = new Picture();
			Canvas canvas = sheet.beginRecording(sheetWidth, sheetHeight);
			canvas.drawColor(Color.WHITE);
			// For example, Letter at 612 by 792 with 6 per sheet gives cells of 306 by 264 points.
			float cellWidth = sheetWidth / (float) columns;
			float cellHeight = sheetHeight / (float) rows;
			// Cells fill row by row: index i sits in column i % columns and row i / columns.
			for (int i = 0; i < pages.size(); i++) {
				Picture page = pages.get(i).renderPicture();
				RectF cell = new RectF((i % columns) * cellWidth, (i / columns) * cellHeight, (i % columns + 1) * cellWidth, (i / columns + 1) * cellHeight);
				// Fits the page inside its cell and keeps its shape. A 612 by 792 page in a 306 by
				// 264 cell gets scale 1/3, is drawn 204 by 264, and sits 51 points in from the
				// cell's left.
				float scale = Math.min(cell.width() / Math.max(1, page.getWidth()), cell.height() / Math.max(1, page.getHeight()));
				// save and restore stop each page's translate and scale from adding to the next
				// page's.
				canvas.save();
				canvas.translate(cell.left + (cell.width() - page.getWidth() * scale) / 2, cell.top + (cell.height() - page.getHeight() * scale) / 2);
				canvas.scale(scale, scale);
				canvas.drawPicture(page);
				canvas.restore();
			}
			sheet.endRecording();
			return sheet;
		}

		@Override
		public Bitmap renderFragment(Rect clip) {
			// The bitmap covers only the clip and is at least 1 by 1 pixel.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, clip.width()), Math.max(1, clip.height()), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			// The clip is in device pixels, so the shift comes before the scale from points to
			// pixels. At 300 dpi the scale is 300/72, about 4.17, and a clip starting at pixel row
			// 1000 shows the sheet from about 240 points down.
			canvas.translate(-clip.left, -clip.top);
			canvas.scale(hResolution / 72F, vResolution / 72F);
			// The whole sheet is recorded again for every fragment, so each of its pages is
			// rendered once per fragment.
			canvas.drawPicture(renderPicture());
			return bitmap;
		}

		@Override
		public void release() {
			// The sheet releases the renderers of all the pages it holds.
			for (PageRenderer page : pages) {
				page.release();
			}
		}
	}
}

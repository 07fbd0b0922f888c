/*
 * An abstract print-preview screen that a subclass feeds with a document through setPrintJob or
 * attachPrintJob. It loads the default printer's option groups, picks a paper size once, renders
 * page thumbnails into a horizontal list and builds a print job from the copies, range, parity,
 * order and pages-per-sheet choices. Settings travel from loadCurrentPrinter through
 * postLoadedSettingsStatic and applyLoadedSettings to reloadPreview, whose render on the single
 * worker thread posts back to onPreviewRendered and updatePreviewLayout. Thumbnail caches are
 * shared between threads under the pendingPages lock and invalidated by bumping renderGeneration.
 * A print request may detour through driver download, a connectivity check, a secure-login dialog
 * or a document picker before executeAsync runs.
 */
package com.torrofen.printhand.ui;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewKt;

import kotlin.Unit;
import kotlin.Pair;

import androidx.core.graphics.Insets;

import app.analytics.AnalyticsLogger;
import app.printing.PreviewSource;
import app.printing.PrintResult;
import app.printing.UnitConverter;
import app.ui.DisplayUtils;
import app.ui.NetworkUtils;
import app.util2.PrinterLabelsKt;
import app.util2.SettingTextKt;

import print.layout.BasePrintDocument;
import print.layout.ColorsAndTextSection;
import print.session.PrintSession;

import options.AccountingSet;
import options.AttributeSet2;
import options.DocumentTypeList;
import options.MediaCapabilities.PaperSize;
import options.ResolutionOption.Resolution;

import x1.AttributeHelper;
import L1.ListUtils;

import androidx.activity.result.ActivityResultLauncher;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torrofen.printhand.App;
import com.torrofen.printhand.App.CreateDocumentContract;
import com.torrofen.printhand.ImageViewerActivity;
import com.torrofen.printhand.PurchaseActivity;

import java.util.Objects;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;


import com.hammermill.premium.R;

import app.menu.ListConsumer;

public abstract class PrintPreviewActivity extends BaseActivity implements PrinterOptionsFragment.OptionsHost {
	/**
	 * These six static fields park the preview state while ActivityOptions is open; openOptions
	 * fills them, and onActivityResult copies four of them back and then clears all six.
	 */
	public static PrintSession savedPrinter;
	public static List<PaperGroup> savedGroups;
	public static boolean savedNeedsRefresh;
	public static Object savedExtra;
	public static PaperSize savedPaper;
	public static BasePrintDocument savedJob;
	/**
	 * Fallback paper used whenever the option groups hold no PaperSize value; its width and height
	 * go through pointsToPixels like any other paper, so they count as points.
	 */
	private static final PaperSize DEFAULT_PAPER = new PaperSize("fp", 612, 792, 0, 0, 0, 0);
	/**
	 * Case-insensitive, so it matches any name with a 4, later an x or X, later a 6, such as
	 * "Photo 4x6" or "10x15 cm (4 X 6)".
	 */
	private static final Pattern PATTERN_4X6 = Pattern.compile("(?i)(.*)4(.*)x(.*)6(.*)");
	/**
	 * Has no case-insensitive flag, so only lowercase "best", "veryhigh" or "high" inside a
	 * quality name match.
	 */
	private static final Pattern PATTERN_QUALITY = Pattern.compile("(.*)(best|veryhigh|high)(.*)");
	/**
	 * Compared with Locale.getDefault() by equals, so only these exact locales count, not every
	 * English or French variant.
	 */
	private static final List LETTER_LOCALES = Arrays.asList(Locale.US, Locale.CANADA, Locale.CANADA_FRENCH);

	/**
	 * The launch intent's "source" extra, or "external" when absent; it is also handed to the
	 * wrapper job built in printWithOptions.
	 */
	private String source;
	/**
	 * When set from the "return" extra, onPrintOutcome reports the result to the caller and
	 * finishes instead of showing dialogs.
	 */
	private boolean returnResult;
	private RecyclerView previewList;
	/**
	 * Upper bound on both the pending queue and the rendered-bitmap cache; recomputed in
	 * updatePreviewLayout from how many pages fit across the list.
	 */
	private int pagesPerRow;
	/**
	 * Thumbnail resolution chosen so the taller side of a page fits the list height; renderPageAt
	 * doubles it for the full-page view.
	 */
	private Resolution previewSize;
	/**
	 * Per printer, the quality name that choosePaperSize replaced with an automatic pick, or null
	 * when the chosen quality matches the remembered one.
	 */
	private final Map paperByPrinter = new HashMap();
	/**
	 * Page thumbnails are rendered lazily: binding queues a missing page, one worker pass drains
	 * the queue, and finished bitmaps are kept in a small cache keyed by page index.
	 */
	private final RecyclerView.Adapter thumbAdapter = new RecyclerView.Adapter() {
		private int selectionIcon(boolean selected) {
			return selected ? R.drawable.check_selected : R.drawable.check_unselected;
		}

		private void notifyChanged(int pageIndex) {
			thumbAdapter.notifyItemChanged(pageIndex);
		}

		// Runs on the worker inside a render callback. Each loop takes the queue head under the
		// lock, renders it without holding the lock so binding can continue, then relocks to store
		// the result. A change of renderGeneration at either check ends the loop and drops the
		// bitmap, because the paper or resolution it was made for is stale.
		private void drainPending(int generation, PaperSize paper, Resolution resolution, int totalPages, int currentProgress, int accessLevel, PreviewSource.PageListener source) {
			while (true) {
				int pendingPage;
				synchronized (pendingPages) {
					if (pendingPages.isEmpty() || generation != renderGeneration) {
						break;
					}
					pendingPage = (int) pendingPages.get(0);
				}
				Bitmap bitmap = renderBitmapFor(PrintPreviewActivity.this, source, totalPages, pendingPage, paper, resolution);
				synchronized (pendingPages) {
					if (generation != renderGeneration) {
						break;
					}
					// Integer.valueOf makes this List.remove(Object), removing the page by value;
					// the int overload would remove by position. The page may already be gone if
					// binding evicted it meanwhile.
					pendingPages.remove(Integer.valueOf(pendingPage));
					renderedPages.add(pendingPage);
					renderedBitmaps.add(bitmap);
					// The two cache lists are parallel, so the oldest entry is dropped from both
					// at the same index to keep them aligned.
					if (renderedPages.size() > pagesPerRow) {
						renderedPages.remove(0);
						renderedBitmaps.remove(0);
					}
				}
				// Adapter notifications must happen on the main thread, so each finished page is
				// announced through mainHandler.
				mainHandler.post(() -> notifyChanged(pendingPage));
			}
		}

		// Runs on the worker. Only the page count and the page listener from the render callback
		// are used by drainPending; paper and resolution are the values captured when the page was
		// queued.
		private void startRender(PaperSize paper, Resolution resolution, int generation) {
			printJob.render(paper, resolution, (pageCount, width, height, pages) -> drainPending(generation, paper, resolution, pageCount, width, height, pages));
		}

		// Selection state lives in pageSelected, not in the view, so it survives rebinding and
		// prefills the range field in showPrintDialog.
		private void toggleSelect(int pageIndex, PrintPreviewActivity.PageViewHolder pageViewHolder, View view) {
			pageSelected[pageIndex] = !pageSelected[pageIndex];
			pageViewHolder.selectButton.setImageResource(selectionIcon(pageSelected[pageIndex]));
		}

		// Shows a cached bitmap when one exists, otherwise sizes the frame from the paper in
		// points at preview dpi, shows the spinner and queues the page. The label uses 1-based
		// numbers, so position 0 of 5 pages reads as page 1 of 5.
		public void bindThumbnail(PrintPreviewActivity.PageViewHolder holder, int position) {
			int renderIndex;
			Bitmap renderedBitmap = null;
			synchronized (pendingPages) {
				renderIndex = renderedPages.indexOf(position);
				if (renderIndex >= 0) {
					renderedBitmap = (Bitmap) renderedBitmaps.get(renderIndex);
				}
			}
			holder.thumbnail.setImageBitmap(renderedBitmap);
			ViewGroup.LayoutParams layoutParams = holder.container.getLayoutParams();
			// With no bitmap the placeholder takes the page size the bitmap will have, so the row
			// does not jump when it arrives.
			layoutParams.width = renderedBitmap != null ? renderedBitmap.getWidth() : UnitConverter.pointsToPixels(currentPaper.width, previewSize.horizontalDpi);
			layoutParams.height = renderedBitmap != null ? renderedBitmap.getHeight() : UnitConverter.pointsToPixels(sheetHeight, previewSize.verticalDpi);
			holder.container.setLayoutParams(layoutParams);
			if (renderIndex < 0) {
				holder.loadingView.setVisibility(View.VISIBLE);
				synchronized (pendingPages) {
					if (!pendingPages.contains(position)) {
						// When the queue grows past pagesPerRow the head is evicted, so fast
						// scrolling keeps the most recently bound pages rather than ones already
						// off screen.
						pendingPages.add(position);
						if (pendingPages.size() > pagesPerRow) {
							pendingPages.remove(0);
						}
						// the first queued page starts a render pass that drains the whole queue
						if (pendingPages.size() == 1) {
							// Generation, paper and resolution are captured now so a later layout
							// change makes this pass stop at its next check.
							int generation = renderGeneration;
							PaperSize paper = currentPaper;
							Resolution resolution = previewSize;
							worker.execute(() -> startRender(paper, resolution, generation));
						}
					}
				}
			} else {
				holder.loadingView.setVisibility( View.GONE);
			}
			holder.selectButton.setImageResource(selectionIcon(pageSelected[position]));
			holder.selectButton.setOnClickListener(view -> toggleSelect(position, holder, view));
			holder.pageLabel.setText(String.format(getResources().getString(R.string.pageOfPages), position + 1, getItemCount()));
		}

		@Override
		public PrintPreviewActivity.PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new PrintPreviewActivity.PageViewHolder(parent);
		}

		@Override
		public int getItemCount() {
			// Zero until the first preview render reports a page count, so the list stays empty
			// before that.
			return totalPages;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindThumbnail((PrintPreviewActivity.PageViewHolder) holder, position);
		}
	};
	/**
	 * One flag per page, indexed from 0; updatePreviewLayout resizes it when the page count
	 * changes and keeps the existing prefix.
	 */
	private boolean[] pageSelected = new boolean[0];
	/**
	 * renderedPages and renderedBitmaps are parallel lists: the bitmap at index i belongs to the
	 * page at index i. pendingPages doubles as the lock for all three lists and the generation
	 * bump.
	 */
	private final List renderedPages = new ArrayList();
	private final List renderedBitmaps = new ArrayList();
	private final List pendingPages = new ArrayList();
	/**
	 * Bumped under the lock in updatePreviewLayout; any render pass or queued page carrying an
	 * older value stops and discards its work.
	 */
	private volatile int renderGeneration = 0;
	/**
	 * A single thread, so the preview pass, thumbnail passes and full-page writes run one after
	 * another in submission order and never call printJob.render concurrently.
	 */
	protected final Executor worker = Executors.newSingleThreadExecutor();
	protected final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Page to open full-size once settings are loaded, from the "pageNumber" extra; -1 means none.
	 * startPageApplied makes it happen only once.
	 */
	private int startPage = -1;
	private boolean startPageApplied = false;
	/**
	 * From the "force_print" extra; forcePrintDone is saved in the instance state, so a recreated
	 * activity does not print a second time.
	 */
	private boolean forcePrint = false;
	private boolean forcePrintDone = false;
	/**
	 * Header values a subclass may set; -1 or null hides the matching view in headerUpdate.
	 * documentName also prefills the secure-print account field and names the picked document.
	 */
	protected int iconRes = -1;
	protected String titleText = null;
	protected String documentName = null;
	/**
	 * Print request parked while the document picker is open; onFileChosen resumes it with the
	 * chosen location.
	 */
	PreviewSource pendingJob = null;
	int pendingCopies = -1;
	boolean pendingCollate = false;
	AnalyticsLogger.PrintJob2.PrintOptions pendingOptions = null;
	/**
	 * Starts at -1 so the first applyOrientation call from onCreate is never skipped as unchanged.
	 */
	private int orientation = -1;
	private PrintSession selectedPrinter = null;
	/**
	 * List of PaperGroup, one per printer option, or null until the printer's attributes arrive.
	 */
	private List paperGroups = null;
	private boolean usesAutoPaper = false;
	private Object extraOptions = null;
	/**
	 * The exact paper object picked automatically by choosePaperSize; headerUpdate compares by
	 * identity, so a paper chosen later by the user is not labelled as automatic.
	 */
	private PaperSize selectedPaper = null;
	private PaperSize currentPaper = DEFAULT_PAPER;
	/**
	 * Registered as a field initializer because AndroidX requires result launchers to be
	 * registered before the activity is started.
	 */
	private final ActivityResultLauncher pickFileLauncher = registerForActivityResult(new CreateDocumentContract(), uri -> onFileChosen((Uri) uri));
	private BasePrintDocument printJob = null;
	private int jobWidth = 0;
	private int jobHeight = 0;
	private int totalPages = 0;
	private int sheetHeight = 0;
	/**
	 * Set on the first reloadPreview that finds a paper setting, so choosePaperSize runs at most
	 * once per activity instance.
	 */
	private boolean paperChosen = false;
	/**
	 * Set by the progress cancel action and returned from onJobUpdate so the running job can stop;
	 * cleared when the outcome arrives.
	 */
	private boolean cancelRequested = false;
	private String jobId = "";
	/**
	 * Non-null only when the layout embeds option fragments instead of an options summary.
	 */
	private PrinterOptionsFragment leftPreviewFragment = null;
	private PrinterOptionsFragment rightPreviewFragment = null;
	/**
	 * Recorded in onPause so onResume can reload when the default printer changed while the
	 * activity was in the background.
	 */
	private boolean wasPaused = false;
	private PrintSession printerOnPause = null;

	/**
	 * Hook called on the main thread after the paper is applied and before rendering; printer and
	 * groups may still be null.
	 */
	protected void onSettingsApplied(PrintSession printer, List<PaperGroup> paperGroups, BasePrintDocument job) {
	}

	/**
	 * Does nothing until a print job is attached. Applies the current paper, or DEFAULT_PAPER when
	 * none, then starts a background pass that only learns the page count and sheet height.
	 */
	private void reloadPreview() {
		if (printJob != null) {
			PaperSize paper = (PaperSize) findSetting(PaperSize.class);
			if (paper != null && !paperChosen) {
				paperChosen = true;
				selectedPaper = null;
				if (!usesAutoPaper) {
					choosePaperSize();
					// selectedPaper records the paper object that choosePaperSize left in
					// place. headerUpdate compares group.paper to it by identity to
					// decide whether to add the auto-selected label.
					paper = (PaperSize) findSetting(PaperSize.class);
					// choosePaperSize may replace the group's value, so the setting is read again
					// before being recorded.
					selectedPaper = paper;
				}
			}
			if (paper == null) {
				paper = DEFAULT_PAPER;
			}
			currentPaper = paper;
			printJob.setPaper(paper);
			onSettingsApplied(selectedPrinter, paperGroups, printJob);
			PaperSize paperSize = currentPaper;
			// This pass collects only the page count and sheet height; sheetHeight is later
			// converted with pointsToPixels like paper width, so it is handled as points.
			Resolution previewResolution = new Resolution("_", 72, 72);
			// A random key ties this progress indicator to the hideProgress call in
			// onPreviewRendered, even if other progress is shown meanwhile.
			String progressKey = UUID.randomUUID().toString();
			showProgress(progressKey, getString(R.string.pleaseWait));
			worker.execute(() -> renderPreview(paperSize, previewResolution, progressKey));
		}
	}

	/**
	 * Lambdas cannot assign locals, so one-element arrays carry the callback values out. The post
	 * follows render's return; if no callback ran by then, both values stay 0 and the list is
	 * empty.
	 */
	private void renderPreview(PaperSize paper, Resolution resolution, String progressKey) {
		int[] pageCountHolder = new int[1];
		int[] sheetHeightHolder = new int[1];
		printJob.render(paper, resolution, (pageCount, width, height, pages) -> {
			pageCountHolder[0] = pageCount;
			sheetHeightHolder[0] = height;
		});
		mainHandler.post(() -> onPreviewRendered(progressKey, pageCountHolder, sheetHeightHolder));
	}

	/**
	 * Runs on the main thread. Page count and sheet height are stored first because the headers,
	 * fragments and layout read them.
	 */
	private void onPreviewRendered(String progressKey, int[] pageCountHolder, int[] sheetHeightHolder) {
		hideProgress(progressKey);
		totalPages = pageCountHolder[0];
		sheetHeight = sheetHeightHolder[0];
		headerUpdate((ViewGroup) findViewById(R.id.headerPanel));
		headerUpdate((ViewGroup) findViewById(R.id.landscapePanel));
		if (leftPreviewFragment != null) {
			leftPreviewFragment.updateViews();
		}
		if (rightPreviewFragment != null) {
			rightPreviewFragment.updateViews();
		}
		updatePreviewLayout();
		// Forced printing and the start page wait until paperGroups is loaded, so an early preview
		// with the default paper does not trigger them.
		if (paperGroups != null && forcePrint && !forcePrintDone) {
			forcePrintDone = true;
			showPrintDialog();
		}
		if (paperGroups != null && startPage >= 0 && startPage < totalPages && !startPageApplied) {
			startPageApplied = true;
			renderPageAt(startPage, true);
		}
	}

	/**
	 * Picks an initial paper in priority order: the app's default paper name, then the size
	 * nearest to a FILES job, then 4x6 with a photo quality for IMAGES jobs, then Letter for US or
	 * Canadian locales when the printer defaults to A4. If several groups have the same kind, the
	 * last one wins.
	 */
	private void choosePaperSize() {
		PaperGroup sizeGroup = null;
		PaperGroup resolutionGroup = null;
		for (PaperGroup group : (List<PaperGroup>) paperGroups) {
			if (group.paper instanceof PaperSize) {
				sizeGroup = group;
			} else if (group.paper instanceof Resolution) {
				resolutionGroup = group;
			}
		}
		String appPaperSize = ((App) getApplication()).getPrintService().getPreferences().getDefaultPaper();
		AttributeSet2.Attribute paperSize = null;
		if (!appPaperSize.equalsIgnoreCase("None")) {
			for (AttributeSet2.Attribute attr : (List<AttributeSet2.Attribute>) sizeGroup.sizes) {
				// The special default label for 4x6 is matched through PATTERN_4X6, since printers
				// name that size in many ways.
				if (attr.name.equalsIgnoreCase(appPaperSize) || appPaperSize.equals("4\"x6\" (10x15 cm)") && PATTERN_4X6.matcher(attr.name).matches()) {
					paperSize = attr;
					break;
				}
			}
		}
		// pick the size closest to the document's own size; A4 or Letter wins once reached
		if (paperSize == null && printJob.getSettingsKey().equals("FILES") && jobWidth > 0 && jobHeight > 0) {
			int jobMinSize = Math.min(jobWidth, jobHeight);
			int jobMaxSize = Math.max(jobWidth, jobHeight);
			int bestMinDiff = Integer.MAX_VALUE;
			int bestMaxDiff = Integer.MAX_VALUE;
			AttributeSet2.Attribute bestSize = null;
			for (AttributeSet2.Attribute attr : (List<AttributeSet2.Attribute>) sizeGroup.sizes) {
				if (!(attr instanceof PaperSize)) {
					continue;
				}
				PaperSize s = (PaperSize) attr;
				// A height of -1 takes the job's long side, so such a size differs only by width
				// on the long side.
				int h = s.height == -1 ? jobMaxSize : s.height;
				int minSize = Math.min(s.width, h);
				int maxSize = Math.max(s.width, h);
				int minDiff = Math.abs(jobMinSize - minSize);
				int maxDiff = Math.abs(jobMaxSize - maxSize);
				if (minDiff <= bestMinDiff && maxDiff <= bestMaxDiff) {
					if (attr.name.equalsIgnoreCase("a4") || attr.name.equalsIgnoreCase("letter")) {
						paperSize = attr;
						break;
					}
					bestSize = attr;
					bestMinDiff = minDiff;
					bestMaxDiff = maxDiff;
				}
			}
			if (paperSize == null && bestSize != null) {
				paperSize = bestSize;
			}
		}
		AttributeSet2.Attribute paperQuality = null;
		if (paperSize == null && ((App) getApplication()).getPrintHand().isPhotoPaperDefault() && printJob.getSettingsKey().equals("IMAGES")) {
			boolean has4x6 = false;
			for (AttributeSet2.Attribute attr : (List<AttributeSet2.Attribute>) sizeGroup.sizes) {
				if (PATTERN_4X6.matcher(attr.name).matches()) {
					paperSize = attr;
					has4x6 = true;
					break;
				}
			}
			if (has4x6) {
				// A 4x6 pick prefers a quality whose lowercase name contains "photo", then one
				// matching PATTERN_QUALITY; if neither exists the quality is left as it was.
				for (AttributeSet2.Attribute attr : (List<AttributeSet2.Attribute>) resolutionGroup.sizes) {
					if (attr.name.toLowerCase().contains("photo")) {
						paperQuality = attr;
						break;
					}
				}
				if (paperQuality == null) {
					for (AttributeSet2.Attribute attr : (List<AttributeSet2.Attribute>) resolutionGroup.sizes) {
						if (PATTERN_QUALITY.matcher(attr.name).matches()) {
							paperQuality = attr;
							break;
						}
					}
				}
			}
		}
		if (paperSize == null && ((App) getApplication()).getPrintHand().isLetterForUsLocale() && LETTER_LOCALES.contains(Locale.getDefault()) && sizeGroup.paper.name.equalsIgnoreCase("a4")) {
			for (AttributeSet2.Attribute a : (List<AttributeSet2.Attribute>) sizeGroup.sizes) {
				if (a.name.equalsIgnoreCase("letter")) {
					paperSize = a;
					break;
				}
			}
		}
		if (paperSize != null) {
			sizeGroup.paper = paperSize;
		}
		// Restores the remembered quality for this printer when its name is among the choices.
		// When a photo quality was picked and nothing was remembered, the group's current quality
		// is kept as savedQuality before being replaced.
		String savedQualityName = (String) paperByPrinter.get(selectedPrinter);
		AttributeSet2.Attribute savedQuality = null;
		for (AttributeSet2.Attribute quality : (List<AttributeSet2.Attribute>) resolutionGroup.sizes) {
			if (quality.name.equals(savedQualityName)) {
				savedQuality = quality;
				break;
			}
		}
		if (paperQuality != null && savedQuality == null) {
			savedQuality = resolutionGroup.paper;
		}
		if (paperQuality == null) {
			paperQuality = savedQuality;
		}
		if (paperQuality != null) {
			resolutionGroup.paper = paperQuality;
		}
		// Stores the replaced quality's name when it differs from the one now chosen, otherwise
		// null. Example: current "normal", photo pick "photo" stores "normal"; picking the
		// remembered quality itself stores null.
		paperByPrinter.put(selectedPrinter, Objects.equals(paperQuality == null ? null : paperQuality.name, savedQuality == null ? null : savedQuality.name) ? null : savedQuality == null ? null : savedQuality.name);
	}

	/**
	 * Connection checks before printing, ending in startPrintJob with the flag false so the next
	 * pass goes on to accounting and execution. Type 1 needs an enabled Bluetooth adapter; types 0
	 * and 3 get the network check; any other type proceeds directly.
	 */
	private void checkPrinterAndPrint(PreviewSource source, int copies, boolean collate, Object accountingData, AnalyticsLogger.PrintJob2.PrintOptions printOptions) {
		switch (selectedPrinter.connectionType) {
			case 1:
				BluetoothAdapter adapter = null;
				BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
				if (bluetoothManager != null) {
					adapter = bluetoothManager.getAdapter();
				}
				if (adapter != null && adapter.isEnabled()) {
					startPrintJob(source, copies, collate, accountingData, printOptions, false);
					return;
				} else {
					new AlertDialog.Builder(this).setMessage(R.string.bluetoothDisabled).setPositiveButton(R.string.ok, null).show();
					return;
				}
			case 3:
			case 0:
				// Blocks only when neither Wi-Fi nor hotspot is on, the Wi-Fi check is enabled,
				// and either there is no Ethernet network or the Ethernet check is enabled.
				if (!NetworkUtils.isWifiEnabled2(this) && !NetworkUtils.isHotspotEnabled(this) && ((App) getApplication()).getPrintHand().isWifiCheckEnabled() && (!NetworkUtils.hasEthernetNetwork(this) || ((App) getApplication()).getPrintHand().isEthernetCheckEnabled())) {
					// An active Ethernet link lets printing continue, with a warning that can be
					// switched off; ticking the box stores false so later jobs skip it.
					if (NetworkUtils.hasEthernetNetwork(this) && NetworkUtils.isEthernetActive(this)) {
						if (((App) getApplication()).getEngineSettings().isEnableWifiWithEthernetShown()) {
							final View view = View.inflate(this, R.layout.dialog_dont_show_again, null);
							((CheckBox) view.findViewById(R.id.dontShowAgain)).setOnCheckedChangeListener((buttonView, isChecked) -> {
								((App) getApplication()).getEngineSettings().setEnableWifiWithEthernetShown(!isChecked);
							});
							new AlertDialog.Builder(this).setView(view).setMessage(selectedPrinter.connectionType == 3 ? R.string.networkWarningAlt : R.string.networkWarning).setPositiveButton(R.string.continueAnyway, (dialog, which) -> startPrintJob(source, copies, collate, accountingData, printOptions, false)).setNegativeButton(R.string.cancel, null).show();
							return;
						}
						startPrintJob(source, copies, collate, accountingData, printOptions, false);
						return;
					}
					new AlertDialog.Builder(this).setMessage(selectedPrinter.connectionType == 3 ? R.string.noNetworkAlt : R.string.noNetwork).setPositiveButton(R.string.ok, null).show();
					return;
				}
				startPrintJob(source, copies, collate, accountingData, printOptions, false);
				return;
			case 2:
			default:
				startPrintJob(source, copies, collate, accountingData, printOptions, false);
				return;
		}
	}

	/**
	 * Subclasses build their launch intent here so the "source" extra read in onCreate is set.
	 */
	protected static Intent createLaunchIntent(Context context, Class activityClass, String source) {
		return new Intent(context, activityClass).putExtra("source", source);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Matches the request code used by openOptions. The statics are cleared whatever the
		// result, so they stop referencing the printer and job after the options screen returns.
		if (requestCode == 4567) {
			if (resultCode == -1) {
				selectedPrinter = savedPrinter;
				paperGroups = savedGroups;
				usesAutoPaper = savedNeedsRefresh;
				extraOptions = savedExtra;
				reloadPreview();
			}
			savedPrinter = null;
			savedGroups = null;
			savedNeedsRefresh = false;
			savedExtra = null;
			savedPaper = null;
			savedJob = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyOrientation(newConfig.orientation);
	}

	/**
	 * Ignores repeats of the current orientation. In portrait the list height is the usable width
	 * minus the side panel and a 20 or 40 dp margin; e.g. 1080 px usable, no side panel, density
	 * 2, small screen gives 1080 - 80 = 1000 px.
	 */
	private void applyOrientation(int newOrientation) {
		if (newOrientation == orientation) {
			return;
		}
		orientation = newOrientation;
		boolean landscape = newOrientation == Configuration.ORIENTATION_LANDSCAPE;
		findViewById(R.id.landscapePanel).setVisibility(landscape ? View.VISIBLE : View.GONE);
		findViewById(R.id.portraitPanel).setVisibility( landscape ? View.GONE : View.VISIBLE);
		findViewById(R.id.portraitSeparator).setVisibility( landscape ? View.GONE : View.VISIBLE);
		int[] usableSize = DisplayUtils.getUsableSize(this);
		int usableHeight = usableSize[1];
		int usableWidth = usableSize[0] - getHelper().getSidePanelWidth() - ((int) ((DisplayUtils.isLargeScreen(this) ? 20 : 40) * getResources().getDisplayMetrics().density));
		int screenWidth = DisplayUtils.getScreenWidth(this);
		ViewGroup.LayoutParams layoutParams = previewList.getLayoutParams();
		layoutParams.height = landscape ? -1 : usableWidth;
		// In landscape the list is at most the screen width minus 240 dp and never wider than the
		// usable height.
		layoutParams.width = landscape ? Math.min(screenWidth - ((int) (240 * getResources().getDisplayMetrics().density)), usableHeight) : screenWidth;
		previewList.setLayoutParams(layoutParams);
		thumbAdapter.notifyDataSetChanged();
	}

	/**
	 * The same key and flag are what postLoadedSettingsStatic expects; it hides this progress and,
	 * with the flag true, keeps the previous selections. loadCurrentPrinter passes false for a new
	 * printer, refresh passes true.
	 */
	private void loadPrinterProfile(boolean isInitial) {
		String progressKey = UUID.randomUUID().toString();
		showProgress(progressKey, getString(R.string.pleaseWait));
		selectedPrinter.loadAttributesAsync(this, new ListConsumer(this, progressKey, isInitial));
	}

	/**
	 * With isInitial false, nothing happens unless the default printer changed. Groups are cleared
	 * first, so the immediate reloadPreview renders with the default paper until the attributes
	 * arrive.
	 */
	private void loadCurrentPrinter(boolean isInitial) {
		PrintSession printer = ((App) getApplicationContext()).getPrintService().getDefaultPrinter();
		if (isInitial || selectedPrinter != printer) {
			selectedPrinter = null;
			paperGroups = null;
			usesAutoPaper = false;
			extraOptions = null;
			if (printer == null || printer.isReady()) {
				selectedPrinter = printer;
				if (printer != null) {
					loadPrinterProfile(false);
				}
			} else {
				// A printer that is not ready leaves selectedPrinter null and opens its setup
				// instead of loading attributes.
				getHelper().showPrinterSetup(printer);
			}
			reloadPreview();
		}
	}

	/**
	 * Returns the current value of the first group whose value is of the given class, or null when
	 * none matches or the groups are not loaded yet.
	 */
	private AttributeSet2.Attribute findSetting(Class klass) {
		if (paperGroups != null) {
			for (PaperGroup group : (List<PaperGroup>) paperGroups) {
				if (klass.isInstance(group.paper)) {
					return (AttributeSet2.Attribute) klass.cast(group.paper);
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Derives the thumbnail dpi from the list height. Example: 840 px high, density 2, leaves 760
	 * px; paper 600 wide and sheet 800 high gives 760 * 72 / 800 = 68 dpi.
	 */
	private void updatePreviewLayout() {
		SparseArray<Parcelable> state = new SparseArray<>();
		// The hierarchy state is saved and restored around notifyDataSetChanged so the scroll
		// position survives the reset.
		previewList.saveHierarchyState(state);
		int availHeight = previewList.getHeight();
		if (availHeight <= 0) {
			availHeight = previewList.getMeasuredHeight();
		}
		if (availHeight <= 0) {
			availHeight = DisplayUtils.getScreenWidth(this); // Use approximate value when height is not set yet
		}
		availHeight -= (int) (40 * getResources().getDisplayMetrics().density);
		availHeight = (availHeight * 72) / Math.max(currentPaper.width, sheetHeight);
		previewSize = new Resolution("pp", availHeight, availHeight);
		// Stays 1 when the paper width or the dpi is zero, so the division for pagesPerRow has a
		// non-zero divisor.
		int pageWidthInPixels = 1;
		if (currentPaper.width == 0) {
			AnalyticsLogger.recordException(new Exception("paper width zero"));
		} else if (previewSize.horizontalDpi != 0) {
			pageWidthInPixels = UnitConverter.pointsToPixels(currentPaper.width, previewSize.horizontalDpi);
		} else {
			AnalyticsLogger.recordException(new Exception("preview printout dpi zero"));
		}
		synchronized (pendingPages) {
			// Pages that fit across the list plus 4 spare; e.g. a 1080 px list with 500 px pages
			// gives 2 + 4 = 6. Clearing the lists and bumping the generation under one lock keeps
			// workers from storing bitmaps of the old size.
			pagesPerRow = (previewList.getWidth() / pageWidthInPixels) + 4;
			renderedPages.clear();
			renderedBitmaps.clear();
			pendingPages.clear();
			renderGeneration++;
		}
		// Existing selections keep their index when the page count changes; new pages start
		// unselected and pages past the new count are dropped.
		boolean[] prevSelected = pageSelected;
		if (prevSelected.length != totalPages) {
			pageSelected = new boolean[totalPages];
			for (int i = 0; i < pageSelected.length; i++) {
				pageSelected[i] = i < prevSelected.length ? prevSelected[i] : false;
			}
		}
		thumbAdapter.notifyDataSetChanged();
		previewList.restoreHierarchyState(state);
	}

	/**
	 * Called for both header panels. A panel without an options summary hides its options button
	 * and embeds two option fragments instead.
	 */
	private void bindPreviewButtons(ViewGroup target) {
		target.findViewById(R.id.printButton).setOnClickListener(this::onPrintClick);
		target.findViewById(R.id.optionsButton).setOnClickListener(this::openOptions);
		if (target.findViewById(R.id.optionsSummary) == null) {
			// without a summary view the options are shown in embedded fragments
			target.findViewById(R.id.optionsButton).setVisibility(View.GONE);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			leftPreviewFragment = PrinterOptionsFragment.newInstance(false);
			transaction.replace(R.id.leftOptions, leftPreviewFragment);
			rightPreviewFragment = PrinterOptionsFragment.newInstance(false);
			transaction.replace(R.id.rightOptions, rightPreviewFragment);
			transaction.setTransition(4099);
			transaction.commitAllowingStateLoss();
		}
	}

	private void onPrintClick(View v) {
		showPrintDialog();
	}

	/**
	 * State is parked in the static fields before ActivityOptions starts; onActivityResult
	 * restores it when the result is accepted.
	 */
	private void openOptions(View v) {
		savedPrinter = selectedPrinter;
		savedGroups = paperGroups;
		savedNeedsRefresh = usesAutoPaper;
		savedExtra = extraOptions;
		savedPaper = selectedPaper;
		savedJob = printJob;
		startActivityForResult(new Intent(this, ActivityOptions.class), 4567);
	}

	/**
	 * Without a ready printer it offers the printer list. Premium users, connection types 11, 5
	 * and 8, and ColorsAndTextSection jobs get the print options; everyone else gets the purchase
	 * dialog with a test-page choice.
	 */
	private void showPrintDialog() {
		if (selectedPrinter == null || !selectedPrinter.isReady()) {
			new AlertDialog.Builder(this).setMessage(R.string.noPrinter).setPositiveButton(R.string.ok, (dialog, which) -> getHelper().showPrinterList(true)).setNegativeButton(R.string.cancel, null).show();
		} else if (((App) getApplicationContext()).getRenderSession().isPremium() || selectedPrinter.connectionType == 11 || selectedPrinter.connectionType == 5 || selectedPrinter.connectionType == 8 || (printJob instanceof ColorsAndTextSection)) {
			// Forced printing skips the dialog. Bad extras are corrected: copies of 0 or less
			// become 1, an invalid range becomes all pages, and parity other than odd or even
			// becomes all; even maps to 2 and odd to 1 for printWithOptions.
			if (forcePrint) {
				int copies = getIntent().getIntExtra("copies", 1);
				if (copies <= 0) {
					copies = 1;
				}
				String range = getIntent().getStringExtra("range");
				if (range == null || !isValidPageRange(range)) {
					range = "all";
				}
				String parity = getIntent().getStringExtra("parity");
				if (!"odd".equalsIgnoreCase(parity) && !"even".equalsIgnoreCase(parity)) {
					parity = "all";
				}
				boolean reverse = getIntent().getBooleanExtra("reverse", false);
				printWithOptions(copies, true, range.equals("all") ? "" : range, false, parity.equalsIgnoreCase("even") ? 2 : parity.equalsIgnoreCase("odd") ? 1 : 0, reverse, 1);
				return;
			}
			// For connection type 11 the copies and collate controls are disabled.
			boolean oauth20Authentication = selectedPrinter != null && selectedPrinter.connectionType == 11;
			PaperSize paperSize = (PaperSize) findSetting(PaperSize.class);
			// Pages-per-sheet choices are enabled only when a paper setting exists and its height
			// is not -1.
			boolean isCustomPaper = paperSize != null && paperSize.height != -1;
			// The range is prefilled from selected thumbnails as 1-based numbers; pages 0 and 2
			// selected give "1,3", none selected gives an empty range and "all" checked.
			List pageRange = new ArrayList();
			for (int i = 0; i < pageSelected.length; i++) {
				if (pageSelected[i]) {
					pageRange.add("" + (i + 1));
				}
			}
			String range = TextUtils.join(",", pageRange);
			boolean isRangePossible = totalPages > 1;
			View view = View.inflate(this,
					R.layout.dialog_print_options, null);
			EditText copiesInput = (EditText) view.findViewById(R.id.copiesInput);
			// The copies field takes no typing, only the plus and minus buttons; minus stops at 1.
			copiesInput.setKeyListener(null);
			copiesInput.setInputType(0);
			copiesInput.setEnabled(!oauth20Authentication);
			Button copiesPlus = (Button) view.findViewById(R.id.copiesPlus);
			copiesPlus.setOnClickListener(v -> {
				copiesInput.setText(String.valueOf(Integer.parseInt(copiesInput.getText().toString()) + 1));
			});
			copiesPlus.setEnabled(!oauth20Authentication);
			Button copiesMinus = (Button) view.findViewById(R.id.copiesMinus);
			copiesMinus.setOnClickListener(v -> {
				int value = Integer.parseInt(copiesInput.getText().toString());
				copiesInput.setText(String.valueOf(value > 1 ? value - 1 : value));
			});
			copiesMinus.setEnabled(!oauth20Authentication);
			CheckBox collate = (CheckBox) view.findViewById(R.id.collate);
			collate.setEnabled(!oauth20Authentication);
			RadioButton rangeOptionAll = (RadioButton) view.findViewById(R.id.rangeAll);
			rangeOptionAll.setChecked(TextUtils.isEmpty(range));
			RadioButton rangeOption = (RadioButton) view.findViewById(R.id.rangeCustom);
			rangeOption.setEnabled(isRangePossible);
			rangeOption.setChecked(!TextUtils.isEmpty(range));
			EditText rangeInput = (EditText) view.findViewById(R.id.rangeInput);
			rangeInput.setText(range);
			// Typing in or tapping the range field switches the choice to a custom range.
			rangeInput.setOnKeyListener((keyView, keyCode, event) -> {
				rangeOption.setChecked(true);
				return false;
			});
			rangeInput.setOnClickListener(v -> {
				rangeOption.setChecked(true);
			});
			// Choosing all pages empties the range, so the prefilled pages are not printed alone.
			rangeOptionAll.setOnClickListener(v -> {
				rangeInput.setText("");
			});
			rangeInput.setEnabled(isRangePossible);
			rangeInput.setFocusable(isRangePossible);
			rangeInput.setFocusableInTouchMode(isRangePossible);
			Spinner parity = (Spinner) view.findViewById(R.id.paritySpinner);
			CheckBox reverse = (CheckBox) view.findViewById(R.id.reverseOrder);
			RadioGroup pageSize = (RadioGroup) view.findViewById(R.id.pagesPerSheet);
			for (int i2 = 0; i2 < pageSize.getChildCount(); i2++) {
				pageSize.getChildAt(i2).setEnabled(isCustomPaper);
				pageSize.getChildAt(i2).setClickable(isCustomPaper);
			}
			new AlertDialog.Builder(this).setTitle(R.string.printOptions).setView(view).setPositiveButton(R.string.ok, (dialog, which) -> {
				try {
					int numberOfCopies = Integer.parseInt(copiesInput.getText().toString());
					boolean collateResult = collate.isChecked();
					String result = rangeInput.getText().toString();
					// True when the range was left as prefilled from the thumbnails; the options
					// snapshot records this as a distinct range mode.
					boolean isRange = rangeInput.getText().toString().equals(range);
					// The spinner position becomes the parity code; printWithOptions keeps all
					// pages for 0, odd page numbers for 1, even for 2, and none for any other
					// value.
					int parityResult = parity.getSelectedItemPosition();
					boolean reverseResult = reverse.isChecked();
					int nUp;
					if (pageSize.getCheckedRadioButtonId() == R.id.pagesPerSheet2) {
						nUp = 2;
					} else if (pageSize.getCheckedRadioButtonId() == R.id.pagesPerSheet4) {
						nUp = 4;
					} else if (pageSize.getCheckedRadioButtonId() == R.id.pagesPerSheet6) {
						nUp = 6;
					} else if (pageSize.getCheckedRadioButtonId() == R.id.pagesPerSheet9) {
						nUp = 9;
					} else if (pageSize.getCheckedRadioButtonId() == R.id.pagesPerSheet16) {
						nUp = 16;
					} else {
						nUp = 1;
					}
					printWithOptions(numberOfCopies, collateResult, result, isRange, parityResult, reverseResult, nUp);
				} catch (Exception e) {
					AnalyticsLogger.recordException(e);
				}
			}).setNegativeButton(R.string.cancel, null).show();
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.premiumTitle).setMessage(R.string.premiumMessage).setPositiveButton(R.string.buy, (dialog, which) -> {
				PurchaseActivity.startFrom(this, "print");
			}).setNeutralButton(R.string.testPage, (dialog, which) -> {
				ActivityPreviewTest.start(this, "print", selectedPrinter);
			}).setNegativeButton(R.string.cancel, null).show();
		}
	}

	/**
	 * Splitting with limit -1 keeps trailing empties, so "1," fails on the empty part. Ranges need
	 * two numbers with the first strictly smaller: "1-3,5" passes, "3-3", "2-1", "-5" and "5-"
	 * fail, as does any single number 0 or below.
	 */
	private static boolean isValidPageRange(String range) {
		for (String part : range.trim().split(",", -1)) {
			if (part.contains("-")) {
				String[] bounds = part.split("-");
				if (bounds.length != 2) {
					return false;
				}
				try {
					if (Integer.parseInt(bounds[0].trim()) >= Integer.parseInt(bounds[1].trim())) {
						return false;
					}
				} catch (NumberFormatException e) {
					AnalyticsLogger.recordException(e);
					return false;
				}
			} else {
				try {
					if (Integer.parseInt(part.trim()) <= 0) {
						return false;
					}
				} catch (NumberFormatException e) {
					AnalyticsLogger.recordException(e);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Parses a lenient range into 0-based page flags; an empty range selects every page. A missing
	 * side copies the other: "3-" selects page 3 only, "-4" selects page 4 only. Unparseable parts
	 * stay 0 and are skipped, reversed pairs like "5-2" are skipped, and numbers past the last
	 * page are ignored.
	 */
	private void printWithOptions(int copies, boolean collate, String range, boolean currentRangeSelected, int parity, boolean reverse, int nUp) {
		boolean[] currentPageSelected = new boolean[totalPages];
		Arrays.fill(currentPageSelected, false);
		if (TextUtils.isEmpty(range)) {
			Arrays.fill(currentPageSelected, true);
		} else {
			StringTokenizer st = new StringTokenizer(range, ",");
			while (st.hasMoreTokens()) {
				String page = st.nextToken();
				int indexDash = page.indexOf("-");
				String firstString;
				String lastString;
				if (indexDash >= 0) {
					firstString = page.substring(0, indexDash);
				} else {
					firstString = page;
				}
				firstString = firstString.trim();
				if (indexDash >= 0) {
					lastString = page.substring(indexDash + 1);
				} else {
					lastString = page;
				}
				lastString = lastString.trim();

				int first = 0, last = 0;

				if (firstString.length() > 0) {
					try {
						first = Integer.parseInt(firstString);
					} catch (Exception e) {
						AnalyticsLogger.recordException(e);
					}
				}

				if (lastString.length() > 0) {
					try {
						last = Integer.parseInt(lastString);
					} catch (Exception e) {
						AnalyticsLogger.recordException(e);
					}
				}

				if (first == 0) {
					first = last;
				}

				if (last == 0) {
					last = first;
				}

				if ((first <= 0) || ((last - first) < 0)) {
					continue;
				}

				for (int i = first - 1; i < last; i++) {
					if (i < totalPages) {
						currentPageSelected[i] = true;
					}
				}
			}
		}
		// Parity tests the 0-based index, so code 1 keeps indices 0, 2, 4 (pages 1, 3, 5) and code
		// 2 keeps 1, 3, 5. Reversal is applied after filtering.
		List pages = new ArrayList();
		for (int i = 0; i < totalPages; i++) {
			if (currentPageSelected[i]) {
				switch (parity) {
					case 0:
						break;
					case 1:
						if (i % 2 != 0) {
							continue;
						}
						break;
					case 2:
						if (i % 2 != 1) {
							continue;
						}
						break;
					default:
						continue;
				}
				pages.add(i);
			}
		}
		if (reverse) {
			Collections.reverse(pages);
		}
		if (pages.size() <= 0) {
			Toast.makeText(this, R.string.noPagesSelected, Toast.LENGTH_LONG).show();
			return;
		}
		// A wrapper that delegates content, options and rendering to printJob while carrying its
		// own page list and pages per sheet.
		BasePrintDocument job = new BasePrintDocument(source) {
			@Override
			public AnalyticsLogger.PrintJob2.ContentInfo getContentInfo() {
				return printJob.getContentInfo();
			}

			@Override
			public List getOptions() {
				return printJob.getOptions();
			}

			@Override
			public String getSettingsKey() {
				return printJob.getSettingsKey();
			}

			@Override
			public String getContentType() {
				return printJob.getContentType();
			}

			@Override
			public void renderPages(PaperSize paper, Resolution resolution, PreviewSource.RenderCallback callback) {
				printJob.render(paper, resolution, callback);
			}

		};
		job.setPageList(pages);
		job.setPagesPerSheet(nUp);
		// Range mode is 0 for all pages, 2 for the unchanged prefilled range, 1 for any other
		// range; the partial flag is set when fewer pages than the total remain.
		AnalyticsLogger.PrintJob2.PrintOptions printOptions = PrintSession.createOptionsSnapshot(copies, collate, TextUtils.isEmpty(range) ? 0 : currentRangeSelected ? 2 : 1, pages.size() < totalPages, parity, reverse, nUp);
		if (selectedPrinter == null || selectedPrinter.connectionType != 11) {
			startPrintJob(job, copies, collate, null, printOptions, true);
			return;
		}
		// this printer type writes to a user-chosen document; the job resumes in onFileChosen
		pendingJob = job;
		pendingCopies = copies;
		pendingCollate = collate;
		pendingOptions = printOptions;
		// Only "archive" and "pdf" formats open the picker; with any other format or none, no
		// picker appears and the pending fields remain set.
		AttributeSet2.Attribute format = (AttributeSet2.Attribute) findSetting(DocumentTypeList.DocumentTypeOption.class);
		CreateDocumentContract.DocumentFormat documentFormat;
		if (format != null) {
			switch (format.name) {
				case "archive":
					documentFormat = CreateDocumentContract.DocumentFormat.ZIP;
					break;
				case "pdf":
					documentFormat = CreateDocumentContract.DocumentFormat.PDF;
					break;
				default:
					documentFormat = null;
					break;
			}
			if (documentFormat != null) {
				pickFileLauncher.launch(new CreateDocumentContract.DocumentRequest(documentName, documentFormat));
			}
		}
	}

	protected String getSource() {
		return source;
	}

	/**
	 * Despite its name it downloads the driver through the file manager. The progress key is
	 * passed on as the first argument of onPrintProgress so the same indicator is updated and
	 * hidden.
	 */
	private void ensureAuthenticated(String driver, PreviewSource source, int copies, boolean collate, Object accountingData, AnalyticsLogger.PrintJob2.PrintOptions printOptions) {
		String progressKey = UUID.randomUUID().toString();
		showProgress(progressKey, getString(R.string.pleaseWait));
		((App) getApplicationContext()).getFileManager().load(driver, (totalSteps, success) -> onPrintProgress(progressKey, source, copies, collate, accountingData, printOptions, (Integer) totalSteps, (Boolean) success));
	}

	/**
	 * Each request passes here twice: the driver check applies on every pass, the true flag routes
	 * to the connection check, which re-enters with false to reach accounting and execution.
	 * Example: printWithOptions calls with true, checkPrinterAndPrint calls back with false, then
	 * executeAsync runs.
	 */
	private void startPrintJob(PreviewSource source, int copies, boolean collate, Object accountingData, AnalyticsLogger.PrintJob2.PrintOptions printOptions, boolean isInitial) {
		String resolveDriverName = ((App) getApplicationContext()).resolveDriverName(selectedPrinter.getPrinterInfo());
		if (resolveDriverName != null && !((App) getApplicationContext()).getFileManager().isInstalled(resolveDriverName)) {
			// A driver not loaded before in this version is downloaded only when the user agrees.
			if (!((App) getApplicationContext()).getFileManager().isUpToDate(resolveDriverName)) {
				new AlertDialog.Builder(this).setMessage(R.string.driverDownloadPrompt).setPositiveButton(R.string.download, (dialog, which) -> ensureAuthenticated(resolveDriverName, source, copies, collate, accountingData, printOptions)).setNegativeButton(R.string.cancel, null).show();
				return;
			} else {
				ensureAuthenticated(resolveDriverName, source, copies, collate, accountingData, printOptions);
				return;
			}
		} else if (isInitial) {
			checkPrinterAndPrint(source, copies, collate, accountingData, printOptions);
			return;
		} else {
			// Accounting needs login data; the dialog re-enters with an AccountingInfo. For
			// connection type 11, onFileChosen passes the document Uri as accountingData, so this
			// dialog does not appear there.
			AttributeSet2.Attribute accountingOption = (AttributeSet2.Attribute) findSetting(AccountingSet.AccountingOption.class);
			if (accountingOption != null && accountingOption.name.equals("enabled") && accountingData == null) {
				showSecureLoginDialog(source, copies, collate, printOptions);
				return;
			}
			jobId = UUID.randomUUID().toString();
			showProgressWithAction(jobId, getString(R.string.pleaseWait), () -> {
				cancelRequested = true;
			});
			// The printer receives only each group's current value, with auto paper and extra
			// options added back onto that flat list.
			List paperGroups = new ArrayList();
			for (PaperGroup paperGroup : (List<PaperGroup>) this.paperGroups) {
				paperGroups.add(paperGroup.paper);
			}
			if (usesAutoPaper) {
				AttributeHelper.setAutoPaper(paperGroups, true);
			}
			if (extraOptions != null) {
				ListUtils.applyExtra(paperGroups, extraOptions);
			}
			// Persistent option values are saved as "key;value" items joined by ";", giving
			// k1;v1;k2;v2 under the job's settings key, which attachPrintJob reads back in pairs.
			Map saveMap = new HashMap();
			for (BasePrintDocument.OptionSetting optionSetting : (List<BasePrintDocument.OptionSetting>) printJob.getOptions()) {
				if (optionSetting.isPersistent()) {
					saveMap.put(optionSetting.getKey(), optionSetting.getValue());
				}
			}
			List saveList = new ArrayList();
			for (Map.Entry entry : (Set<Map.Entry>) saveMap.entrySet()) {
				saveList.add(entry.getKey() + ";" + entry.getValue());
			}
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString(printJob.getSettingsKey(), TextUtils.join(";", saveList)).apply();
			// The job reports progress and its outcome through onJobUpdate, whose return value
			// lets it know a cancel was requested.
			selectedPrinter.executeAsync(this, "app", source, paperGroups, copies, collate, accountingData, printOptions, (totalPages, rangeCount, paper, exitCode) -> onJobUpdate(totalPages, rangeCount, paper, exitCode));
			return;
		}
	}

	/**
	 * Tapping a row opens the full-page view only when the page viewer is enabled.
	 */
	private class PageViewHolder extends RecyclerView.ViewHolder {
		final View container;
		final ImageView thumbnail;
		final View loadingView;
		final ImageView selectButton;
		final TextView pageLabel;

		public PageViewHolder(ViewGroup parent) {
			super(PrintPreviewActivity.this.getLayoutInflater().inflate(R.layout.item_preview_page, parent, false));
			container = itemView.findViewById(R.id.pageContainer);
			thumbnail = (ImageView) itemView.findViewById(R.id.pageImage);
			loadingView = itemView.findViewById(R.id.pageProgress);
			selectButton = (ImageView) itemView.findViewById(R.id.pageSelect);
			pageLabel = (TextView) itemView.findViewById(R.id.pageNumber);
			if (((App) getApplication()).getPrintHand().isPageViewerEnabled()) {
				itemView.setOnClickListener(this::onItemClick);
			}
		}

		private void onItemClick(View view) {
			// Passes false, so the preview stays open after the full page is shown.
			renderPageWithDialog(PrintPreviewActivity.this, getBindingAdapterPosition(), false);
		}
	}

	static void renderPageWithDialog(PrintPreviewActivity $this, int page, boolean bitmapOnly) {
		$this.renderPageAt(page, bitmapOnly);
	}

	static Bitmap renderBitmapFor(PrintPreviewActivity $this, PreviewSource.PageListener source, int pageCount, int page, PaperSize paper, Resolution resolution) {
		return $this.renderPageBitmap(source, pageCount, page, paper, resolution);
	}

	/**
	 * One printer option: sizes holds its choices and paper its current value, which
	 * choosePaperSize and applyLoadedSettings may replace.
	 */
	public static class PaperGroup {
		public final List sizes;
		public AttributeSet2.Attribute paper;

		public PaperGroup(AttributeSet2.Attribute paper, List sizes) {
			this.paper = paper;
			this.sizes = sizes;
		}
	}

	/**
	 * Entry point for loaded printer attributes; it posts to the main thread, so it may be called
	 * from any thread.
	 */
	public static void postLoadedSettingsStatic(PrintPreviewActivity $this, String key, boolean isInitial, List groups) {
		$this.postLoadedSettings(key, isInitial, groups);
	}

	private void postLoadedSettings(String progressKey, boolean isInitial, List groups) {
		mainHandler.post(() -> applyLoadedSettings(progressKey, groups, isInitial));
	}

	/**
	 * Each pair holds the choices first and the printer's default second. With isInitial and
	 * groups already loaded, a choice with the same class and name as the previous value replaces
	 * the default, the last match winning. Progress is hidden even when the activity is closing.
	 */
	private void applyLoadedSettings(String progressKey, List groups, boolean isInitial) {
		hideProgress(progressKey);
		if (!isFinishing() && !isDestroyed()) {
			List updatedGroups = new ArrayList();
			for (Pair pair : (List<Pair>) groups) {
				AttributeSet2.Attribute paper = (AttributeSet2.Attribute) pair.getSecond();
				List sizes = (List) pair.getFirst();
				if (isInitial && paperGroups != null) {
					// keep the previously selected values
					for (PaperGroup oldGroup : (List<PaperGroup>) paperGroups) {
						if (oldGroup.paper.getClass() == paper.getClass()) {
							for (AttributeSet2.Attribute size : (List<AttributeSet2.Attribute>) sizes) {
								if (size.name.equals(oldGroup.paper.name)) {
									paper = size;
								}
							}
						}
					}
				}
				updatedGroups.add(new PaperGroup(paper, sizes));
			}
			paperGroups = updatedGroups;
			usesAutoPaper = AttributeHelper.isAutoPaper(groups);
			extraOptions = ListUtils.extractExtra(groups);
			reloadPreview();
		}
	}

	/**
	 * Returns null when the sheet height is unknown, the page is out of range, or the listener
	 * gives no bitmap; the bitmap is created inside the page callback.
	 */
	private Bitmap renderPageBitmap(PreviewSource.PageListener source, int totalPages, int page, PaperSize paper, Resolution resolution) {
		Bitmap[] bitmapHolder = {null};
		if (sheetHeight > 0 && page < totalPages) {
			source.onPage(page, (pageWidth, getBitmap) -> renderWithMargins(bitmapHolder, paper, resolution, pageWidth, getBitmap));
		}
		return bitmapHolder[0];
	}

	/**
	 * Creates a bitmap of paper width by sheet height at the given dpi and paints four bands with
	 * color -1 over the margins, hiding content outside the printable area. When the boolean named
	 * pageWidth is true the result is rotated by 270 degrees. Any Throwable is logged, leaving
	 * null or the unrotated bitmap.
	 */
	private void renderWithMargins(Bitmap[] bitmapHolder, PaperSize paper, Resolution resolution, boolean pageWidth, PreviewSource.BitmapSource getBitmap) {
		try {
			bitmapHolder[0] = getBitmap.createBitmap(0, 0, UnitConverter.pointsToPixels(paper.width, resolution.horizontalDpi), UnitConverter.pointsToPixels(sheetHeight, resolution.verticalDpi));
			Canvas canvas = new Canvas(bitmapHolder[0]);
			int marginX = UnitConverter.pointsToPixels(paper.marginLeft, resolution.horizontalDpi);
			int marginY = UnitConverter.pointsToPixels(paper.marginTop, resolution.verticalDpi);
			int minX = UnitConverter.pointsToPixels(paper.width - paper.marginRight, resolution.horizontalDpi);
			int minY = UnitConverter.pointsToPixels(sheetHeight - paper.marginBottom, resolution.verticalDpi);
			Paint paint = BasePrintDocument.Companion.createPaint();
			paint.setColor(-1);
			canvas.drawRect(new Rect(0, 0, marginX, bitmapHolder[0].getHeight()), paint);
			canvas.drawRect(new Rect(minX, 0, bitmapHolder[0].getWidth(), bitmapHolder[0].getHeight()), paint);
			canvas.drawRect(new Rect(0, 0, bitmapHolder[0].getWidth(), marginY), paint);
			canvas.drawRect(new Rect(0, minY, bitmapHolder[0].getWidth(), bitmapHolder[0].getHeight()), paint);
			if (pageWidth) {
				Matrix matrix = new Matrix();
				matrix.postRotate(270.0f);
				bitmapHolder[0] = Bitmap.createBitmap(bitmapHolder[0], 0, 0, bitmapHolder[0].getWidth(), bitmapHolder[0].getHeight(), matrix, true);
			}
		} catch (Throwable t) {
			AnalyticsLogger.recordException(t);
		}
	}

	/**
	 * The full page uses twice the thumbnail dpi so it stays sharp when viewed alone.
	 */
	private void renderPageAt(int pageIndex, boolean useDialog) {
		String progressKey = UUID.randomUUID().toString();
		showProgress(progressKey, getString(R.string.pleaseWait));
		PaperSize paperSize = currentPaper;
		Resolution previewResolution = new Resolution("_", previewSize.horizontalDpi * 2, previewSize.verticalDpi * 2);
		worker.execute(() -> writePreviewFile(paperSize, previewResolution, pageIndex, progressKey, useDialog));
	}

	/**
	 * Runs on the worker and overwrites the same cache file on every call; the file stays null
	 * when no bitmap was produced, so no viewer opens.
	 */
	private void writePreviewFile(PaperSize paperSize, Resolution previewResolution, int pageIndex, String progressKey, boolean useDialog) {
		Bitmap[] bitmapHolder = {null};
		printJob.render(paperSize, previewResolution, (pageCount, width, height, pages) -> bitmapHolder[0] = renderPageBitmap(pages, pageCount, pageIndex, paperSize, previewResolution));
		File previewFile = null;
		if (bitmapHolder[0] != null) {
			previewFile = new File(getCacheDir(), "full_preview.tmp");
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(previewFile);
				bitmapHolder[0].compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} catch (FileNotFoundException e) {
				AnalyticsLogger.recordException(e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						AnalyticsLogger.recordException(e);
					}
				}
			}
		}
		File finalPreviewFile = previewFile;
		mainHandler.post(() -> onPreviewSaved(progressKey, finalPreviewFile, useDialog));
	}

	/**
	 * The true flag comes from the start-page path, so a launch with "pageNumber" shows that page
	 * and then closes the preview.
	 */
	private void onPreviewSaved(String progressKey, File previewFile, boolean useDialog) {
		hideProgress(progressKey);
		if (previewFile != null) {
			ImageViewerActivity.start(this, previewFile);
		}
		if (useDialog) {
			finish();
		}
	}

	private void showPagesCount(Integer totalPages, Integer rangeCount) {
		updateProgress(jobId, getString(R.string.printingProgress, totalPages, rangeCount));
	}

	/**
	 * May be called off the main thread, so UI work is posted. Progress and outcome are both
	 * optional in each call.
	 */
	private boolean onJobUpdate(Integer totalPages, Integer rangeCount, PrintResult paper, Integer exitCode) {
		if (totalPages != null && rangeCount != null) {
			mainHandler.post(() -> showPagesCount(totalPages, rangeCount));
		}
		if (paper != null && exitCode != null) {
			mainHandler.post(() -> onPrintOutcome(paper, exitCode));
		}
		return cancelRequested;
	}

	/**
	 * The second argument carries the job's exit code and is reported as the page count. With
	 * returnResult the caller gets OK, CANCEL or PRINTING_ERROR, failure taking precedence.
	 */
	private void onPrintOutcome(PrintResult status, Integer pagesCount) {
		if (cancelRequested) {
			cancelRequested = false;
		}
		hideProgress(jobId);
		if (returnResult) {
			String result = status.cancelled ? "CANCEL" : "OK";
			if (status.failed) {
				result = "PRINTING_ERROR";
			}
			Intent intent = new Intent();
			intent.putExtra("result", result);
			intent.putExtra("resultString", result);
			intent.putExtra("resultType", status.message);
			intent.putExtra("resultTypeString", status.message);
			intent.putExtra("resultDetailedMessage", status.message);
			intent.putExtra("pagesCount", pagesCount);
			intent.putExtra("pagesPrinted", pagesCount);
			setResult(-1, intent);
			finish();
			return;
		}
		if (status.succeeded && ((App) getApplication()).getEngineSettings().isPrintResultShown() && !isFinishing() && !isDestroyed()) {
			final View view = View.inflate(this, R.layout.dialog_dont_show_again, null);
			((CheckBox) view.findViewById(R.id.dontShowAgain)).setOnCheckedChangeListener((buttonView, isChecked) -> {
				((App) getApplicationContext()).getEngineSettings().setPrintResultShown(!isChecked);
			});
			new AlertDialog.Builder(this).setView(view).setMessage(R.string.printSent).setPositiveButton(R.string.ok, null).show();
		}
		if (status.cancelled && !isFinishing() && !isDestroyed()) {
			new AlertDialog.Builder(this).setMessage(getString(R.string.printCancelled) + " " + (pagesCount > 0 ? getString(R.string.pagesPrinted, pagesCount) : getString(R.string.noPagesPrinted))).setPositiveButton(R.string.ok, null).show();
		}
		if (status.failed) {
			showErrorCode(2, status);
		}
	}

	/**
	 * A cancelled picker gives a null Uri and nothing happens. Otherwise write access is kept and
	 * the parked job restarts from the connection check, with the Uri as its accounting data.
	 */
	private void onFileChosen(Uri uri) {
		if (uri != null) {
			getContentResolver().takePersistableUriPermission(uri, 2);
			if (selectedPrinter != null && pendingJob != null) {
				startPrintJob(pendingJob, pendingCopies, pendingCollate, uri, pendingOptions, true);
			}
		}
	}

	/**
	 * Kotlin callbacks need a Unit result, hence the return. Nothing is shown once the activity is
	 * closing; the first argument is the progress key from ensureAuthenticated.
	 */
	private Unit onPrintProgress(String driver, PreviewSource source, int copies, boolean collate, Object accountingData, AnalyticsLogger.PrintJob2.PrintOptions printOptions, Integer totalSteps, Boolean success) {
		if (!(isFinishing() || isDestroyed())) {
			if (totalSteps != null) {
				runOnUiThread(() -> showProgressMessage(driver, totalSteps));
			}
			if (success != null) {
				runOnUiThread(() -> onPrintFinished(driver, success, source, copies, collate, accountingData, printOptions));
			}
		}
		return null;
	}

	private void showProgressMessage(String driver, Integer totalSteps) {
		updateProgress(driver, getString(R.string.downloadProgress, totalSteps));
	}

	/**
	 * On success the request starts over from the driver check; on failure an error is shown and
	 * the job is dropped.
	 */
	private void onPrintFinished(String driver, Boolean success, PreviewSource source, int copies, boolean collate, Object accountingData, AnalyticsLogger.PrintJob2.PrintOptions printOptions) {
		hideProgress(driver);
		if (success) {
			startPrintJob(source, copies, collate, accountingData, printOptions, true);
		} else {
			showErrorCode(1, PrintResult.failure(0, getString(R.string.driverInstallFailed)));
		}
	}

	/**
	 * The account defaults to the document name and the user to the last saved name; the PIN is
	 * shown as plain text. OK stays disabled until all three fields hold text.
	 */
	private void showSecureLoginDialog(PreviewSource source, int copies, boolean collate, AnalyticsLogger.PrintJob2.PrintOptions printOptions) {
		final View view = getLayoutInflater().inflate(R.layout.dialog_secure_print, null);
		final EditText accountID = (EditText) view.findViewById(R.id.accountInput);
		accountID.setText(documentName);
		final EditText userName = (EditText) view.findViewById(R.id.userInput);
		userName.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("secure_print_user",
				null));
		final EditText pin = (EditText) view.findViewById(R.id.pinInput);
		pin.setTransformationMethod(null);
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.securePrint).setView(view).setPositiveButton(R.string.ok, (dialog1, which) -> savePreferredUser(accountID, userName, pin, source, copies, collate, printOptions, dialog1, which)).show();
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!(accountID.getText().length() == 0 || userName.getText().length() == 0 || pin.getText().length() == 0));
			}
		};
		accountID.addTextChangedListener(watcher);
		userName.addTextChangedListener(watcher);
		pin.addTextChangedListener(watcher);
		// Run once after show(), since the dialog's buttons exist only then; the body ignores its
		// argument, so null is fine.
		watcher.afterTextChanged(null);
	}

	/**
	 * Only the user name is kept for next time. The request re-enters with the login data, so the
	 * accounting check passes.
	 */
	private void savePreferredUser(EditText accountID, EditText userName, EditText pin, PreviewSource source, int copies, boolean collate, AnalyticsLogger.PrintJob2.PrintOptions printOptions, DialogInterface dialog, int which) {
		AccountingSet.AccountingInfo info = new AccountingSet.AccountingInfo(accountID.getText().toString(), userName.getText().toString(), pin.getText().toString());
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("secure_print_user", info.userName);
		editor.apply();
		startPrintJob(source, copies, collate, info, printOptions, false);
	}

	/**
	 * Fills a header panel and, when it has a summary area, lists each printer option and then
	 * each job option. The automatic paper gets the auto-selected label. A row that fails to build
	 * is logged and skipped.
	 */
	private void headerUpdate(ViewGroup container) {
		((ImageView) container.findViewById(R.id.headerIcon)).setVisibility(iconRes < 0 ? View.GONE : View.VISIBLE);
		if (iconRes >= 0) {
			((ImageView) container.findViewById(R.id.headerIcon)).setImageResource(iconRes);
		}
		((TextView) container.findViewById(R.id.headerTitle)).setVisibility(titleText == null ? View.GONE : View.VISIBLE);
		if (titleText != null) {
			((TextView) container.findViewById(R.id.headerTitle)).setText(titleText);
		}
		((TextView) container.findViewById(R.id.headerSubtitle)).setVisibility(documentName == null ? View.GONE : View.VISIBLE);
		if (documentName != null) {
			((TextView) container.findViewById(R.id.headerSubtitle)).setText(documentName);
		}
		((TextView) container.findViewById(R.id.headerPageCount)).setVisibility(totalPages > 0 ? View.VISIBLE : View.GONE);
		if (totalPages > 0) {
			((TextView) container.findViewById(R.id.headerPageCount)).setText(String.format(getResources().getString(R.string.pagesTotal), totalPages));
		}
		final ViewGroup details = (ViewGroup) container.findViewById(R.id.optionsSummary);
		if (details != null) {
			details.removeAllViews();
			if (paperGroups != null) {
				for (final PaperGroup group : (List<PaperGroup>) paperGroups) {
					try {
						ViewGroup detail = (ViewGroup) getLayoutInflater().inflate(R.layout.item_option_summary, null);
						((TextView) detail.findViewById(R.id.optionName)).setText(PrinterLabelsKt.getOptionTitle(group.paper, this) + ":");
						String value = PrinterLabelsKt.getOptionLabel(group.paper, this);
						if (group.paper == selectedPaper) {
							value = getString(R.string.autoSelected, value);
						}
						((TextView) detail.findViewById(R.id.optionValue)).setText(value);
						details.addView(detail);
					} catch (Exception e) {
						AnalyticsLogger.recordException(e);
					}
				}
			}
			BasePrintDocument print = printJob;
			if (print != null) {
				for (BasePrintDocument.OptionSetting option : (List<BasePrintDocument.OptionSetting>) print.getOptions()) {
					try {
						ViewGroup detail = (ViewGroup) getLayoutInflater().inflate(R.layout.item_option_summary, null);
						((TextView) detail.findViewById(R.id.optionName)).setText(SettingTextKt.getSettingLabel(option, this) + ":");
						((TextView) detail.findViewById(R.id.optionValue)).setText(SettingTextKt.getDefaultLabel(option, this));
						details.addView(detail);
					} catch (Exception e) {
						AnalyticsLogger.recordException(e);
					}
				}
			}
		}
	}

	/**
	 * Intent extras are read before layout work, the list is set up before applyOrientation sizes
	 * it, and the printer load comes last. reloadPreview does nothing there until a subclass
	 * attaches a print job.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (((App) getApplicationContext()).getEngineSettings().isKeepScreenOn()) {
			getWindow().addFlags(128);
		}
		setContentView(R.layout.activity_print_preview);
		source = getIntent().getStringExtra("source");
		if (source == null) {
			source = "external";
		}
		returnResult = getIntent().getBooleanExtra("return", false);
		startPage = getIntent().getIntExtra("pageNumber", -1);
		forcePrint = getIntent().getBooleanExtra("force_print", false);
		getHelper().setTitle(getResources().getString(R.string.printPreview), true);
		previewList = (RecyclerView) findViewById(R.id.previewList);
		previewList.setLayoutManager(new LinearLayoutManager(this, 0, false));
		previewList.setAdapter(thumbAdapter);
		bindPreviewButtons((ViewGroup) findViewById(R.id.headerPanel));
		bindPreviewButtons((ViewGroup) findViewById(R.id.landscapePanel));
		if (savedInstanceState != null) {
			forcePrintDone = savedInstanceState.getBoolean("forcePrintTriggered");
		}
		// The status-bar spacer takes the status bar height; the other listeners pad the sides
		// with the larger of navigation bar and cutout insets and the bottom with the navigation
		// bar.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.statusBarSpacer), (v, insets) -> {
			Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
			ViewKt.updateLayoutParams(v, params -> {
				((ViewGroup.LayoutParams) params).height = statusBars.top;
				return Unit.INSTANCE;
			});
			return insets;
		});
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.content), (v, insets) -> {
			Insets navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
			Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
			int leftPadding = Math.max(navigationBars.left, cutout.left);
			int rightPadding = Math.max(navigationBars.right, cutout.right);
			ViewKt.updatePadding(v, leftPadding, v.getPaddingTop(), rightPadding, v.getPaddingBottom());
			return insets;
		});
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.bottomBar), (v, insets) -> {
			Insets navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
			ViewKt.updatePadding(v, v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), navigationBars.bottom);
			return insets;
		});
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.landscapePanel), (v, insets) -> {
			Insets navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
			ViewKt.updatePadding(v, v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), navigationBars.bottom);
			return insets;
		});
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.sidePanel), (v, insets) -> {
			Insets navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
			Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
			int leftPadding = Math.max(navigationBars.left, cutout.left);
			int rightPadding = Math.max(navigationBars.right, cutout.right);
			// The side panel pads its start edge and the preview list its end edge, so the two
			// sides are swapped for right-to-left layouts.
			if (v.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
				ViewKt.updatePadding(v, v.getPaddingLeft(), v.getPaddingTop(), rightPadding, v.getPaddingBottom());
			} else {
				ViewKt.updatePadding(v, leftPadding, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
			}
			return insets;
		});
		ViewCompat.setOnApplyWindowInsetsListener(previewList, (v, insets) -> {
			Insets navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
			Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
			int leftPadding = Math.max(navigationBars.left, cutout.left);
			int rightPadding = Math.max(navigationBars.right, cutout.right);
			if (v.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
				ViewKt.updatePadding(v, leftPadding, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
			} else {
				ViewKt.updatePadding(v, v.getPaddingLeft(), v.getPaddingTop(), rightPadding, v.getPaddingBottom());
			}
			return insets;
		});
		applyOrientation(getResources().getConfiguration().orientation);
		loadCurrentPrinter(true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("forcePrintTriggered", forcePrintDone);
	}

	/**
	 * Only layouts with embedded option fragments reload, and only when the default printer
	 * changed while paused.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (leftPreviewFragment != null || rightPreviewFragment != null) {
			PrintSession printerInSettings = ((App) getApplicationContext()).getPrintService().getDefaultPrinter();
			if (wasPaused && printerInSettings != printerOnPause) {
				reloadPrinterSettings();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (leftPreviewFragment != null || rightPreviewFragment != null) {
			wasPaused = true;
			printerOnPause = ((App) getApplicationContext()).getPrintService().getDefaultPrinter();
		}
	}

	@Override
	public PrintSession getDriverConfig() {
		return selectedPrinter;
	}

	@Override
	public void refresh() {
		loadPrinterProfile(true);
	}

	@Override
	public void setChanged(boolean clearExtra) {
		if (clearExtra) {
			usesAutoPaper = true;
		}
		reloadPreview();
	}

	@Override
	public List getItems() {
		return paperGroups;
	}

	@Override
	public BasePrintDocument getOptionGroup() {
		return printJob;
	}

	@Override
	public PaperSize getSelectedItem() {
		return selectedPaper;
	}

	protected void setPrintJob(BasePrintDocument job) {
		attachPrintJob(job, 0, 0);
	}

	/**
	 * Width and height feed the closest-size step of choosePaperSize; setPrintJob passes 0, which
	 * skips it. Saved values are applied only to persistent options and only when the value is
	 * still among the allowed ones; an empty entry splits to one item and loads nothing.
	 */
	protected void attachPrintJob(BasePrintDocument job, int width, int height) {
		printJob = job;
		jobWidth = width;
		jobHeight = height;
		Map loadMap = new HashMap();
		String[] saved = PreferenceManager.getDefaultSharedPreferences(this).getString(printJob.getSettingsKey(), "").split(";");
		if (saved.length > 1) {
			for (int i = 0; i < saved.length; i += 2) {
				loadMap.put(saved[i], saved[i + 1]);
			}
		}
		for (BasePrintDocument.OptionSetting optionSetting : (List<BasePrintDocument.OptionSetting>) printJob.getOptions()) {
			String p = (String) loadMap.get(optionSetting.getKey());
			if (optionSetting.isPersistent() && p != null) {
				if (Arrays.asList(optionSetting.getValues()).contains(p)) {
					optionSetting.setValue(p);
				}
			}
		}
		reloadPreview();
	}

	/**
	 * Passes false, so nothing happens unless the default printer changed.
	 */
	public void reloadPrinterSettings() {
		loadCurrentPrinter(false);
	}
}

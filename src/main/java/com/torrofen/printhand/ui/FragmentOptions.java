/*
 * Builds and refreshes a settings screen of clickable OptionView rows in four groups: the
 * printer's options, the document options passed in the arguments, driver and connection rows, and
 * requirement rows. rebuildOptionViews clears every group and refills it from the current printer
 * of PrintersManager and from the fragment arguments, and it runs again on resume and after each
 * change made through a row. Row listeners open single-choice dialogs, file pickers or the driver
 * picker and apply the choice to the printer. They then set PreviewActivityBase's static flags and
 * either call the host's onResume directly, when the host is a PreviewActivityBase, or set
 * pendingRefresh. Driver setup reports through driverCallback and the test-page job reports
 * through progressHandler, and both update the host's progress display. Rebuilding relies on
 * rootView from onCreateView and activity from onResume.
 */
package com.torrofen.printhand.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.print.PrintJobInfo;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import com.torrofen.intentapi.Result;
import com.torrofen.printhand.App;
import com.torrofen.printhand.SystemPrintService;
import com.torrofen.printhand.purchasing.BillingManager;
import com.torrofen.printhand.ui.dialog.DialogFragmentPayment;
import com.torrofen.printhand.ui.dialog.DialogFragmentTryAgain;
import com.torrofen.printhand.ui.dialog.InstallDriverDialogBuilder;
import com.torrofen.printhand.ui.widget.OptionView;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.DriverInstallListener;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.PrinterDriverInfo;
import com.torrofen.printservice.PrinterGroup;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.printerparameters.PrinterParameter;
import com.torrofen.printservice.core.transport.FileTransport;
import com.torrofen.printservice.util.MemoryUtils;
import com.hammermill.premium.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import components.LibraryRegistry;

import logging.ErrorLogger;

import plugin.PreferenceListener;
import plugin.PrinterPreferences;

import util.AccessUtils;
import util.NameValuePair;
import util.OptionFormatter;
import util.PrinterProgressCallback;
import util.TestPagePreview;

import widget.CheckRowView;

@SuppressWarnings("deprecation")
public class FragmentOptions extends Fragment {

	/**
	 * Set to false by newInstance, and false by default otherwise. In the printer option dialog it
	 * selects between the getOption/setOption pair and the getOptionValue/setOptionValue pair, and
	 * only the false branch marks paper changes.
	 */
	boolean useNewApi;
	/**
	 * Set in onCreateView. rebuildOptionViews finds every group container inside it, so rebuilding
	 * must come after onCreateView.
	 */
	ViewGroup rootView;
	/**
	 * Null until the first onResume. driverCallback checks it for null before use.
	 */
	HostActivity activity;
	/**
	 * Refilled by each rebuild in the printer's own order. PrinterOptionClickListener looks
	 * options up here by list position.
	 */
	List<Option> printerOptions;
	/**
	 * Copy of the "options" argument made on each rebuild. DocumentOptionClickListener changes and
	 * saves entries by position.
	 */
	List<NameValuePair> documentOptions;
	List<NameValuePair> savedDocumentOptions;
	private PrintersManager printerManager;
	/**
	 * Driver name seen on the last resume with a printer. It stays null until then, so the first
	 * resume never counts as a printer change.
	 */
	private String lastPrinterName;
	
	/**
	 * Both lists start empty so rebuilds and listeners never meet a null list.
	 */
	public FragmentOptions() {
		printerOptions = new ArrayList<>();
		documentOptions = new ArrayList<>();
	}
	
	/**
	 * The type "wizard" is stored as a null type plus the is_wizard flag. For example,
	 * newInstance("wizard", opts, ctx) makes getJobType() return null, which selects print-test
	 * mode, while isWizard() returns true, which hides the printer row and the print-test row.
	 */
	public static FragmentOptions newInstance(String type, ArrayList<NameValuePair> options, ContextType contextType) {
		FragmentOptions session = new FragmentOptions();
		Bundle bundle = new Bundle();
		if("wizard".equals(type)) {
			type = null;
			bundle.putBoolean("is_wizard", true);
		}
		bundle.putString("type", type);
		bundle.putParcelableArrayList("options", options);
		bundle.putSerializable("context_type", contextType);
		session.setArguments(bundle);
		session.useNewApi = false;
		return session;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached for requestDriverInstall and ProtocolClickListener; other methods fetch the
		// manager again.
		printerManager = ((App) requireContext().getApplicationContext()).getPrintersManager();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_options, container, false);
		// The root fills the width and takes the height of its rows.
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
			    ViewGroup.LayoutParams.WRAP_CONTENT);
		rootView.setLayoutParams(layoutParams);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The host must be a HostActivity, otherwise this cast throws ClassCastException.
		activity = (HostActivity) getActivity();
		
		PrinterBase p = ((App) requireContext().getApplicationContext()).getPrintersManager().getCurrentPrinter();
		if (p != null) {
			String curPrinterName = p.getDriverReadableName();
			// The preview is refreshed only when the driver name differs from a previous resume.
			// For example, "A" last time and "B" now sets optionsChanged, while "A" both times
			// does nothing.
			if (
				lastPrinterName != null &&
				!lastPrinterName.equals(curPrinterName))
			{
				PreviewActivityBase.optionsChanged = true;

				if (activity instanceof PreviewActivityBase) {
					// A preview host under AccessUtils restriction gets no direct onResume call
					// here.
					if (!AccessUtils.isRestricted(activity)) {
						activity.onResume();
					}
				}
				else {
					PreviewActivityBase.pendingRefresh = true;
				}
			}
			
			lastPrinterName = curPrinterName;
		}
		
		// While the host reports busy the rows are left as they are; the next resume or refresh
		// rebuilds them.
		if (activity != null && !activity.busy) {
			rebuildOptionViews();
		}
	}

	/**
	 * Driver setup callback. Every message is dropped if the host is gone or finishing, or if the
	 * fragment is not added.
	 */
	@SuppressLint("HandlerLeak")
	private final PrinterProgressCallback driverCallback = new PrinterProgressCallback(new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			if(activity == null || activity.isFinishing()) return;
			if(isAdded()) {
				// The what codes come from PrinterProgressCallback's sender; each case only drives
				// the host's progress display, dialogs and rebuild.
				switch (msg.what) {
					case 12:
						// The data bundle carries the progress under "percent".
						activity.updateProgress(msg.getData().getInt("percent"));
						break;					
						
					case 14:
						activity.hideProgress();
						// On this code the driver is ready, so rows are rebuilt and the preview is
						// refreshed the same way as after a printer change.
						rebuildOptionViews();
						PreviewActivityBase.optionsChanged = true;

						if (activity instanceof PreviewActivityBase)
							activity.onResume();
						else
							PreviewActivityBase.pendingRefresh = true;
						break;

					// A Result payload gets the driver-specific error; otherwise the "message"
					// string from the data bundle is appended to the generic setup error.
					case 15:
						activity.hideProgress();
						if (msg.obj instanceof Result) {
							activity.showResult((Result)msg.obj);
						}
						else
							activity.showError(getString(R.string.driver_setup_error_text) + "\n\n" + msg.getData().getString("message"));
						break;

					case 11:
						String message = getResources().getString(R.string.ask_install_driver_text);
						// A non-cancelable dialog asks before installing. Install reconnects with
						// ActivityPrinter's static printer, config and driver, passing true and
						// this same callback, so the following messages come back here.
						new InstallDriverDialogBuilder(activity, message, R.string.install, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								activity.showProgress(activity.getResources().getString(R.string.processing));
								((App)requireContext().getApplicationContext()).getPrintersManager().connectPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedConfig, ActivityPrinter.selectedDriver, true, driverCallback);
							}
						}, R.string.cancel).setCancelable(false).show();
						// The progress is hidden while the dialog waits for an answer; Install
						// shows it again.
						activity.hideProgress();
						break;

					case 13:
						activity.showProgress(getResources().getString(R.string.processing));
						break;

					case 10:
						activity.hideProgress();
						break;

					default:
						break;
				}
			}
		}
	});

	/**
	 * A field initializer registers the picker at construction, before the fragment is created.
	 * Its result goes to onDriverSelected.
	 */
	private final ActivityResultLauncher<Printer> driverLauncher =
			ActivityDriversBrowser.registerDriverPicker(this, config -> onDriverSelected(config));

	/**
	 * A null config means no driver was picked and nothing happens. Otherwise the config is stored
	 * in ActivityPrinter and the printer is connected with false, reporting to driverCallback.
	 */
	private void onDriverSelected(PrinterDriverInfo config) {
		if (config != null) {
			ActivityPrinter.selectedConfig = config;
			((App) requireContext().getApplicationContext()).getPrintersManager().connectPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedConfig, ActivityPrinter.selectedDriver, false, driverCallback);
		}
	}

	/**
	 * ActivityPrinter.selectedPrinter must already be set; DriverClickListener sets it just before
	 * calling this.
	 */
	private void launchDriverPicker() {
		driverLauncher.launch(ActivityPrinter.selectedPrinter);
	}
	
	/** Shows the options again (the printer or its driver changed). */
	public void refreshOptions() {
		rebuildOptionViews();
	}

	/**
	 * Static entry point that runs installDriverWithProgress on the given fragment, so it needs
	 * that fragment attached.
	 */
	public static void reloadDriverOptions(FragmentOptions fragment) {
		fragment.installDriverWithProgress();
	}
	
	private void showDriverList() {
		// The host runs a PrintTestPageTask bound to this fragment.
		activity.runAction(new PrintTestPageTask(this));
	}
	
	/**
	 * Prints one TestPagePreview renderer on the current printer, titled with the print_test
	 * string. Each JobMonitor callback becomes a progressHandler message, so the host is updated
	 * on that handler's thread rather than on the thread running the job.
	 */
	private void installDriverWithProgress() {
		Vector<PageRenderer> v = new Vector<PageRenderer>(1);
		v.add(new TestPagePreview(requireContext()));
		// The cast assumes the current printer is an older-engine Printer and is non-null; this is only
		// reached from the print-test row, which exists only when a printer is set.
		Printer device = (Printer) ((App)requireActivity().getApplicationContext()).getPrintersManager().getCurrentPrinter();
		device.print(getString(R.string.print_test), v, 1, new JobMonitor() {
			
			@Override
			public void start() {
				progressHandler.sendEmptyMessage(HANDLER_START);
			}
			
			@Override
			public void finishSending() {
				progressHandler.sendEmptyMessage(HANDLER_FINISH_PRINTING);
			}
			
			@Override
			public boolean isCancelled() {
				// The job is never cancelled from this side.
				return false;
			}

			@Override
			public void startPage(int page) {
				Message m = progressHandler.obtainMessage();
				Bundle b = new Bundle();
				// Page indexes are shown 1-based: page 0 is sent as pageNum 1.
				b.putInt("pageNum", page + 1);
				m.setData(b);
				m.what = HANDLER_COMPLETE;
				progressHandler.sendMessage(m);
			}

			// The job's end: an error result is reported as such, any end closes the progress.
			@Override
			public void finish(Result result, int pages, int printed) {
				progressHandler.sendEmptyMessage(result == Result.OK ? HANDLER_FINISH : HANDLER_ERROR);
			}

			@Override
			public void startSending() {
				progressHandler.sendEmptyMessage(HANDLER_BEGIN_PRINTING);
			}

			@Override
			public void setPageProgress(int page, int percent) {
				try {
					Message m = progressHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("pageNum", page + 1);
					b.putInt("percent", percent);
					m.setData(b);
					m.what = HANDLER_PROGRESS_UPDATE;
					progressHandler.sendMessage(m);
				} catch (Exception e) {
					// A failure while posting progress is logged and the job goes on.
					ErrorLogger.log(e);
				}
			}
		});
	}
	
	/**
	 * Type 11 printers first need a target file. Its name comes from createFileName, and
	 * onSaveFileResult attaches the chosen file before running the test; any other type runs the
	 * test at once.
	 */
	private void printTestPage(PrinterBase printer, View v) {
		if (printer.getType() == 11) {
			saveFileLauncher.launch(PreviewActivityBase.createFileName(null, "TestPage", printer));
		} else {
			showDriverList();
		}
	}
	
	private void requestDriverInstall(View v) {
		// driverCallback's messages later replace or hide this progress.
		activity.showProgress();
		// Loads the current printer's driver (installing its library when needed).
		printerManager.selectPrinter(printerManager.getCurrentPrinter(), false, driverCallback);
	}
	
	/**
	 * Installs the render library with progress. On success the rows are rebuilt, and the install
	 * row drops out once isInstalled() is true; on failure a generic error is shown.
	 */
	private void installRenderLibrary(PrinterPreferences preference,View v) {
		activity.showProgress();
		preference.install(new PreferenceListener() {

			@Override
			public void onProgress(int percent) {
				activity.updateProgress(percent);
			}

			@Override
			public void onFinished(boolean result) {
				activity.hideProgress();
				if (result) {
					activity.hideProgress();
					rebuildOptionViews();
				} else {
					activity.showError(getString(R.string.cant_install_render_library__unknown_error));
				}
			}
		});
	}
	
	/**
	 * With the store enabled the payment dialog is shown; otherwise DialogFragmentTryAgain starts
	 * a test print from the host.
	 */
	private void handleUpgradeClick(BillingManager billingManager, View v) {
		if (billingManager.isStoreEnabled()) {
			new DialogFragmentPayment().show(getParentFragmentManager(), "payment");
		} else {
			DialogFragmentTryAgain.startPrintTest(activity);
		}
	}
	
	/**
	 * Suggests a file name from the job label. onPdfSaveResult registers the chosen URI with the
	 * job, and the next rebuild then drops this row.
	 */
	private void saveJobToFile(PrintJobInfo printJobInfo, PrinterBase printer, View v) {
		pdfSaveLauncher.launch(PreviewActivityBase.createFileName(null, printJobInfo.getLabel(), printer));
	}

	/**
	 * Message codes for progressHandler; they must stay distinct from each other. HANDLER_FINISH
	 * is sent by installDriverWithProgress when the job ends well, HANDLER_ERROR when it fails.
	 */
	private static final int HANDLER_START = 1;
	private static final int HANDLER_FINISH = 0;
	private static final int HANDLER_ERROR = 2;
	private static final int HANDLER_PROGRESS_UPDATE = 3;
	private static final int HANDLER_BEGIN_PRINTING = 4;
	private static final int HANDLER_FINISH_PRINTING = 5;
	private static final int HANDLER_COMPLETE = 6;

	/**
	 * Each group is emptied and rebuilt, so calling this repeatedly gives the same rows. Any
	 * exception is caught and logged, which leaves the rows built so far.
	 */
	public void rebuildOptionViews() {
		try {
			boolean isPrintServiceMode = TextUtils.equals(getJobType(), "system_print_service");
			// The job type picks the mode. Null gives print-test mode only; "system_print_service"
			// gives both print-service and print-test mode; any other string gives neither, and
			// the document options are shown.
			boolean isPrintTestMode = getJobType() == null || isPrintServiceMode;

			ViewGroup vg = (ViewGroup) rootView.findViewById(R.id.printer_options);
			vg.removeAllViews();
			// The field is cleared before refilling so click positions always match this rebuild.
			printerOptions.clear();
	
			PrinterBase printer = ((App)requireContext().getApplicationContext()).getPrintersManager().getCurrentPrinter();

			if (printer != null) {
				
				// The printer row, which opens printer selection, appears only for document jobs
				// outside the wizard.
				if (!isWizard() && !isPrintTestMode) {
					OptionView optionView = new OptionView(activity, OptionFormatter.getPrinterName(activity, printer),
						OptionFormatter.getPrinterDescription(activity, printer));
					optionView.setOnClickListener(new ResetClickListener());
					vg.addView(optionView);
				}

				// This local shadows the field and may be null; the field is filled through this.
				List<Option> printerOptions = printer.getOptionList();
				
				if (printerOptions != null) {
					this.printerOptions.addAll(printerOptions);
				}
			} else {
				OptionView optionView = new OptionView(activity,
						activity.getResources().getString(R.string.printer_not_selected), null);
				optionView.setOnClickListener(new ResetClickListener());
				vg.addView(optionView);
			}
	
			// i is the position in the field list, and it advances over skipped options too, so
			// each listener's position points at its own Option.
			for (int i = 0; i < printerOptions.size(); i++) {
				Option option = printerOptions.get(i);
				
				// In print-service mode these ids get no row: paper, printoutmode, color_mode, and
				// also duplexmode from API 23.
				if(
					isPrintServiceMode && (
						option.getId().equals("paper") ||
						option.getId().equals("printoutmode") ||
						option.getId().equals("color_mode") ||
						(option.getId().equals("duplexmode") && Build.VERSION.SDK_INT >= 23))
				) {
					continue;
				}

				OptionView optionView = new OptionView(this.getActivity(), option);
				optionView.setOnClickListener(new FragmentOptions.PrinterOptionClickListener(i));
				vg.addView(optionView);
			}

			vg = (ViewGroup) rootView.findViewById(R.id.document_options);

			if (isPrintTestMode) {
				// In print-test mode the document caption is removed from the layout, not just
				// hidden.
				rootView.removeView(rootView.findViewById(R.id.document_options_caption));
			} else {
				vg.removeAllViews();

				documentOptions.clear();

				// The "options" argument is read again on each rebuild.
				this.savedDocumentOptions = this.getArguments().getParcelableArrayList("options");

				// A missing or empty options list shows the no-options text instead of rows.
				if (savedDocumentOptions != null && savedDocumentOptions.size() > 0) {
					rootView.findViewById(R.id.text_no_options).setVisibility(View.GONE);

					documentOptions.addAll(this.savedDocumentOptions);
					for (int i = 0, count = documentOptions.size(); i < count; ++i) {
						final NameValuePair option = documentOptions.get(i);
						final OptionView optionView = new OptionView(activity, option);
						optionView.setOnClickListener(new DocumentOptionClickListener(i));
						vg.addView(optionView);
					}
				} else {
					rootView.findViewById(R.id.text_no_options).setVisibility(View.VISIBLE);
				}
			}

			vg = (ViewGroup) rootView.findViewById(R.id.driver_options);
			vg.removeAllViews();
			View driver_caption = rootView.findViewById(R.id.driver_options_caption);

			// Without a printer the driver group is hidden and stays empty.
			if (printer == null) {
				driver_caption.setVisibility(View.GONE);
			} else {
				driver_caption.setVisibility(View.VISIBLE);
				
				if (isPrintTestMode && !isPrintServiceMode) {
					OptionView optionView = new OptionView(activity, getString(R.string.edit_description),
							OptionFormatter.getPrinterDescription(activity, printer));
					optionView.setOnClickListener(new EditDescriptionClickListener());
					vg.addView(optionView);
				}
	
				// A driver can be chosen for the printers the older engine connects itself.
				if (printer instanceof Printer) {
					OptionView optionView = new OptionView(activity, getString(R.string.driver), printer.getDriverReadableName());
					optionView.setOnClickListener(new FragmentOptions.DriverClickListener());
					vg.addView(optionView);
				}
				
				// The protocol row appears only when the printer offers more than one transport
				// type.
				if (printer.getTransportTypes().size() > 1) {
					OptionView optionView = new OptionView(activity, getString(R.string.protocol), printer.getCurrentTransportTypeName());
					optionView.setOnClickListener(new FragmentOptions.ProtocolClickListener());
					vg.addView(optionView);
				}
				
				if (!isWizard() && isPrintTestMode && !isPrintServiceMode) {

					OptionView optionView = new OptionView(activity, getString(R.string.print_test), null);
					optionView.setOnClickListener(v -> printTestPage(printer, v));
					vg.addView(optionView);
				}
			}

			View requirements_caption = rootView.findViewById(R.id.requirements_caption);
			vg = (ViewGroup) rootView.findViewById(R.id.requirements_options);
			vg.removeAllViews();

			// Requirement rows appear only in print-service mode, one for each condition the code
			// checks that is still unmet; each row's click acts on it.
			if (isPrintServiceMode) {
				// The printer's driver is not set up yet.
				if (printer instanceof Printer && !((Printer) printer).hasDriver()) {
					OptionView optionView = new OptionView(activity, getString(R.string.ask_install_driver_text), null);
					optionView.setOnClickListener(v -> requestDriverInstall(v));
					vg.addView(optionView);
				}

				// The render-library row is checked only below Lollipop.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					PrinterPreferences preferences = new LibraryRegistry(((App)activity.getApplication()).getFileManager()).rendering();
					if (!preferences.isInstalled()) {
						OptionView optionView = new OptionView(activity, getString(R.string.ask_install_render_library_text), null);
						optionView.setOnClickListener(v -> installRenderLibrary(preferences,v));
						vg.addView(optionView);
					}
				}

				BillingManager billingManager = BillingManager.of(requireActivity());

				// Non-premium users get the upgrade row, except for printer types 8 and 11.
				if (!billingManager.isPremium() && printer.getType() != 8 && printer.getType() != 11) {
					OptionView optionView = new OptionView(activity, getString(R.string.need_upgrade_or_print_test_page_text), null);
					optionView.setOnClickListener(v -> handleUpgradeClick(billingManager, v));
					vg.addView(optionView);
				}

				// Type 11 printers on KitKat or later need an output URI for the job. The row
				// stays until SystemPrintService has one registered for this job's info.
				if(
					printer.getType() == 11 &&
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				) {
					Activity intentActivity = requireActivity();
					PrintJobInfo printJobInfo = (PrintJobInfo) intentActivity.getIntent()
							.getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO");
					if (!SystemPrintService.hasOutputUri(printJobInfo)) {
						OptionView optionView = new OptionView(activity, getString(R.string.select_file_to_save), null);
						optionView.setOnClickListener(v -> saveJobToFile(printJobInfo, printer, v));
						vg.addView(optionView);
					}
				}
			}

			// vg is now the requirements group; its caption shows only with at least one row.
			requirements_caption.setVisibility(vg.getChildCount() > 0 ? View.VISIBLE : View.GONE);

			// No open requirement plus a true update_jobs extra (KitKat or later) asks the print
			// service to update its jobs and closes the host. Outside print-service mode the group
			// is always empty, so this check can fire there as well.
			if (vg.getChildCount() == 0) {
				if(
					requireActivity().getIntent().getBooleanExtra("update_jobs", false) &&
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				) {
					SystemPrintService.requestJobUpdate(requireContext());
					requireActivity().finish();
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Handler() binds to the Looper of the thread that builds the fragment. Both end codes only
	 * hide the progress, and the two sending codes switch the host's job state on and off.
	 */
	private Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLER_FINISH:
					activity.hideProgress();
					break;
				case HANDLER_ERROR:
					activity.hideProgress();
					break;
				case HANDLER_START:
					activity.showProgress(getResources().getString(R.string.processing));
					break;
				case HANDLER_PROGRESS_UPDATE:
					Bundle b = msg.getData();
					// Page and percent come from the bundle filled in setPageProgress, with the
					// page already 1-based.
					activity.updatePageProgress(b.getInt("pageNum"), b.getInt("percent"));
					break;
				case HANDLER_BEGIN_PRINTING:
					activity.setJobState(true);
					break;
				case HANDLER_FINISH_PRINTING:
					activity.setJobState(false);
					break;
				case HANDLER_COMPLETE:
					activity.updatePage(msg.getData().getInt("pageNum"));
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Missing arguments give null, which means print-test mode.
	 */
	public String getJobType() {
		Bundle args = getArguments();
		if (args == null) {
			return null;
		}
		return args.getString("type");
	}

	/**
	 * False when there are no arguments or no is_wizard flag.
	 */
	public boolean isWizard() {
		Bundle args = getArguments();
		return args != null && args.getBoolean("is_wizard");
	}
	
	/**
	 * Single-choice rows for PrinterGroup names. The checked row is the one whose name equals
	 * selectedName, and the position is the item id. ProtocolClickListener uses it with the
	 * transport types and the current transport name.
	 */
	public class DriverListAdapter extends BaseAdapter {

	    private Context context;
	    private List<PrinterGroup> driverItems;
	    private String selectedName;

	    public DriverListAdapter(Context context, List<PrinterGroup> printerNames, String selectedName) {
	        this.context = context;
	        this.driverItems = printerNames;
	        this.selectedName = selectedName;
	    }
	    
	    @Override
	    public int getCount() {
	        return driverItems.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return driverItems.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        String name = driverItems.get(position).getName();
	        
	        CheckRowView row = null;
	        if (convertView == null) {
	        	// A new row is built only without a view to reuse; a reused CheckRowView just gets
	        	// a new name and check state.
	        	row = new CheckRowView(this.context, name, name.equals(selectedName));
	        } else {
	        	row = (CheckRowView) convertView;
	        	row.setName(name);
	        	row.setChecked(name.equals(selectedName));
	        }

	        return row;
	    }

	}
	
	/**
	 * Rows for a SparseArray of strings. get(position) looks up by key, so each position finds a
	 * value only when the keys run 0 to size-1.
	 */
	public class StringValueAdapter extends BaseAdapter {

	    private Context context;
	    private SparseArray<String> valueArray;
	    private String selectedValue;

	    public StringValueAdapter(Context context, SparseArray<String> valueArray, String selected) {
	        this.context = context;
	        this.valueArray = valueArray;
	        this.selectedValue = selected;
	    }
	    
	    @Override
	    public int getCount() {
	        return valueArray.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return valueArray.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        String value = valueArray.get(position);
	        
	        CheckRowView row = null;
	        if (convertView == null) {
	        	// The checked row is the one whose text equals selectedValue; a value missing for
	        	// a position would fail here.
	        	row = new CheckRowView(this.context, value, value.equals(selectedValue));
	        } else {
	        	row = (CheckRowView) convertView;
	            row.setName(value);
	            row.setChecked(value.equals(selectedValue));
	        }

	        return row;
	    }

	}
	
	/**
	 * Rows for an option's values, labelled by OptionFormatter. The row whose value id equals
	 * selectedId is checked.
	 */
	public class OptionValueAdapter extends BaseAdapter {

	    private Context context;
	    private Option option;
	    private String selectedId;

	    public OptionValueAdapter(Context context, Option option, String selected) {
	        this.context = context;
	        this.option = option;
	        this.selectedId = selected;
	    }
	    
	    @Override
	    public int getCount() {
	        return option.getValuesList().size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return option.getValuesList().get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Every element of getValuesList() must be an OptionValue, or this cast throws.
	        OptionValue value = (OptionValue) option.getValuesList().get(position);
	        
	        CheckRowView row = null;
	        if (convertView == null) {
	        	row = new CheckRowView(this.context, OptionFormatter.formatValue(context, value), value.getId().equals(selectedId));
	        } else {
	        	row = (CheckRowView) convertView;
	        	row.setName(OptionFormatter.formatValue(context, value));
	        	row.setChecked(value.getId().equals(selectedId));
	        }

	        return row;
	    }

	}
	
	/**
	 * Leaves the current printer for the user to choose again (the printers screen) and marks every
	 * preview aspect as changed, so the preview is rebuilt completely on the next refresh.
	 */
	protected class ResetClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ActivityPrinter.start(activity);
			
			PreviewActivityBase.optionsChanged = true;
			
			PreviewActivityBase.pendingRefresh = true;
			
			PreviewActivityBase.printerChanged = true;
			
			PreviewActivityBase.paperChanged = true;
			
			PreviewActivityBase.documentChanged = true;
		}
		
	}
	
	/**
	 * Opens a value dialog for the document option at its list position. After a choice the option
	 * is updated, all options are saved, the preview is refreshed and the rows are rebuilt.
	 */
	protected class DocumentOptionClickListener implements View.OnClickListener {

		private int position;
		
		public DocumentOptionClickListener(int pos) {
			position = pos;
		}
		
		@Override
		public void onClick(View v) {

			final NameValuePair p = documentOptions.get(position);
			// The value currently in use is marked by comparing each value string with the
			// option's value label.
			StringValueAdapter adapter = new StringValueAdapter(activity, p.getValues(), p.getValueLabel());
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(getResources().getString(R.string.choose_value));
			// With -1 the dialog itself preselects nothing; the adapter draws the check mark.
			builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						p.select(which);
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
								getActivity().getApplicationContext()).edit();
						// Saves every document option under the job type key as key;index pairs
						// joined by ';'. For example, two options A=1 and B=2 give "A;1;B;2" with
						// no trailing separator. With an empty list the last-element index is -1;
						// the resulting exception is caught and logged.
						String val = "";
						for (int i = 0, s = documentOptions.size() - 1; i < s; ++i) {
							val += documentOptions.get(i).getKey() + ";" + documentOptions.get(i).getValue() + ";";
						}
						val += documentOptions.get(documentOptions.size() - 1).getKey() + ";"
								+ documentOptions.get(documentOptions.size() - 1).getValue();
						editor.putString(getJobType(), val);
						editor.apply();
						
						PreviewActivityBase.optionsChanged = true;
						
						if (activity instanceof PreviewActivityBase) {
							activity.onResume();
						}
						else {
							PreviewActivityBase.pendingRefresh = true;
						}
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
					
					// The rebuild and dismiss run after the try, so they happen even when saving
					// failed.
					rebuildOptionViews();
					
					dialog.dismiss();
				}
			});
			builder.show();
		}
		
	}
	
	/**
	 * Opens a value dialog for the printer option at its position. This works only for Printer
	 * instances; for any other current printer the click does nothing.
	 */
	protected class PrinterOptionClickListener implements View.OnClickListener {

		private int position;
		
		public PrinterOptionClickListener(int pos) {
			position = pos;
		}
		
		@Override
		public void onClick(View v) {

			final Option option = printerOptions.get(position);
			final PrinterBase current = ((App)requireContext().getApplicationContext()).getPrintersManager().getCurrentPrinter();
			
			if (current instanceof Printer) {
				final Printer device = (Printer) current;
				final List optionValuesList = device.getOptionValues(option);
				// A null current value falls back to the value looked up by option id. Its id
				// marks the checked row.
				OptionValue optionValue = device.getOptionValue(option);
				if (optionValue == null) {
					optionValue = device.getOption(option.getId());
				}
				// which indexes optionValuesList while the rows come from option.getValuesList(),
				// so both lists must share one order.
				OptionValueAdapter adapter = new OptionValueAdapter(activity, option, optionValue.getId());
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(getResources().getString(R.string.choose_value));
				builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							OptionValue currentValue = useNewApi ? device.getOption(option.getId()) : device.getOptionValue(option);
							// Picking the value already in use changes nothing and triggers no
							// refresh.
							if (!currentValue.equals(optionValuesList.get(which))) {
								device.getOptionValue(option);
								
								if (!useNewApi) {
									device.setOptionValue(option, (OptionValue) optionValuesList.get(which));
								}
								else {
									device.setOption(option.getId(), (PrinterParameter) optionValuesList.get(which));
								}
								
								// Any option id containing "paper" triggers a full refresh with
								// paperChanged. Other options only set pendingRefresh, and only
								// when the host is not a preview.
								if (!useNewApi && option.getId().contains("paper")) {
									PreviewActivityBase.optionsChanged = true;
									
									PreviewActivityBase.paperChanged = true;

									if (activity instanceof PreviewActivityBase) {
										activity.onResume();
									}
									else {
										PreviewActivityBase.pendingRefresh = true;
									}
								} else if (!(activity instanceof PreviewActivityBase)) {
									PreviewActivityBase.pendingRefresh = true;
								}
							}
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
						
						rebuildOptionViews();
						
						dialog.dismiss();
					}
				});
				builder.show();
			}
		}
		
	}

	/**
	 * Both file launchers are registered in field initializers, before the fragment is created, as
	 * the Activity Result API requires. Their input is the suggested file name.
	 */
	private final ActivityResultLauncher<String> saveFileLauncher =
			registerForActivityResult(new PreviewActivityBase.CreateFileContract(), uri -> onSaveFileResult(uri));

	private final ActivityResultLauncher<String> pdfSaveLauncher =
			registerForActivityResult(new PreviewActivityBase.CreateFileContract(), uri -> onPdfSaveResult(uri));

	/**
	 * A null URI means the picker was cancelled. Otherwise write access is kept across restarts
	 * before the stream is opened.
	 */
	private void onSaveFileResult(Uri result) {
		if (result != null) {
			requireContext().getContentResolver().takePersistableUriPermission(result, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			try {
				// The chosen file's stream is attached to the current printer's output target
				// before printing starts. This assumes the target is a FileTransport, as with
				// type 11 printers.
				FileTransport target = (FileTransport) ((Printer)((App)requireActivity().getApplicationContext()).getPrintersManager().getCurrentPrinter()).getDriverTransport();
				target.setOutputStream(requireActivity().getContentResolver().openOutputStream(result));
				showDriverList();
			} catch (FileNotFoundException e) {
				// When the stream cannot be opened the error is logged and the test page is not
				// started.
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * Registers the chosen URI as the output of the current print job, then rebuilds so the
	 * select-file row drops out. Below KitKat the result is ignored.
	 */
	private void onPdfSaveResult(Uri result) {
		if (result != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				requireContext().getContentResolver().takePersistableUriPermission(result, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				Activity instance = requireActivity();
				PrintJobInfo printJobInfo = (PrintJobInfo) instance.getIntent()
						.getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO");
				SystemPrintService.registerOutputUri(printJobInfo,result);

				rebuildOptionViews();
			}
		}
	}
	
	/**
	 * Stores the current printer and its current entry in ActivityPrinter's statics and launches
	 * the driver picker. onDriverSelected reads the same statics when a driver is picked.
	 */
	protected class DriverClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			final PrinterBase printer = ((App)requireContext().getApplicationContext()).getPrintersManager().getCurrentPrinter();
			if (printer instanceof Printer) {
				ActivityPrinter.selectedPrinter = (Printer) printer;
				List<PrinterGroup> drivers = printer.getTransportTypes();
				String driverName = printer.getCurrentTransportTypeName();
				PrinterGroup curDriverEntry = null;
				// No break, so if several entries share the name the last one wins. With no match,
				// selectedDriver becomes null.
				for (PrinterGroup ent : drivers) {
					if (ent.getName().equals(driverName)) {
						curDriverEntry = ent;
					}
				}
				ActivityPrinter.selectedDriver = curDriverEntry;

				launchDriverPicker();
			}
		}
		
	}
	
	/**
	 * Shows the transport types with the current one checked and connects the chosen one. The rows
	 * are rebuilt afterwards, and any result other than OK is shown to the user.
	 */
	protected class ProtocolClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			final PrinterBase printer = printerManager.getCurrentPrinter();
			if (printer != null) {
				DriverListAdapter adapter = new DriverListAdapter(activity, printer.getTransportTypes(), printer.getCurrentTransportTypeName());
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(getResources().getString(R.string.choose_value));
				builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The index passed to connectTransport is the dialog position, which matches
						// the order of getTransportTypes(). The listener may run off the UI thread, so
						// the UI work is posted back to it.
						printer.connectTransport(which, new DriverInstallListener() {

							@Override
							public void onFinish(final Result driverInfo) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										rebuildOptionViews();
										if (driverInfo != Result.OK) {
											activity.showResult(driverInfo);
										}
									}
								});
							}

							// Start and progress are ignored, so no progress is shown while the
							// transport connects.
							@Override
							public void onStart() {
							}

							@Override
							public void onProgress(int progress) {
							}
						});
						dialog.dismiss();
					}
				});
				builder.show();
			}
		}
		
	}
	
	protected class EditDescriptionClickListener implements View.OnClickListener {

		/**
		 * The new description is saved with the printer and the rows are rebuilt to show it.
		 */
		private void saveDescription(EditText input, DialogInterface dialog, int whichButton) {
			PrinterBase printer = ((App)requireContext().getApplicationContext()).getPrintersManager().getCurrentPrinter();
			printer.setDescription(input.getText().toString());
			if (printer instanceof Printer) {
				MemoryUtils.save((Printer) printer);
			}
			rebuildOptionViews();
		}

		@Override
		public void onClick(View v) {
			// The positive button stays disabled while the text is empty, so an empty description
			// is never saved.
			final EditText input = new EditText(getActivity());
			
			final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(R.string.new_description);
			alert.setView(input);
			alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> saveDescription(input, dialog, whichButton));
			alert.setNegativeButton(R.string.cancel, null);
			
			// The dialog is created and shown first, because getButton can return null before
			// show.
			final AlertDialog dialog = alert.create();
			dialog.show();
			
			input.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					button.setEnabled(s != null && s.length() != 0);
				}
			});
			
			// The input starts empty and the watcher fires only on changes, so the button is
			// disabled here at the start.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		}
		
	}
	
}

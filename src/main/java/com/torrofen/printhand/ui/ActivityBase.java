/*
 * Shared base for the app's screens. It keeps one progress dialog and one "canceling" dialog in
 * fields that the show, update and dismiss methods replace, edit or clear. Errors are shown as a
 * title and message, and a second pair of report strings is passed on to a troubleshooting dialog.
 * Lifecycle hooks reapply the stored locale, register a managed-restrictions receiver between
 * onStart and onStop, and start push registration on resume. installLibPack takes a library pack
 * zip from the assets or downloads it from mirrors with retries. unpackLibPack then extracts it
 * through ProgressInputStream, which sends percentages to the progress dialog on the UI thread.
 */
package com.torrofen.printhand.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.torrofen.printhand.App;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.purchasing.BillingManager;
import com.torrofen.printhand.ui.dialog.ErrorDialog;
import com.torrofen.printhand.ui.dialog.InfoDialog;
import com.torrofen.printhand.ui.dialog.DialogFragmentPrintSuccess;
import com.torrofen.printhand.ui.dialog.DialogFragmentTroubleshooting;
import com.torrofen.printhand.util.PrintHandUtils;
import com.hammermill.premium.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.ui.NetworkUtils;
import config.AppConfig;
import lib.logging.report.AppLogger;
import vendor.cloud.push.messaging.gcm.GcmRegistrar;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.ContextType;
import com.torrofen.intentapi.Result;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.SlsListener;
import com.torrofen.printservice.util.MemoryUtils;
import com.torrofen.printhandutils.DirectoryUtils;
import lib.printing.util.ErrorStrings;
import com.torrofen.printhandutils.SettingsLauncher;
import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.secure.HttpTransportBase;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class ActivityBase
        extends FragmentActivity {

	// SETTINGS
	
	public static final String[] libPackUrls = new String[]{"https://www.docs-one.example/android/libpacks/","https://www.docs-two.example/android/libpacks/"};

	public boolean resumed;
	public boolean busy;
	/**
	 * Set to true in onCreate whenever the splash activity is started with request code 89.
	 */
	protected boolean launchingSplash;
	
	/**
	 * The single progress dialog. Each show method dismisses the previous one before replacing it,
	 * and dismissDialogs sets it to null, so the update methods do nothing when no dialog is
	 * shown. ProgressDialog instances are stored here, which works because ProgressDialog extends
	 * AlertDialog.
	 */
	private AlertDialog progressDialog;
	public String initialPage = "overview";

    // GCM

    private static volatile GcmRegistrar gcmRegistrar;
    /**
     * Cache of the default shared preferences. It is filled lazily and reassigned by several
     * methods.
     */
    private SharedPreferences prefs;

    // PRINTER MANAGER
	
	final PrintHandUtils printerManager = PrintHandUtils.create(this);

	public PrintHandUtils getPrinterManager() {
		return printerManager;
	}
	
	/**
	 * Localized Resources built once by getResources on API 17 and above. They are not rebuilt
	 * when the locale preference changes later.
	 */
	private Resources resources;

	/**
	 * Shown when the user presses Cancel on the progress dialog, displaying the "canceling" label
	 * until the dialogs are dismissed or replaced.
	 */
	private ProgressDialog cancelDialog;
	/**
	 * Selects the scan strings instead of the print strings in the update methods. It is reset to
	 * false in onCreate.
	 */
	protected boolean scanMode;
	/**
	 * The two cancel flags are reset to false when a cancellable progress dialog is shown and set
	 * to true by its Cancel button. Nothing in this class reads them back.
	 */
	protected boolean scanCanceled;
	protected boolean printCanceled;
	
	/**
	 * Reset to DEFAULT in onCreate and passed to the ready printer's selectContext on every
	 * resume.
	 */
	protected ContextType connectionMode;

	public ContextType getConnectionMode() {
		return connectionMode;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        // prefs may still be null here when a configuration change arrives before any other method
        // has filled it.
        if(prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        String locale = prefs.getString("locale", null);
        if(locale != null)  {
			// The chosen locale is reapplied before super handles the change;
			// printerManager.update then refreshes the printer state.
			PrintHand.setLocale(locale);
		}
		
		super.onConfigurationChanged(newConfig);
		printerManager.update();
	}

	@Override
	public void onCreate(Bundle outState) {
		super.onCreate(outState);
		scanMode = false;
		
		// A user who has opted out of the setup prompt does not get the first-run splash.
		boolean dontShowDialog = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("DontAskSetupPrinter", false);
	    // A theme value of 1 selects the black theme; any other value selects the default theme.
	    setTheme(PrintHand.theme == 1 ? R.style.Theme_PrintHandBlack : R.style.Theme_PrintHand);

		launchingSplash = false;
		connectionMode = ContextType.DEFAULT;
		Intent intent = getIntent();
        // The splash is always started when showSplash is set. Otherwise it is started only when
        // there is no ready printer and no recent printer, this is a fresh creation (outState is
        // null), the user has not opted out, and the launch intent is ACTION_MAIN. This class does
        // not handle the result for request code 89.
        if(PrintHand.showSplash) {
			launchingSplash = true;
			startActivityForResult(new Intent(this,ActivitySplash.class),89);
        } else if (((App) getApplication()).getPrintersManager().getReadyPrinter() == null && ((App) getApplication()).getPrintersManager().getRecentPrinters().size() == 0 && outState == null && !dontShowDialog) {
			if (Intent.ACTION_MAIN.equals(intent.getAction()) ) {
				launchingSplash = true;
				startActivityForResult(new Intent(this,ActivitySplash.class),89);
			}
		}
        // Each onCreate registers this instance's welcome listener on the shared printers manager.
        PrintersManager printerRegistry = ((App) getApplication()).getPrintersManager();
        if(printerRegistry != null) {
            printerRegistry.setSlsListener(this.welcomeListener);
        }
	}
		
	@Override
	protected void onDestroy() {
		// Both dialogs are dismissed before super.onDestroy, so no dialog outlives the activity's
		// window.
		dismissDialogsOnUiThread();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		MemoryUtils.freeCaches();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

    @Override
	public void onResume() {
		super.onResume();
        // Billing state and printer state are refreshed on every resume.
        BillingManager.of(this).refresh();
		printerManager.update();

        // The static constant SENDER_ID serves as a process-wide lock, so two activities resuming
        // at once cannot both start registration. Registration runs when the package name does not
        // end with "premium", or when the signing key matches none of the known key fragments.
        synchronized (SENDER_ID) {
            if (!PrintHand.getContext().getPackageName().endsWith("premium") || hasForeignSignature()) {
                if ( ActivityBase.gcmRegistrar == null ) {
                    ensureRegistered();
                }
            }
        }
		// The ready printer is told the current connection context again on every resume.
		PrinterBase modeListener = ((App) getApplication()).getPrintersManager().getReadyPrinter();
		if (modeListener != null) {
			modeListener.selectContext(connectionMode);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		AppLogger.onActivityStart(this);

        // RestrictionsManager exists only from API 21. On those versions the restrictions are
        // reapplied at every start, and the receiver catches changes while the activity is
        // visible.
        if(Build.VERSION.SDK_INT >= 21) {
            applyRestrictions();
            restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
            registerReceiver(restrictionsReceiver, restrictionsFilter);
        }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AppLogger.onActivityStop(this);
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, for example below API 21, and that case is ignored here.
        try {
            unregisterReceiver(restrictionsReceiver);
        } catch(IllegalArgumentException e) {
        }
	}

	/**
	 * Callback used by showLoadingDialog's Cancel button.
	 */
	public interface CancelListener{
		public void cancel();
	}
	
	
	/**
	 * Replaces both dialogs, so it must be called on the UI thread. The Cancel button calls the
	 * listener and then shows the canceling dialog, which stays up until dismissDialogs or another
	 * show call removes it. scanCanceled is reset here, but this button never sets it.
	 */
	public void showLoadingDialog(final CancelListener cancelListener){
		String message = getResources().getString(R.string.label_loading);
		
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);

		if(cancelDialog != null){
			cancelDialog.dismiss();
		}

		cancelDialog = new ProgressDialog(this);
		cancelDialog.setMessage(getResources().getString(R.string.label_canceling));
		
		scanCanceled = false;
		progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener(){
			
			public void onClick(DialogInterface arg0, int arg1) {
				cancelListener.cancel();
				cancelDialog.show();
			}
			
		});

		progressDialog.show();
	}
	
	public void showMessageDialog(String title, String message) {
		if(!this.isFinishing()){
			// The title and message double as the report strings passed on to troubleshooting.
			showErrorDialogOnUiThread(title, message, title, message);
		}
	}

		/**
		 * Forwards includeArch as isZip, with first set to false, so the architecture is never
		 * swapped on this path.
		 */
		public void ensureLibPack(final String libpack, boolean includeArch) {
			installLibPack(libpack, includeArch, false);
		}
			@SuppressLint("Wakelock")
			public void installLibPack(final String db, final boolean isZip, boolean first) {
		try {
		final String[] strings = db.split("\\|");

            // The two flags tell the architecture lookup whether the pack name starts with "lib_"
            // or "drv_".
            String arch = PrintHand.getArchitecture(this, strings[0].startsWith("lib_"), strings[0].startsWith("drv_"));
            // When first is true, the architecture is swapped for its other-width counterpart:
            // arm_64 and arm trade places, and so do x86 and x86_64. Any other value is left
            // unchanged.
            if (first) {
                    if (arch.equals("arm_64")) {
                        arch = "arm";
                    } else if (arch.equals("arm")) {
                        arch = "arm_64";
                    } else if (arch.equals("x86")) {
                        arch = "x86_64";
                    } else if (arch.equals("x86_64")) {
                        arch = "x86";
                    }
                }

            // Dots and hyphens become underscores, and the architecture is appended only when
            // isZip is true. Example: "lib_pdf|1.2-3" on arm gives "lib_pdf_1_2_3_arm.zip"; with
            // isZip false it gives "lib_pdf_1_2_3.zip".
            String filename = strings[0] + "_" + strings[1].replaceAll("\\.", "_").replaceAll("\\-", "_") + (isZip ? "_" + arch : "") + ".zip";

			PowerManager.WakeLock wakeLock = null;
			try {
				AssetManager assets = getApplicationContext().getAssets();
				try {
					// The bundled asset is tried first. openFd throws FileNotFoundException when
					// no such asset is packaged, and execution falls through to the download. Any
					// other failure is reported and also falls through to the download.
					AssetFileDescriptor afd = assets.openFd(filename);
					afd.getFileDescriptor();
					InputStream is;
					is = new BufferedInputStream(afd.createInputStream(), 4096);
					// The asset descriptor's length gives ProgressInputStream its total size for
					// computing percentages.
					unpackLibPack(db, new ProgressInputStream(is, (int)afd.getLength()));
					afd.close();
                    // The version file is written only for the preview-files pack.
                    if(strings[0].equals(ActivityPreviewFiles.libPackName)) {
                        writeVersionFile();
                    }
					// Returning here skips the download; the outer finally still runs, but
					// wakeLock is still null at this point.
					return;
				} catch (FileNotFoundException ignored) {
				} catch (Exception e) {
					e.printStackTrace();
					AppLogger.report("", "", e);
				}

				try {
					// A partial wake lock keeps the CPU running during the download. If it cannot
					// be acquired, the error is reported and the download goes ahead anyway.
					PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
					wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PrintHand");
					wakeLock.acquire();
				} catch (Exception e) {
					e.printStackTrace();
					AppLogger.report("", "", e);
				}
				int failCount = 0;
				int urlIndex = 0;
				// Each pass of this loop makes one request to one mirror. A failure moves on to
				// the next mirror. After the last mirror, up to three more full rounds start after
				// a 500 ms pause, and then the method throws. With two mirrors, that is indexes
				// 0,1,0,1,0,1,0,1: eight requests before giving up.
				while (true) {
					HttpTransportBase c = null;
					try {
						String url = libPackUrls[urlIndex] + filename;
						c = HttpTransportBase.create(this);

						c.setTimeout(15000);
						c.setFollowRedirects(true);
						c.setUseCaches(false);
						
						c.setHeader("Connection", "close");
						c.setUserAgent(PrintHand.getUserAgent());
						c.prepareGet(url);

						c.execute();
						
						// The response stream is unpacked directly. A content length of -1 makes
						// ProgressInputStream skip progress updates.
						if (c.isSuccessful()) {
							unpackLibPack(db, new ProgressInputStream(c.getInputStream(), c.getContentLength()));
                            break;
						}
						if (!((urlIndex < libPackUrls.length - 1))) {
							if (failCount < 3) {
								urlIndex = 0;
								failCount++;
								Thread.sleep(500);
								continue;
							}

							// Once every round is used up: for a non-server error, the transport's
							// message is thrown, or "." if it has none; for a server error, a
							// generic server-unavailable message is thrown.
							String errorString = c.getErrorMessage();
							if (!c.isServerError()) {
								if (errorString == null) {
									errorString = ".";
								}
								throw new Exception(errorString);
							}
							throw new Exception(getString(R.string.error_server_unavailable));
						}
						urlIndex++;
						continue;
					} catch (IOException e) {
						if (urlIndex < libPackUrls.length - 1) {
							urlIndex++;
							continue;
						}
						if (failCount < 3) {
							urlIndex = 0;
							failCount++;
							Thread.sleep(500);
						} else {
							if (e.getMessage() == null) {
								throw new Exception(getResources().getString(R.string.error_data_transfer), e);
							}
							throw e;
						 }
					} finally {
						// The transport is closed after every attempt, including the successful
						// one that breaks out of the loop.
						if (c != null) {
							c.close();
							c = null;
						}
					}
				}
                // Reached only after a successful download, since every failure leaves the loop by
                // throwing.
                if(strings[0].equals(ActivityPreviewFiles.libPackName)) {
                    writeVersionFile();
                }
			} finally {
				// The wake lock is released on every exit path, including exceptions; an error
				// during release is only reported.
				if (wakeLock != null) {
					try {
						wakeLock.release();
					} catch (Exception e) {
						e.printStackTrace();
						AppLogger.report("", "", e);
					}
				}
			}
		} catch (Throwable t) {
			// Wrapping the whole body lets checked exceptions leave without a throws clause while
			// keeping their original type.
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Edits only an existing dialog and does nothing when none is shown. The format call has no
	 * arguments, so the string is used as it is.
	 */
	public void updateJobStatus(boolean start) {
		if(progressDialog != null) {
			if(scanMode) {
				progressDialog.setMessage(String.format(getResources().getString(start?R.string.label_scanjob_start:R.string.label_scanjob_finish)));
			} else {
				progressDialog.setMessage(String.format(getResources().getString(start?R.string.label_printjob_start:R.string.label_printjob_finish)));
			}
		}
	}
	
	public void showProcessingDialog() {
		// Goes through showProgressMessage, so it may be called from any thread.
		showProgressMessage(getResources().getString(R.string.label_processing));
	}
	
	public void showPrintSuccess(final boolean finishAfterDismiss, int printPagesCount, int jobTotalPagesCount, String jobName) {
        // Check if we should rate the application. This is true if:
        // 1. Google Play is installed
        // 2. The rating reminder is due, more than 3 prints have succeeded and "dontshowrate" is not set
        // 3. Print is successful
        boolean shouldRateApp = false;
        // prefs is reloaded here rather than relying on the lazily filled cache.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int printSuccessCount = loadPrintCount();
        // A print counts as successful only when the dialog will not finish the activity and every
        // page of the job printed. For example, 5 of 5 pages counts, but 4 of 5 does not. Only
        // then is the "psc" counter increased and saved.
        boolean isPrintSuccessful = !finishAfterDismiss && printPagesCount == jobTotalPagesCount;
        if(isPrintSuccessful) {
            printSuccessCount++;
            savePrintCount(printSuccessCount);
        }

        // The store app is detected by looking up its application info, which throws
        // NameNotFoundException when it is not installed.
        boolean isMarketAvailable;
        try {
            PackageManager pm = getPackageManager();
            pm.getApplicationInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            isMarketAvailable = true;

        } catch (NameNotFoundException e) {
            isMarketAvailable = false;

        } catch(Exception e) {
            isMarketAvailable = false;
            e.printStackTrace();
            AppLogger.report("", "", e);
        }
        // The rating prompt requires the store app, a due reminder, a successful print, at least
        // four successes in total, no opt-out, and rating enabled in the config.
        if(isMarketAvailable && isRemindDue() && isPrintSuccessful && printSuccessCount > 3 && !prefs.getBoolean("dontshowrate", false) && AppConfig.rateEnabled) {
            shouldRateApp = true;
        }

        boolean showSuccessDialog = !prefs.getBoolean("dontshowprintsuccess", false);
        // The dialog is skipped only when all four conditions hold. So when the activity will
        // finish or a job name is given, it is shown even if the user has turned off success
        // dialogs.
        if (!finishAfterDismiss && !shouldRateApp && !showSuccessDialog && jobName == null) {
            return;
        }

        try {
            DialogFragment df;
            if(scanMode) {
                df = DialogFragmentPrintSuccess.newInstance(shouldRateApp, finishAfterDismiss, printPagesCount, jobTotalPagesCount, true);
            } else {
                df = DialogFragmentPrintSuccess.newInstance(shouldRateApp, finishAfterDismiss, printPagesCount, jobTotalPagesCount);
            }
            // jobName is a static field on the dialog class, set just before show, so the most
            // recent call's value is the one the dialog sees.
            DialogFragmentPrintSuccess.jobName = jobName;
            df.show(getSupportFragmentManager(), "DialogFragmentPrintSuccess");
        } catch(Exception e) {
            e.printStackTrace();
            AppLogger.report("", "", e);
        }
	}
	
	public void updateProgressCounts(int printed, int total) {
		if(progressDialog != null) {
			if(scanMode) {
				// Both print and scan formats take the printed and total counts, in that order.
				progressDialog.setMessage(String.format(getResources().getString(R.string.label_processing_progress_scan), printed, total));
			} else {
				progressDialog.setMessage(String.format(getResources().getString(R.string.label_processing_progress_printing), printed, total));
			}
		}
	}
	
	public void showErrorText(String message) {
		String title = getResources().getString(R.string.label_error);
		// The message text is passed unchanged as the report detail, since it has no resource id
		// to look up.
		String dmsg = ErrorStrings.getReportString(R.string.label_error,this);
		if(!this.isFinishing()) {
			showErrorDialogOnUiThread(title, message, dmsg, message);
		}
	}

	public void showErrorResource(int messageid) {
		String title = getResources().getString(R.string.label_error);
		String message = getResources().getString(messageid);
		String dmsg = ErrorStrings.getReportString(R.string.label_error,this);
		// Both the title and the message are resolved twice: once as on-screen text and once as
		// report text from ErrorStrings.
		String dd = ErrorStrings.getReportString(messageid, this);
		if(!this.isFinishing()) {
			showErrorDialogOnUiThread(title, message, dmsg, dd);
		}
	}

	public void showErrorWithDetails(int messageid, int detailsid) {
		String message = getResources().getString(messageid);
		String details = getResources().getString(detailsid);
		String dmsg = ErrorStrings.getReportString(messageid, this);
		String dd = ErrorStrings.getReportString(detailsid, this);
		if(!this.isFinishing()) {
			showErrorDialogOnUiThread(message, details, dmsg, dd);
		}
	}

	public void showErrorWithRetry(int messageid, final OnClickListener retry) {
		final String dialogTitle;
		final String dialogMessage;
		String title = getResources().getString(R.string.label_error);
		String message = getResources().getString(messageid);
		final String dmsg = ErrorStrings.getReportString(R.string.label_error, this);
		final String dd = ErrorStrings.getReportString(messageid, this);
		// Without a retry listener, this falls back to the plain error dialog. Otherwise the
		// dialog's OK button runs retry, and the troubleshooting button opens the troubleshooting
		// dialog and then also runs retry. It shows the dialog directly, so it must be called on
		// the UI thread.
		if(retry == null) {
			showErrorResource(messageid);
		} else if(!this.isFinishing()) {
			dialogTitle = title;
			dialogMessage = message;
			ErrorDialog errorDialog = new ErrorDialog(this, message, R.string.button_ok, retry);
			if(isTroubleshootingEnabled()) {
				errorDialog.setPositiveButton(R.string.troubleshooting, new OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						showTroubleshootingDialog(dialogTitle, dialogMessage, dmsg, dd);
						retry.onClick(dialog, which);
					}
					
				});
			}
			errorDialog.show();
		}
	}

	public void showErrorWithButtons(int messageid, final OnClickListener button1, OnClickListener button2, int button1id, int button2id, boolean finishAfterDismiss) {
		final String dialogTitle;
		final String dialogMessage;
		final String dmsg = ErrorStrings.getReportString(R.string.label_error, this);
		final String dd = ErrorStrings.getReportString(messageid, this);
		String title = getResources().getString(R.string.label_error);
		String message = getResources().getString(messageid);
		if(!this.isFinishing()) {
			dialogTitle = title;
			dialogMessage = message;
			// A button1id of 0 means OK. When finishAfterDismiss is true, a Cancel label is also
			// passed to the dialog.
			ErrorDialog errorDialog = new ErrorDialog(this, message, button1id != 0 ? button1id : R.string.button_ok, button1, finishAfterDismiss ? R.string.button_cancel : 0);
			errorDialog.setIcon(R.drawable.ic_dialog_alert).setTitle(title);
			
			// The neutral button is added only when a second listener is given; otherwise
			// button2id is ignored.
			if (button2 != null) {
				errorDialog.setNeutralButton(button2id != 0 ? button2id : R.string.button_ok, button2);
			}
			
			// The troubleshooting button is left out when the dialog ends the activity.
			if(!finishAfterDismiss && isTroubleshootingEnabled()) {
				errorDialog.setNegativeButton(R.string.troubleshooting, new OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						showTroubleshootingDialog(dialogTitle, dialogMessage, dmsg, dd);
					}
				});
			}
			
			errorDialog.show();
		}
	}

	public void showErrorWithMessage(int titleid, String message) {
		String title = getResources().getString(titleid);
		// The title is resolved for display and for the report; the message is passed unchanged to
		// both.
		String ttt = ErrorStrings.getReportString(titleid, this);
		if(!this.isFinishing()) {
			showErrorDialogOnUiThread(title, message, ttt, message);
		}
	}

	public void showFormattedError(int formatId, String format1, int arg2) {
		String title = getResources().getString(R.string.label_error);
		// The format resource takes two string arguments: format1 and the resolved text of arg2.
		// The report version is built the same way from report strings. For example,
		// reportRenderError passes the error code and the email string id.
		String message = String.format(getResources().getString(formatId), format1, getResources().getString(arg2));
		String dmsg = ErrorStrings.getReportString(R.string.label_error, this);
		String dd = String.format(ErrorStrings.getReportString(formatId, this), format1, ErrorStrings.getReportString(arg2, this));
		if(!this.isFinishing()) {
			showErrorDialogOnUiThread(title, message, dmsg, dd);
		}
    }

	/**
	 * Maps four Result values to string ids. Any other value returns its type's toString.
	 * forReport chooses the ErrorStrings report text over the localized string.
	 */
	public String getErrorText(Result errorType, boolean forReport) {
		int textId;
		switch (errorType) {
			case DISCOVER_ERROR:
				textId = R.string.error_discover;
				break;
			case PRINTING_ERROR:
				textId = R.string.error_printing;
				break;
			case SETUP_ERROR:
				textId = R.string.error_setup;
				break;
			case SCAN_ERROR:
				textId = R.string.error_scanning;
				break;
			default:
				textId = 0;
				break;
		}
		if (textId == 0) {
			return errorType.getType().toString();
		}
		return forReport ? ErrorStrings.getReportString(textId, this) : getString(textId);
	}

	/**
	 * Unmapped ResultType values fall back to the enum constant's toString.
	 */
	public String getConnectionErrorText(ResultType error, boolean forReport) {
		int textId;
		switch (error) {
			case ERROR_ETHERNET:
				textId = R.string.error_ethernet;
				break;
			case ERROR_BLUETOOTH:
				textId = R.string.error_bluetooth;
				break;
			case ERROR_WIFIDIRECT:
				textId = R.string.error_wifidirect;
				break;
			case ERROR_CLOUD:
				textId = R.string.error_cloud;
				break;
			case ERROR_CLOUD_AUTHORIZATION_FAILED:
				textId = R.string.error_cloud_authorization_failed;
				break;
			case ERROR_SMB:
				textId = R.string.error_smb;
				break;
			case ERROR_TRANSPORT:
				textId = R.string.error_transport;
				break;
			case ERROR_DRIVER:
				textId = R.string.error_driver;
				break;
			case ERROR_LIBRARY_PACK_NOT_INSTALLED:
				textId = R.string.error_library_pack_not_installed;
				break;
			case ERROR_LIBRARY_PACK_INSTALLATION:
				textId = R.string.error_library_pack_installation;
				break;
			case ERROR_INTERNAL:
				textId = R.string.error_internal;
				break;
			case ERROR_PRINTER_OFF_NETWORK_UNREACHABLE:
				textId = R.string.error_printer_off;
				break;
			case ERROR_UNAUTHORIZED:
				textId = R.string.error_unauthorized;
				break;
			case ERROR_PRINTER_UNSUPPORTED:
				textId = R.string.error_printer_unsupported;
				break;
			case ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE:
				textId = R.string.error_out_of_memory_page_size_too_large;
				break;
			case ERROR_NO_CONNECTION:
				textId = R.string.wizard_text_no_internet;
				break;
			case ERROR_SCANNING:
				textId = R.string.error_scanning;
				break;
			case ERROR_N5_PRINTER_NOT_READY:
				textId = R.string.error_n5_not_ready;
				break;
			default:
				textId = 0;
				break;
		}
		if (textId == 0) {
			return error.toString();
		}
		return forReport ? ErrorStrings.getReportString(textId, this) : getString(textId);
	}
    
	public void handleError(Result errorState) {
		ResultType errCode = errorState.getType();
    	String msg = getErrorText(errorState, false);
		String error = getConnectionErrorText(errCode, false);
		String dmsg = getErrorText(errorState, true);
		String dd = getConnectionErrorText(errCode, true);
        // The exact message "wifi p2p disabled" leads to the Wi-Fi Direct prompt instead. This
        // check runs before the OK and CANCEL test, so it applies to every result.
        if ("wifi p2p disabled".equals(errCode.getMessage())) {
        	showWifiDirectRequired();
        	return;
        }

        String details = errCode.getMessage();
        // A non-empty detail message is appended after a blank line to both the screen text and
        // the report text.
        if(details != null && !details.equals("")) {
        	error += " \n\n" + getResources().getString(R.string.error_detailed) + " " + details;
        	dd += " \n\n" + ErrorStrings.getReportString(R.string.error_detailed, this) + " " + details;
        }

		// OK and CANCEL show nothing. Any other result first dismisses the progress dialogs and
		// then shows either the network dialog or the generic error.
		if (errorState != Result.OK && errorState != Result.CANCEL) {
		    dismissDialogsOnUiThread();
			if(errCode == ResultType.ERROR_NO_CONNECTION) {
				showConnectionError(errorState);
			} else {
			    showErrorDialogOnUiThread(msg, error, dmsg, dd);
			}
		}
	}
	
   	// CONNECTION ERROR --
	
	private void showConnectionError(Result errorState) {

		// In simple mode, showErrorWithButtons is reused with finishAfterDismiss set to true,
		// which gives a Cancel button and no troubleshooting. Because button2 is null, the second
		// label id has no effect.
		if(AppConfig.simpleNetworkError) {
			showErrorWithButtons(R.string.wizard_text_no_internet, new OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {
					SettingsLauncher.openWirelessSettings(ActivityBase.this, 0);
				}
			}, null, R.string.radiobutton_switch_wifi_on, R.string.button_switch_network_connection_on, true);
			return;
		}

		ResultType errCode = errorState.getType();
		final String msg = getErrorText(errorState, false);
		String error = getConnectionErrorText(errCode, false);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(msg).setMessage(error).setCancelable(true);

		builder.setPositiveButton(getResources().getString(R.string.radiobutton_switch_wifi_on), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SettingsLauncher.openWirelessSettings(ActivityBase.this, 0);
			}
		});

		// The second button is added only when some activity resolves this intent, since
		// startActivity throws ActivityNotFoundException for an unresolved intent.
		final Intent tetherSettings = new Intent("android.settings.DATA_ROAMING_SETTINGS");

		if(tetherSettings.resolveActivity(getPackageManager()) != null) {
			builder.setNeutralButton(getResources().getString(R.string.button_switch_network_connection_on), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					startActivity(tetherSettings);
				}
			});
		}

		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.create().show();
	}
	
	public void showWifiDirectRequired() {
    	new ErrorDialog(this, getResources().getString(R.string.label_wifidirect_required), R.string.button_ok, new OnClickListener() {
    		
    		public void onClick(DialogInterface dialog, int which) {
    			// A chooser wraps the Wi-Fi settings intent, so the user picks the handler.
    			startActivity(Intent.createChooser(new Intent(Settings.ACTION_WIFI_SETTINGS), getResources().getString(R.string.error_open_wifi_settings)));
    		}
		}, R.string.button_cancel).show();
	}

    // shows dialog with error title, message and two additional sub-strings
    private void showErrorDialog(final String title, final String message, final String details1, final String details2) {
        // Skipping finishing activities avoids showing a window whose token may no longer be
        // valid. details1 and details2 are not displayed and are used only by the troubleshooting
        // dialog.
        if (!this.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setIcon(R.drawable.ic_dialog_alert);

            builder.setNegativeButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            if (isTroubleshootingEnabled()) {
                builder.setPositiveButton(R.string.troubleshooting, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        showTroubleshootingDialog(title, message, details1, details2);
                    }
                });
            }
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    // shows dialog with error title, message and two additional sub-strings
    private void showErrorDialogOnUiThread(final String title, final String message, final String details1, final String details2) {
        // Compares the current thread's looper with the main looper, then either runs directly or
        // posts to the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showErrorDialog(title, message, details1, details2);
        } else {
            runOnUiThread(new Runnable() {

                public void run() {
                    showErrorDialog(title, message, details1, details2);
                }
            });
        }
    }

    private void dismissDialogs() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Nulling the fields makes the update methods do nothing until a new dialog is shown.
            progressDialog = null;

            if (cancelDialog != null) {
                cancelDialog.dismiss();
            }
            cancelDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.report("", "", e);
        }
    }

    public void dismissDialogsOnUiThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismissDialogs();
        } else {
            runOnUiThread(new Runnable() {

                public void run() {
                    dismissDialogs();
                }
            });
        }
    }

	private void showTroubleshootingDialog(String title, String message, String details1, String details2) {
		DialogFragmentTroubleshooting.newInstance(title, message, details1, details2).show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * The old dialog is dismissed before a new one is stored. On any failure the field is cleared,
	 * so later updates do nothing.
	 */
	private void showProgressDialog(String message) {
		try {
		    if (progressDialog != null) {
		    	progressDialog.dismiss();
		    }
		    progressDialog = ProgressDialog.show(this, null, message);

		} catch (Exception e) {
            e.printStackTrace();
            AppLogger.report("","",e);
			progressDialog = null;
		}
	}

	public void showProgressMessage(final String message) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showProgressDialog(message);
    	} else {
    		runOnUiThread(new Runnable() {

    			public void run() {
    				showProgressDialog(message);
    			}
    		});
    	}
	}

	/**
	 * Must be called on the UI thread. Any type other than the four listed gets no Cancel button.
	 * Here the canceling dialog cannot be cancelled by the user, so it stays up until
	 * dismissDialogs or another show call.
	 */
	public void showProgressWithCancel(String message, int type) { // 0, 3 - cancel print, 1 - cancel via onCancelled(), 2 - cancel scan
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			
			if(cancelDialog != null) {
				cancelDialog.dismiss();
			}

			cancelDialog = new ProgressDialog(this);
			cancelDialog.setMessage(getResources().getString(R.string.label_canceling));
			cancelDialog.setCancelable(false);
			
			if (type == 0 || type == 3) {
                printCanceled = false;
				progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface arg0, int arg1) {
						ActivityBase.this.printCanceled = true;
						cancelDialog.show();
					}
				});

			} else if (type == 2) {
				scanCanceled = false;
				progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface arg0, int arg1) {
						ActivityBase.this.scanCanceled = true;
						cancelDialog.show();
					}
				});

			} else if (type == 1) {
                progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener(){

                    public void onClick(DialogInterface arg0, int arg1) {
                        cancelDialog.show();
                        // The canceling dialog is shown before the onCancelled hook runs.
                        onCancelled();
                    }
                });
			}
			progressDialog.show();
			
		} catch(Exception e) {
			e.printStackTrace();
			AppLogger.report("", "", e);
			cancelDialog = null;
			progressDialog = null;
		}
	}
	
    /**
     * Calls getSignatureKey up to three times. It returns true only when the key string contains
     * none of the three fragments.
     */
    private boolean hasForeignSignature() {
        return !getSignatureKey().contains("831a18a4266aa7c8d4a94b44e8b1faae3a4611985f6af707b93e61e5b0553c6bc43b067f993f8ee31b304fb7d6411b7a7daa86")
        	&& !getSignatureKey().contains("8009fa18c87d2f3b18d788114b9b0015d3a97919cd61e7b2dbc")
        	&& !getSignatureKey().contains("a5f59d7400aa734502b322ab6ef36bee831bedba0aa1f66be4");
    }

    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        }
        catch (NameNotFoundException e) {
            // NameNotFoundException means the package is absent.
            return false;
        }
    }

    private boolean isSystemPackage(String packageName) {
        boolean isSystemPackage = false;
        PackageManager pm = getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        }
        catch (NameNotFoundException e) {
            return false;
        }
        // FLAG_SYSTEM is the lowest bit of the flags, so the masked value is either 0 or 1.
        isSystemPackage = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
        return isSystemPackage;
    }

    /**
     * The first signing certificate is parsed as X.509, and the string form of its public key is
     * returned for hasForeignSignature to search. Any failure is reported and the initial value is
     * returned.
     */
    private String getSignatureKey() {
        String key = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo != null && packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                byte[] signature = packageInfo.signatures[0].toByteArray();
                InputStream input = new ByteArrayInputStream(signature);
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                X509Certificate c = (X509Certificate)cf.generateCertificate(input);
                key = c.getPublicKey().toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.report("", "", e);
        }

        return key;
    }

	/**
	 * Gates every troubleshooting button in this class.
	 */
	public static boolean isTroubleshootingEnabled() {
		return !AppConfig.troubleshootingDisabled;
	}
	
	IntentFilter restrictionsFilter;

    /**
     * Copies each managed boolean into the app settings. Bundle.getBoolean returns false for keys
     * that are absent, so any key the administrator leaves unset is stored as false. commit writes
     * synchronously before returning.
     */
    private void applyRestrictions() {
        RestrictionsManager restrictionsManager = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();

        SharedPreferences.Editor editor = PrintHand.getSettings().edit();
        editor.putBoolean("sourceImages", appRestrictions.getBoolean("sourceImages"));
        editor.putBoolean("sourceFiles", appRestrictions.getBoolean("sourceFiles"));
        editor.putBoolean("sourceWeb", appRestrictions.getBoolean("sourceWeb"));
        editor.putBoolean("sourceDrive", appRestrictions.getBoolean("sourceDrive"));
        editor.putBoolean("sourceMessages", appRestrictions.getBoolean("sourceMessages"));
		editor.putBoolean("sourceGmail", appRestrictions.getBoolean("sourceGmail"));
		editor.putBoolean("sourceMail", appRestrictions.getBoolean("sourceMail"));
		editor.putBoolean("sourceContacts", appRestrictions.getBoolean("sourceContacts"));
        editor.putBoolean("sourceCalendar", appRestrictions.getBoolean("sourceCalendar"));
        editor.putBoolean("sourceCallLog", appRestrictions.getBoolean("sourceCallLog"));
        editor.putBoolean("sourceFacebook", appRestrictions.getBoolean("sourceFacebook"));
        editor.putBoolean("sourceBox", appRestrictions.getBoolean("sourceBox"));
        editor.putBoolean("sourceDropbox", appRestrictions.getBoolean("sourceDropbox"));
        editor.putBoolean("sourceSugarSync", appRestrictions.getBoolean("sourceSugarSync"));
		editor.putBoolean("sourceOneDrive", appRestrictions.getBoolean("sourceOneDrive"));
		editor.putBoolean("sourceEvernote", appRestrictions.getBoolean("sourceEvernote"));
        editor.putBoolean("sourceAdobe", appRestrictions.getBoolean("sourceAdobe"));
        editor.putBoolean("sourceScan", appRestrictions.getBoolean("sourceScan"));

        editor.putBoolean("printersWiFI", appRestrictions.getBoolean("printersWiFi"));
		editor.putBoolean("printersBluetooth", appRestrictions.getBoolean("printersBluetooth"));
		editor.putBoolean("printersWiFiDirect", appRestrictions.getBoolean("printersWiFiDirect"));
		editor.putBoolean("printersUSB", appRestrictions.getBoolean("printersUSB"));
		editor.putBoolean("printersSMB", appRestrictions.getBoolean("printersSMB"));
		editor.putBoolean("printersCloudprint", appRestrictions.getBoolean("printersCloudprint"));
		editor.putBoolean("printersBusiness", appRestrictions.getBoolean("printersBusiness"));
        editor.putBoolean("printersScan", appRestrictions.getBoolean("printersScan"));

        editor.commit();
    }
    
    /**
     * Reapplies the restrictions whenever the change broadcast arrives while the activity is
     * started.
     */
    BroadcastReceiver restrictionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applyRestrictions();
        }
    };
    
    /**
     * When the shared data updates for a user who is not premium, the stored "welcome_text" from
     * the "SLS" preferences is shown. The dialog is posted to the UI thread, and any failure to
     * show it is only reported.
     */
    private SlsListener welcomeListener = new SlsListener(){
    	
    	public void onSlsUpdated(){
    		if(!BillingManager.of(ActivityBase.this).isPremium()) {
    			final String welcomeText = PrintHand.getContext().getSharedPreferences("SLS", 0).getString("welcome_text", null);
    	        if(welcomeText != null) {
    	            runOnUiThread(new Runnable() {

    	                public void run() {
	    	                try {
	    	                	new ErrorDialog(ActivityBase.this, welcomeText, R.string.button_ok, new DialogInterface.OnClickListener() {
	    	                		
	    	                		public void onClick(DialogInterface dialog, int which) {
	    	                			dialog.cancel();
	    	                		}
	    	                	}, 0).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.label_congratulations).show();
	    	                } catch (Exception e) {
	                            e.printStackTrace();
	                            AppLogger.report("", "", e);
		                    }
    	                }
    	            });
    	        }
    		}
    	}    	
    };

    private int loadPrintCount() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Successful-print counter; 0 when it has never been saved.
        return prefs.getInt("psc", 0);
    }
    
    private void savePrintCount(int printCount) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("psc", printCount);
        editor.commit();
    }
	
    /**
     * The saved "time" defaults to now, so the first call sees a difference of 0. It then stores
     * the timestamp and returns false. Any call within 600 seconds moves the timestamp forward to
     * now. Between 600 and 86400 seconds it returns false without storing anything. Past one day
     * it returns true; for example, a timestamp saved two days ago gives 172800 seconds.
     */
    private boolean isRemindDue() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long timeSaved = prefs.getLong("time", System.currentTimeMillis());
        long timeCurrent = System.currentTimeMillis();
        long timeDiff = (timeCurrent - timeSaved) / 1000;

        if(timeDiff < 600) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("time", timeCurrent);
            editor.commit();
            return false;
        }

        if (timeDiff > 86400) {
            return true;
        }
        return false;
    }
    
    /**
     * Registration is skipped when the config disables it, when "sendGcm" shows the server already
     * confirmed, or when there is no network connection. getRegistrationId runs first because it
     * may clear "sendGcm" after a version or premium change, which allows registering again.
     */
    private synchronized void ensureRegistered() {
        if(!AppConfig.gcmDisabled) {
        	registrationId = getRegistrationId(PrintHand.getContext());

            if(PreferenceManager.getDefaultSharedPreferences(this).getString("sendGcm", null) == null) {
                if (NetworkUtils.isNetworkConnected(this) == true) {
                        gcmRegistrar = GcmRegistrar.getInstance(this);
                        registerInBackground();
                }
            }
        }
    }

    /**
     * Also serves as the lock object in onResume.
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private String registrationId;

    /**
     * On an AsyncTask thread, registers, saves the ID with its version and premium state, and then
     * sends it to the server. Only IOException is caught and reported.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    if (gcmRegistrar == null) {
                        gcmRegistrar = GcmRegistrar.getInstance(ActivityBase.this);
                    }
                    registrationId = gcmRegistrar.register(SENDER_ID);
                    saveRegistration(PrintHand.getContext(), registrationId);
                    afterRegistration();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    AppLogger.report("", "", ex);
                }
                return "";
            }

        }.execute(null, null, null);
    }
    
    private void sendDeviceRegistration() {
        if(AppConfig.gcmDisabled) {
            return;
        }
        
        // Runs on its own thread because the POST blocks.
        new Thread() {
        	public void run() {
            	HttpTransportBase httpClient = HttpTransportBase.create(ActivityBase.this);
            	httpClient.setTimeout(15000);
            	try {
                    String sId = PrintersManager.getDeviceId();
                    String dev_id = PrintersManager.getDeviceId();
                    String reg_id = getRegistrationId(PrintHand.getContext());
                    String premium = BillingManager.of(ActivityBase.this).isPremium() ? "1" : "0";
                    String pro = hasForeignSignature() ? "1" : "0";
                    String company = "AcmeFreemiumWwRetailWeb";
                    String url = "http://docs-one.example/php/gcm/SetDevice.php";
                	// The device ID is sent both as id and as dev_id. The last two flags are "1"
                	// or "0", taken from the billing state and hasForeignSignature.
                	String req = "<data xmlns=\"\"><id>" + sId + "</id>"
                    		   + "<dev_id>" + dev_id + "</dev_id>"
                               + "<reg_id>" + reg_id + "</reg_id>"
                               + "<premium>" + premium + "</premium>"
                               + "<cracked>" + pro + "</cracked>"
                               + "<company>" + company + "</company>"
                               + "</data>";
                	httpClient.setPostData(req.getBytes());
                	httpClient.preparePost(url);
                	httpClient.execute();
                	
                    if (httpClient.isSuccessful()) {
                    	// Newlines and tabs are removed before parsing, so the response children
                    	// are element nodes rather than whitespace text.
                    	String response = httpClient.getResponse().toString(); 
                        response = response.replace("\n", "").replace("\t", "");
                    	Node root = XmlUtils.parse(new ByteArrayInputStream(response.getBytes("UTF-8")));
                        NodeList nl = root.getChildNodes();
                        for(int i = 0; i < nl.getLength(); i++) {
                        	if(nl.item(i).getNodeName().equals("response")) {
                        		NodeList nodes = nl.item(i).getChildNodes();
                        		for(int j = 0; j < nodes.getLength(); j++) {
                        			// An error element leaves "sendGcm" unset. Since gcmRegistrar
                        			// is already set by now, ensureRegistered runs again only in a
                        			// new process.
                        			if(nodes.item(j).getNodeName().equals("error")) {
                        				return;
                        			} else if(nodes.item(j).getNodeName().equals("result")) {
										SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityBase.this);
										SharedPreferences.Editor editor = prefs.edit();
										// A result element records success, and then
										// ensureRegistered skips registration on later resumes.
										editor.putString("sendGcm", "sendGcm");
										editor.commit();
                        				return;
                        			}
                        		}
                        	}
                        }
                    }
                    
                } catch (Exception e) {
                	e.printStackTrace();
                    AppLogger.report("", "", e);

                } finally {
                	// The client is closed on every path, including the early returns inside the
                	// loop.
                	httpClient.close();
                }
        	};
        }.start();        
    }
    
    private void afterRegistration() {
        sendDeviceRegistration();
    }
    
    /**
     * Failing to find this app's own package is turned into an unchecked exception.
     */
    private static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences();
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.equals("")) {
            return "";
        }

        // The MIN_VALUE default never equals a real version code, so a missing entry counts as a
        // version change.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getVersionCode(context);
        // A stored ID from another app version is ignored, and "sendGcm" is cleared so that the
        // server is told again.
        if (registeredVersion != currentVersion) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove("sendGcm").apply();
            return "";
        }
        // The default is the current premium state, so a missing flag counts as unchanged. A real
        // change discards the ID and clears "sendGcm".
        boolean registeredIsPremium = prefs.getBoolean("wasPremium", BillingManager.of(context).isPremium());
        boolean isPremium = BillingManager.of(context).isPremium();
        if (registeredIsPremium != isPremium) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove("sendGcm").apply();
            return "";
        }
        return registrationId;
    }

    /**
     * Stores the ID together with the version code and premium state that getRegistrationId
     * compares against. apply writes in the background.
     */
    private void saveRegistration(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences();
        int appVersion = getVersionCode(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.putBoolean("wasPremium", BillingManager.of(context).isPremium());
        editor.apply();
    }

    private SharedPreferences getGcmPreferences() {
        return PrintHand.getContext().getSharedPreferences("GCM", Context.MODE_PRIVATE);
    }

    /**
     * Only entries under "phone/" or "sdcard/" are extracted: the prefix is stripped and the rest
     * is resolved under the executable directory or the data directory for the pack name.
     * "phone/bin/tool" goes to the executable directory as "bin/tool". "phoneX/a" is skipped,
     * because "X/a" does not start with a slash. Entries that resolve outside their target
     * directory are also skipped.
     */
    private void unpackLibPack(String db, InputStream is) throws Exception {
		String[] strings = db.split("\\|");
		ZipInputStream zis = new ZipInputStream(is);
		File phoneDir = DirectoryUtils.getExecutableDir(ActivityBase.this, strings[0]);
		File sdcardDir = DirectoryUtils.getDataDir(ActivityBase.this, strings[0]);
		byte[] buf = new byte[4096];
		ZipEntry ze;
		while ((ze = zis.getNextEntry()) != null) {
            String filename = ze.getName();
            File file;
			if (filename.startsWith("phone")) {
				filename = filename.substring(5);
				if(! filename.startsWith("/")) continue;
				file = new File(phoneDir, filename.substring(1));
				if(!isInsideDir(phoneDir, file)) continue;
			} else if (filename.startsWith("sdcard")) {
				filename = filename.substring(6);
				if(! filename.startsWith("/")) continue;
				file = new File(sdcardDir, filename.substring(1));
				if(!isInsideDir(sdcardDir, file)) continue;
			} else continue;

			// An existing file whose modification time equals the entry's is left untouched, so
			// reinstalling an unchanged pack rewrites nothing.
			if(file.exists() && file.lastModified() == ze.getTime()) continue;

			if(!ze.isDirectory()) {
				BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(file), 16386);
				int len = 0;
				// Copies exactly the entry's declared size. Running out of data first throws the
				// archive-end error.
				while(len != ze.getSize()) {
					int r = zis.read(buf);
					if(r > 0) {
						fout.write(buf, 0, r);
						len += r;
					} else if(r == -1) {
						throw new Exception(ErrorStrings.getReportString(R.string.error_archive_end, ActivityBase.this));
					}
				}
				fout.close();
			} else if(!file.exists()) {
				// A directory that cannot be created aborts the install with its path in the
				// message.
				if(!file.mkdirs()) throw new Exception(ErrorStrings.getReportString(R.string.error_cant_make_directory, ActivityBase.this) + " " + file.getAbsolutePath());
			}
			// Copying the entry time onto the file is what makes the skip check above work on the
			// next install.
			file.setLastModified(ze.getTime());
		}

		// An optional third field names a binary under the executable directory to mark
		// executable. If setExecutable fails, the hidden platform setPermissions is called through
		// reflection, with a mode chosen by AppConfig.fullPermissions.
		if(strings.length > 2 && strings[2].length() > 0) {
			File binFile = new File(phoneDir, strings[2]);
			boolean success = false;
			try {
				success = binFile.setExecutable(true);
			} catch (Exception e) {
                e.printStackTrace();
                AppLogger.report("", "", e);
			}
        	if (!success) {
        		try {
	        		Class<?> fileUtils = Class.forName("android.os.FileUtils");
					Method setPermissions = fileUtils.getMethod("setPermissions", String.class, int.class, int.class, int.class);
					setPermissions.invoke(null, binFile.getAbsolutePath(), AppConfig.fullPermissions ? 0777 : 0100777, -1, -1);

	            } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.report("", "", e);
	            }
			}
		}

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		// The version is recorded under the pack name only after extraction succeeds, because any
		// exception leaves before this point.
		editor.putString(strings[0], strings[1]);
		editor.commit();
		zis.close();
		is.close();
	
	}
    
    /**
     * Canonical paths resolve ".." and symbolic links. Adding the separator stops a sibling such
     * as "/data/xy/f" from matching the base "/data/x".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    /**
     * Counts bytes as they are read and reports a percentage each time its integer value changes.
     * Updates are posted with runOnUiThread to updateProgress, which rewrites the progress dialog
     * message. For example, with a total of 2000 bytes, reading 500 reports 25.
     */
    class ProgressInputStream extends BufferedInputStream {
    	
    	private int totalSize;
    	private int bytesRead;
    	private int lastPercent;

    	public ProgressInputStream(InputStream stream, int size) {
			super(stream, 4096);
			totalSize = size;
			bytesRead = 0;
			lastPercent = 0;
		}
		
		private void notifyProgress() {
			// A size of -1 means the length is unknown, so no progress is reported.
			if (totalSize == -1) {
				return;
			}

			final int percent = bytesRead * 100 / totalSize;
			
			if (percent != lastPercent) {
				lastPercent = percent;
				runOnUiThread(new Runnable() {
					
					public void run() {
						ActivityBase.this.updateProgress(percent);
					}
				});
			}
		}

		@Override
		public int read() throws IOException {
			int result = super.read();
			if (result != -1) {
				bytesRead++;
				notifyProgress();
			}
			return result;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			// Delegates to the three-argument read, so each read is counted only once.
			return this.read(buffer, 0, buffer.length);
		}

		@Override
		public int read(byte[] buffer, int offset, int byteCount) throws IOException {
			int result = super.read(buffer, offset, byteCount);
			bytesRead += result;
			notifyProgress();
			return result;
		}
    	
    }

    /**
     * Writes the preview pack's version into a ".ver" file in its data directory. PrintWriter
     * throws FileNotFoundException when the file cannot be created.
     */
    private void writeVersionFile () throws FileNotFoundException {
		String libName = ActivityPreviewFiles.libPackName;
		String libVersion = ActivityPreviewFiles.libPackVersion;
		File versionFile = new File(DirectoryUtils.getDataDir(this, libName), ".ver");
		PrintWriter out = new PrintWriter(versionFile);
		out.print(libVersion);
		out.flush();
		out.close();
	}

    @Override
    public Resources getResources() {
    	// On API 17 and above, a localized Resources object is built once from the "locale"
    	// preference. A value starting with "zh" and ending with "TW" maps to TRADITIONAL_CHINESE.
    	// Any other value is used whole as the language; for example, "de" becomes new
    	// Locale("de"). Without a preference, the normal resources are cached.
    	if(Build.VERSION.SDK_INT >= 17) {
    	    if(resources == null) {
                 String locale = PreferenceManager.getDefaultSharedPreferences(this).getString("locale", null);
    	         if(locale != null) {
                     Locale locale_ = null;
                     if(locale.startsWith("zh") && locale.endsWith("TW")) {
                         locale_ = Locale.TRADITIONAL_CHINESE;
                     } else {
                         locale_ = new Locale(locale);
                     }
                     Configuration configuration = new Configuration();
                     configuration.setLocale(locale_);
                     Context localizedContext = createConfigurationContext(configuration);
                     resources = localizedContext.getResources();

    	         } else {
    	             resources = super.getResources();
                 }
            }
            return resources;
    	
    	} else {
    		return super.getResources();
    	}
    }

	

	
	/**
	 * Hook called by the type-1 Cancel button in showProgressWithCancel; by default it does
	 * nothing.
	 */
	protected void onCancelled() {
		return;
	}

	// 0x41: an HTML file was opened as text; codes from 0x1000000 up are reported with tamper details
	protected void reportRenderError(int errorCode) {
		if(errorCode == 0x41) {
			showErrorWithDetails(R.string.error_file_open, R.string.error_file_is_html);

		} else {
			showFormattedError(R.string.error_rendering, Integer.toString(errorCode), R.string.email);
		}

		class K2RenderError extends Error {

			public K2RenderError(String detailMessage) {
				super(detailMessage);
			}
			
		}

		if(errorCode < 0x1000000) {
			AppLogger.report("", "", new K2RenderError(Integer.toString(errorCode)));
		} else {
			String logString = "resigned: " + String.valueOf(hasForeignSignature()) + "; ";
			logString += "Blackmart: " + String.valueOf(isPackageInstalled("org.blackmart.market")) + "; ";
			logString += "Freedom: " + String.valueOf(isPackageInstalled("cc.cz.madkite.freedom")) + "; ";
			logString += "LuckyPatcher: " + String.valueOf(isPackageInstalled("com.dimonvideo.luckypatcher")) + "; ";
	        class K2RenderErrorCracked extends K2RenderError {

				public K2RenderErrorCracked(String detailMessage) {
					super(detailMessage);
				}
	        	
	        }
	        logString += "LuckyPatcher modified: " + String.valueOf(isPackageInstalled("com.android.protips")) + "; ";
	        logString += "system: " + String.valueOf(isSystemPackage("com.android.protips"));
			AppLogger.report("", logString, new K2RenderErrorCracked(Integer.toString(errorCode)));
		}
	}
	
	/**
	 * Empty hook.
	 */
	public void onReady() {
	}

	/**
	 * May be called from any thread; the message update always runs on the UI thread.
	 */
	public void updateProgress(final int percent) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			updateProgressPercent(percent);
		} else {
			runOnUiThread(new Runnable() {
	
				public void run() {
					updateProgressPercent(percent);
				}
			});
		}
	}

	private void updateProgressPercent(int percent) {
    	if (progressDialog != null) {
			progressDialog.setMessage(String.format(getResources().getString(R.string.label_processing_progress), percent));
		}
	}

	/**
	 * Scan mode ignores the page number; print mode formats it into the message.
	 */
	public void updatePageMessage(int page) {
		if(progressDialog != null) {
			if(scanMode) {
				progressDialog.setMessage(String.format(getResources().getString(R.string.label_scan_page)));
			} else {
				progressDialog.setMessage(String.format(getResources().getString(R.string.label_prepare_page), page));
			}
		}
	}

	/**
	 * Shown under InfoDialog.TAG through the support fragment manager.
	 */
	public void showInfoDialog() {
		DialogFragment dialog = new InfoDialog();
		if (getFragmentManager() != null) {
			dialog.show(getSupportFragmentManager(), InfoDialog.TAG);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type at the call site, and the cast is erased, so the
		// original throwable is rethrown without any ClassCastException.
		throw (T) thrown;
	}
	
}

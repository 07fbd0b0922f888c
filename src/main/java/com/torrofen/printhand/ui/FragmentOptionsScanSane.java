/*
 * Builds the scanner options screen for the current device and keeps it in step with the device's
 * stored values. rebuildOptionViews clears and refills two layouts: mode and resolution go under
 * the device entry, and depth plus a scan-folder entry go under driver options, while the document
 * section is hidden. Picking a value in an option dialog writes it to the current printer and
 * calls rebuildOptionViews again. The scan-folder entry opens a system folder picker, or a file
 * dialog on older API levels. The picker's result returns through onActivityResult under request
 * code 6785, where the folder uri is saved for later rebuilds.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.dialog.FileDialogActivity;
import com.torrofen.printhand.ui.widget.OptionView;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import util.NameValuePair;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.printerparameters.PrinterParameter;
import com.torrofen.printservice.core.scan.ScanOption;
import logging.ErrorLogger;

public class FragmentOptionsScanSane extends FragmentOptions {

	/**
	 * Reset on each rebuild and set only when the current printer reports a depth capability.
	 */
	ScanOption depthOption = null;

	/**
	 * Factory method
	 */
	public static FragmentOptionsScanSane newInstance(String type, ArrayList<NameValuePair> params) {
        FragmentOptionsScanSane fragment = new FragmentOptionsScanSane();
        Bundle args = new Bundle();
    	// A "wizard" type is not passed on as an options type; it becomes a null type plus the
    	// is_wizard flag.
    	if ("wizard".equals(type)) {
    		type = null;
    		args.putBoolean("is_wizard", true);
    	}
        args.putString("type", type);
        args.putParcelableArrayList("options", params);
        fragment.setArguments(args);
        // Set on the instance rather than in the arguments, so option reads and writes go through
        // the id-based calls.
        fragment.useNewApi = true;
        return fragment;
	}
	
	/**
	 * Rebuild views separated for document, printer and advanced options
	 */
	@Override
	public void rebuildOptionViews() {
		try {
			TextView label = (TextView) rootView.findViewById(R.id.label_fo_device_options);
			label.setText(R.string.scanner_options);
			
			// document options are not used for scan
			ViewGroup documentOptionsCaption = (ViewGroup) rootView.findViewById(R.id.document_options_caption);
			documentOptionsCaption.setVisibility(View.GONE);

			// current printer and its appropriate options
			ViewGroup printerOptionsLayout = (ViewGroup) rootView.findViewById(R.id.printer_options);
			// Views, the option list and depthOption are all reset, so a device without a depth
			// capability does not keep the previous device's entry.
			printerOptionsLayout.removeAllViews();
			printerOptions.clear();
			depthOption = null;
			
			PrinterBase printer = ((App) requireContext().getApplicationContext()).getPrintersManager().getCurrentPrinter();
			if (printer != null) {
				// In wizard mode the device title row is left out and only its options are listed.
				if (!isWizard()) {
					OptionView printerOptionView = new OptionView(activity, 
							printer.getTitle(),
							printer.getDescription());
					printerOptionsLayout.addView(printerOptionView);
				}
				
				// The current printer is cast to Printer here; if the cast throws, the outer catch
				// logs it and the rest of the layout is not built.
				List<ScanOption> scanCapabilities = ((Printer) printer).getScanOptions();
				final String[] PRINTER_SCAN_OPTIONS = { "mode", "resolution"};
	            Set<String> printerOptionsFilter = new HashSet<String>( Arrays.asList( PRINTER_SCAN_OPTIONS ) );
	        	if (scanCapabilities != null) {
	        		for (ScanOption option : scanCapabilities) {
	        			// For example, capabilities with ids mode, resolution, depth and source
	        			// give two entries in printerOptions, depth kept apart, and source
	        			// dropped.
	        			if( printerOptionsFilter.contains( option.getId() )) {
	        				printerOptions.add(option);
	        			} else if (option.getId().equals("depth")) {
	        				depthOption = option;
	        			}
	        		}
	        	} else {
	        		Log.d("FragmentOptionsScanSane", "scan opts null");
	        	}
			} else {
				Log.d("FragmentOptionsScanSane", "printer null");
				OptionView printerOptionView = new OptionView(activity, 
						activity.getResources().getString(R.string.printer_not_selected),
						null);
				printerOptionView.setOnClickListener(new ResetClickListener());
				printerOptionsLayout.addView(printerOptionView);
			}
			
			int printerOptionsSize = printerOptions.size();
			for (int i = 0; i < printerOptionsSize; i++) {
				Option option = printerOptions.get(i);
				OptionView optionView = new OptionView(requireActivity(), option);
				optionView.setOnClickListener(new OptionClickListener(option));
				printerOptionsLayout.addView(optionView);
			}
			
			ViewGroup driverOptionsLayout = (ViewGroup) rootView.findViewById(R.id.driver_options);
			driverOptionsLayout.removeAllViews();
			// Depth is added before the scan-path entry, so it is listed first under driver
			// options.
			if (depthOption != null) {
				OptionView depthOptionView = new OptionView(requireActivity(), depthOption);
				depthOptionView.setOnClickListener(new OptionClickListener(depthOption));
				driverOptionsLayout.addView(depthOptionView);
			}

			documentOptions.clear();
			// add option to set scan path
			SparseArray<String> scanPathOptionValues = new SparseArray<String>();
			String scanPath = ActivityScan.getScanFolderPath(requireContext());
			// From Lollipop on, the stored value is a tree uri string, so its folder name is shown
			// instead; a parse failure or a null DocumentFile shows empty text.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// on newer API levels the stored path is a tree uri, show its display value instead
				DocumentFile folder = null;
				try {
					folder = DocumentFile.fromTreeUri(requireContext(), Uri.parse(scanPath));
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
				scanPath = folder != null ? folder.getName() : "";
			}
			// A single value at key 0 with selected index 0 makes the view show the path as the
			// current value.
			scanPathOptionValues.put(0, scanPath);
			NameValuePair scanPathOption = new NameValuePair("scan_path",
					activity.getResources().getString(R.string.scan_path), scanPathOptionValues);
			scanPathOption.setSelectedIndex(0);
			OptionView scanPathOptionView = new OptionView(activity, scanPathOption);
			scanPathOptionView.setOnClickListener(new ScanPathClickListener(scanPathOption));
			driverOptionsLayout.addView(scanPathOptionView);

			// hide this options
			TextView documentOptionsLabel = (TextView) rootView.findViewById(R.id.label_document_options);
			documentOptionsLabel.setVisibility(View.INVISIBLE);			
			TextView advancedOptionsLabel = (TextView) rootView.findViewById(R.id.label_advanced_options);
			ViewGroup documentOptionsLayout = (ViewGroup) rootView.findViewById(R.id.document_options);
			documentOptionsLayout.setVisibility(View.INVISIBLE);
			
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	protected class ScanPathClickListener implements View.OnClickListener  {

		private NameValuePair option;

		public ScanPathClickListener(NameValuePair option) {
			this.option = option;
		}

		@Override
		public void onClick(View v) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				// The request code must match the one checked in onActivityResult, or the chosen
				// folder is passed to the superclass instead of being saved.
				startActivityForResult(intent, 6785);

			} else {
				Intent intent = new Intent(activity, FileDialogActivity.class);
				// Started without a result, so this fragment gets nothing back from the file
				// dialog.
				startActivity(intent);
			}
		}

	}

	protected class OptionClickListener implements View.OnClickListener  {

		private Option option;

		public OptionClickListener(Option option) {
			this.option = option;
		}

		@Override
		public void onClick(View v) {
			App app = ((App) requireContext().getApplicationContext());
			final Printer device = (Printer) app.getPrintersManager().getCurrentPrinter();
			if (device != null) {
				final List allowed = device.getOptionValues(option);
				// If the device returns no value for this option object, the value is looked up by
				// id instead; the selected id marks the current entry in the adapter.
				OptionValue selected = device.getOptionValue(option);
				if (selected == null) {
					selected = device.getOption(option.getId());
				}
				final OptionValueAdapter adapter = new OptionValueAdapter(activity, option, selected.getId());
				AlertDialog.Builder builder = 
						new AlertDialog.Builder(activity)
						.setTitle(getResources().getString(R.string.choose_value));
				
				// Passing -1 means no row is checked by the dialog itself; the current value is
				// shown through the adapter.
				builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The value is read again at click time and compared with the chosen
							// entry, so nothing is written when the same value is picked.
							OptionValue known = useNewApi ? device.getOption(option.getId()) : 
									device.getOptionValue(option);
							if (!known.equals(allowed.get(which))) {
								if (!useNewApi) {
									device.setOptionValue(option, (OptionValue) allowed.get(which));
								} else {
									device.setOption(option.getId(), (PrinterParameter) allowed.get(which));
								}

								// With useNewApi set by newInstance this branch is skipped; the
								// else branch then marks a pending refresh whenever the host is
								// not a preview activity.
								if (!useNewApi && option.getId().contains("paper")) {
									PreviewActivityBase.refreshPreview = true;
									PreviewActivityBase.reloadDocument = true;
									if (activity instanceof PreviewActivityBase) {
										((PreviewActivityBase) activity).onResume();
									} else {
										PreviewActivityBase.pendingRefresh = true;
									}

								} else if (!(activity instanceof PreviewActivityBase)) {
									PreviewActivityBase.pendingRefresh = true;
								}
							}
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
						// Runs whether or not a value was written or an error was logged, so the
						// rows show what the device now reports before the dialog closes.
						rebuildOptionViews();
						dialog.dismiss();
					}
				});
				builder.show();
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful folder pick with data is handled here; every other result goes to the
		// superclass.
		if (requestCode == 6785 &&
				resultCode == Activity.RESULT_OK && data != null) {
			android.net.Uri uri = data.getData();
			// A persistable read and write grant lets the saved uri be used again after a restart;
			// the views are not rebuilt here, so the new folder name appears on the next rebuild.
			requireContext().getContentResolver().takePersistableUriPermission(uri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			ActivityScan.saveScanFolder(requireContext(), uri.toString());
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}

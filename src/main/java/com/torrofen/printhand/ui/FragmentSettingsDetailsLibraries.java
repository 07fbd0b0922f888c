/*
 * Lists optional library packs with a label each and lets the user install, download or delete
 * every pack. onCreateView chooses the packs from the app config and from whether the app runs as
 * the system print service. It then backs a ListView with an adapter that shows each pack's size
 * and one manage button. Install and uninstall report through callbacks that dismiss a progress
 * dialog and refresh the rows.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.App;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ui.NetworkUtils;
import components.LibraryRegistry;
import config.AppConfig;
import plugin.PreferenceListener;
import plugin.PrinterPreferences;
import plugin.UninstallCallback;

public class FragmentSettingsDetailsLibraries extends FragmentSettingsDetails {

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final List<Pair<PrinterPreferences, String>> items = new ArrayList<>();
		AppConfig appConfig = ((App)requireContext().getApplicationContext()).getConfig();
		LibraryRegistry libraries = new LibraryRegistry(((App)requireContext().getApplicationContext()).getFileManager());

		if (!isSystemPrintService()) {
			PrinterPreferences renderingLibrary = libraries.rendering();
			items.add(new Pair<>(renderingLibrary, getString(R.string.rendering_library)));
		}

		if (!isSystemPrintService()) {
			PrinterPreferences fonts = libraries.fonts();
			items.add(new Pair<>(fonts, getString(R.string.fonts_collection)));
		}

		// Pdfium is listed outside the system print service, and inside it only below Lollipop.
		if (!isSystemPrintService() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			PrinterPreferences pdfium = libraries.pdfium();
			items.add(new Pair<>(pdfium, getString(R.string.pdf_rendering_library) + " (Pdfium)"));
		}

		// All four driver packs appear together as soon as any one of these five print formats is
		// enabled.
		if (appConfig.isPclEnabled() || appConfig.isPostscriptEnabled() || appConfig.isEscprEnabled() || appConfig.isGutenprintEnabled() || appConfig.isHplipEnabled()) {
			PrinterPreferences escprLibrary = libraries.escpr();
			items.add(new Pair<>(escprLibrary, "ESCPR"));

			PrinterPreferences gutenprintLibrary = libraries.gutenprint();
			items.add(new Pair<>(gutenprintLibrary, "Gutenprint"));

			PrinterPreferences hplipLibrary = libraries.hplip();
			items.add(new Pair<>(hplipLibrary, "HPLIP"));

			PrinterPreferences splixLibrary = libraries.splix();
			items.add(new Pair<>(splixLibrary, "Splix"));
		}

		if (!isSystemPrintService() && appConfig.isSaneEnabled()) {
			PrinterPreferences saneLibrary = libraries.sane();
			items.add(new Pair<>(saneLibrary, getString(R.string.scan_library__, "SANE")));
		}

		// The item list is fixed when the view is created; only the rows' install state changes
		// later, through notifyDataSetChanged.
		ListView rootView = (ListView)inflater.inflate(R.layout.fragment_settings_details_libraries, container, false);
		rootView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}
			@Override
			public Pair<PrinterPreferences, String> getItem(int position) {
				return items.get(position);
			}
			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, final ViewGroup parent) {
				// Rows are recycled, so the background and minimum height are set only when a row
				// is first inflated.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.item_library, parent, false);
					convertView.setBackgroundResource(R.drawable.list_bg);
					convertView.setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
				}

				TextView itemName = (TextView)convertView.findViewById(R.id.item_name);
				TextView itemSize = (TextView)convertView.findViewById(R.id.item_size);
				Button buttonManage = (Button)convertView.findViewById(R.id.button_manage);

				itemName.setText(getItem(position).second);
				PrinterPreferences library = getItem(position).first;
				int template = R.string._kb;
				// The size is divided by 1024 for the KB template, and values above 1024 are
				// divided again for MB. For example, 3145728 gives 3072.0, then 3.0, shown as
				// "3.00" with the MB template. Locale.US keeps the decimal point a dot.
				double size = library.getSize() / 1024.0;
				if (size > 1024) {
					template = R.string._mb;
					size /= 1024;
				}

				itemSize.setText(getString(template, String.format(Locale.US, "%.2f", size)));

				// Delete when installed, install when it can be installed without downloading,
				// otherwise download.
				buttonManage.setText(library.isInstalled() ?
						R.string.delete : (library.canInstall() ?
							R.string.install : R.string.download));

				buttonManage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The library state is checked again at click time, not taken from when
						// the row was drawn.
						if (library.isInstalled()) {
							final ProgressDialog progress = ProgressDialog.show(requireContext(), null, getString(R.string.processing));
							library.uninstall(new UninstallCallback() {
								@Override
								public void onUninstalled() {
									progress.dismiss();
									notifyDataSetChanged();
								}
							});
						} else if (!library.canInstall() && !NetworkUtils.isNetworkConnected(requireContext())) {
							// The network is checked only when a download is needed; without a
							// connection, only a message is shown.
							new AlertDialog.Builder(requireActivity())
									.setMessage(R.string.no_internet_text)
									.setPositiveButton(R.string.ok, null)
									.show();
						} else {
							final ProgressDialog progress = ProgressDialog.show(requireContext(), null, getString(R.string.processing));
							library.install(new PreferenceListener() {
								@Override
								public void onProgress(int percentLoaded) {
									// The progress message is updated with the reported percentage
									// as loading goes on.
									progress.setMessage(String.format(getString(R.string.processing_), percentLoaded));
								}

								@Override
								public void onFinished(boolean success) {
									progress.dismiss();
									notifyDataSetChanged();
									// The row is refreshed first, and the error dialog appears
									// only on failure.
									if (!success) {
										new AlertDialog.Builder(requireContext())
												.setTitle(R.string.error_during_setup)
												.setMessage(R.string.library_pack_installation_error)
												.show();
									}
								}
							});
						}
					}
				});

				return convertView;
			}
		});

		return rootView;
	}

}

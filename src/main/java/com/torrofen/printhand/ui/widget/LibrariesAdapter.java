/*
 * List adapter that shows libraries with their install state and installs or removes one when its
 * manage button is clicked. Keys are '|'-separated strings: an optional "SANE|driver|" prefix,
 * then a directory name as the first token and an optional file name as the third. isInstalled,
 * uninstall and install all parse keys this way. Installs run through InstallTask on a background
 * thread, so install posts every UI change with runOnUiThread. Uninstall works directly on the
 * calling thread.
 */
package com.torrofen.printhand.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.App;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.util.CarrierUtils;
import com.torrofen.printhandutils.DirectoryUtils;
import com.torrofen.printhandutils.SettingsLauncher;
import com.torrofen.intentapi.Result;
import com.torrofen.printservice.DriverInstallListener;
import com.torrofen.printservice.core.library.PrinterDriverRegistry;
import com.hammermill.premium.R;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Scanner;

import logging.ErrorLogger;

public class LibrariesAdapter extends BaseAdapter {
	
    /**
     * Package-private so InstallTask can reach the activity for context, dialogs and thread
     * posting.
     */
    HostActivity activity;
    
    /**
     * Outcomes of InstallTask.doInstall; RES_ALTNEEDED means the native library failed to link and
     * the alternative build can be offered.
     */
    enum LibInstallResult {
	RES_OK,
	RES_ALTNEEDED,
	RES_ERROR,
    };

    /**
     * Reset to null at the start of each install, so a failure from an earlier install is not
     * reported again.
     */
    private String errorMessage;

	private List<LibraryInfo> items;
	
	/**
	 * Constructor
	 * @param a1 owner activity
	 * @param b list of library descriptions
	 */
	public LibrariesAdapter(HostActivity a1, List<LibraryInfo> b) {
		activity = a1;
		items = b;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses convertView when one is given and refreshes its text and state. The listener is
	 * always replaced, so a recycled view acts on the item at the current position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LibraryInfo info = items.get(position);
		final String key = info.getKey();
		final LibraryItemView target;
		
		if (convertView == null) {
			target = new LibraryItemView(activity, info, isInstalled(key));
		} else {
			target = (LibraryItemView)convertView;
			target.setName(info.getName());
			target.setDetails(info.getDescription(), info.getVersion());
			target.setInstalled(isInstalled(key));
		}
		target.setOnManageButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isInstalled(key))
					new InstallTask(LibrariesAdapter.this, info)
					    .execute(target,key, info, false);
				else
					uninstall(target, key);
			}
		});
		return target;
	}
	
	/**
	 * Drops the "SANE|" marker and the driver name: "SANE|drv|lib_x|a|b.so" finds the pipe at
	 * index 8 and returns "lib_x|a|b.so".
	 */
	private static String stripSanePrefix(String libName)
	{
		return libName.substring(libName.indexOf("|", 5) + 1);
	}
	
	/**
	 * Checks does library installed or not
	 * @param libName library filename
	 * @return true if the library is installed
	 */
	private boolean isInstalled(String libName) {
		String filename;
		
		// Keys shorter than five characters make substring throw StringIndexOutOfBoundsException.
		if (libName.substring(0, 5).equals("SANE|")) {
			filename = stripSanePrefix(libName);
		} else {
			filename = libName;
		}
		
		String tokens[] = filename.split("\\|");
		
		if (tokens[0].equals("lib_extra_fonts")) {
		    return hasExtraFonts();
		}
		
		File path = DirectoryUtils.getLibDir(activity, tokens[0]);
		
		// A third token means the item is installed when that file exists in the lib directory.
		// For "lib_x|a|b.so" this checks b.so under the lib_x lib dir. Otherwise the data
		// directory must hold at least one entry. split drops trailing empty strings, so
		// "lib_x|a|" also falls to the data-directory check.
		if ((tokens.length > 2) && (tokens[2].length() > 0)) {
			path = new File(path, tokens[2]);
			return path.exists();			
		} else {
			path = DirectoryUtils.getDataDir(activity, tokens[0]);
			if (path.exists() && path.isDirectory()) {
				File[] files = path.listFiles();
				
				return ((files != null) && (files.length > 0));
			} else {
				return false;
			}
		}
	}
	
	private boolean hasExtraFonts()
	{
	    // The preference caches a confirmed version and skips the file checks. Without it, the
	    // data directory must be non-empty and its .ver file must hold "1.0.1".
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	    
	    if ("1.0.1".equals(prefs.getString("lib_extra_fonts", ""))) {
		return true;
	    }
	    
	    File path = DirectoryUtils.getDataDir(activity, "lib_extra_fonts");
	    
	    if (!path.exists() || (path.listFiles().length == 0)) {
		return false;
	    }
	    
	    {
		String version = "";
		File verFile = new File(path, ".ver");
		
		try {
		    if (verFile.exists()) {
			Scanner s = new Scanner(verFile);
			
			version = s.next();
			
			s.close();
		    } else {
			// A missing .ver file is treated as version 1.0.1, and the file is written so later
			// checks can read it.
			version = "1.0.1";
			PrintWriter wr = new PrintWriter(verFile);
			
			wr.print(version);
			wr.flush();
			wr.close();
		    }
		} catch (IOException e) {
		    e.printStackTrace();
		}
		
		// Any other version, or an empty one after a failed read, counts as not installed.
		if (!version.equals("1.0.1")) {
		    return false;
		}
		
		// Caching the match lets the next call return from the preference check alone.
		prefs.edit().putString("lib_extra_fonts", version).commit();
		return true;
	    }
	}
	
	/**
	 * Uninstalls library described by filename parameter
	 * @param view library item view
	 * @param filename library filename
	 */
	final void uninstall(LibraryItemView view, String filename) {
		File dir;
		
		// SANE keys first remove the driver from the registry by name, then are deleted like any
		// other library.
		if (filename.substring(0, 5).equals("SANE|")) {
			String driverName = filename.substring(5, filename.indexOf("|", 5));
			filename = stripSanePrefix(filename);
			
			Context appContext = PrintHand.getContext();
			PrinterDriverRegistry.remove(appContext, driverName);
		}
		
		String tokens[] = filename.split("\\|");
		
		dir = DirectoryUtils.getLibDir(activity, tokens[0]);
		
		if (dir.exists()) {
			// The view shows installed only when deletion failed. When both directories exist, the
			// data-directory result overwrites this one.
			view.setInstalled(!deleteRecursively(dir));
		}
		
		dir = DirectoryUtils.getDataDir(activity, tokens[0]);
		
		if (dir.exists()) {
			view.setInstalled(!deleteRecursively(dir));
		}
		
		// Clears the cached version so hasExtraFonts does not report the fonts as installed after
		// the files are gone.
		if (filename.startsWith("lib_extra_fonts")) {
		    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		    
		    ed.remove("lib_extra_fonts");
		    ed.commit();
		}
	}
	
	/**
	 * Removes directory and all is contents
	 * @param path file or directory to be deleted
	 * @return result of deleting path itself
	 */
	private boolean deleteRecursively(File path) {
		// Children are deleted first because File.delete fails on a non-empty directory. Their
		// results are ignored.
		if (path.isDirectory()) {
			File[] files = path.listFiles();
			
			for (File file : files) {
				deleteRecursively(file);
			}
		}
		
		return path.delete();
	}
	
	/**
	 * Installs library described by fileName
	 * @param filename library filename
	 */
	final void install(final LibraryItemView view, final String filename, boolean isUpdate, boolean useAlt) {
	    
	    // Called from InstallTask's background thread, so the progress indicator and the final
	    // result are posted to the UI thread.
	    activity.runOnUiThread(new Runnable() {
		public void run() {
		    activity.showProgress(activity.getResources().getString(R.string.label_processing));
		}
	    });
	    
	    errorMessage = null;
	    
		try {
			// For SANE keys the text between "SANE|" and the next pipe is the driver name. A false
			// return from installDriver is turned into an exception, so both paths report through
			// errorMessage.
			if (filename.substring(0, 5).equals("SANE|")) {
				String libName = filename.substring(5, filename.length());
				String driverName = libName.substring(0, libName.indexOf("|"));
				
				Context appContext = PrintHand.getContext();
				
				PrinterDriverRegistry reg = PrinterDriverRegistry.find(appContext, driverName);
				
				if (!((App) appContext).getPrintersManager().installDriver(reg, true, new DriverInstallListener() {

					@Override
					public void onStart() {}

					@Override
					public void onProgress(int step_index) {}

					@Override
					public void onFinish(Result result) {}})
					)
				{
					throw new Exception(activity.getString(R.string.msg_scan_lib_notinstalled));
				}
			} else {			
				// Non-SANE keys go to the activity together with the update and alternative-build
				// flags.
				activity.installLibrary(filename, isUpdate, useAlt);
			}
		} catch (Exception e) {
		    errorMessage = e.getMessage();
			e.printStackTrace();
			
			ErrorLogger.report(e);
		}
		
		// Runs after the install finishes: it hides the progress, then shows the error or marks
		// the view installed.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.hideProgress();
				
				if (errorMessage != null) {
				    activity.showError(R.string.error_internal, errorMessage);
				} else {
				    view.setInstalled(true);
				}
			}
		});		
	}
	
	final void showNoInternetDialog() {
	    activity.runOnUiThread(new Runnable() {
		    public void run() {
		        // For the "enginasion" brand a plain notice is shown on top of the connection
		        // dialog below.
		        if (PrintHand.getBrand().equals("enginasion")) {
		                new AlertDialog.Builder(activity)
		                    .setTitle(R.string.error_setup)
		                    .setMessage(R.string.wizard_text_no_internet)
		                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(DialogInterface dialog, int which) {
		                            dialog.cancel();
		                        }
		                    })
		                    .create()
		                    .show();
		            }
		        
			// Wi-Fi-only devices get just the wireless-settings action. Other devices also get a
			// chooser for the data roaming settings.
			if (CarrierUtils.isWifiOnly()) {
			activity.showConnectionDialog(
					R.string.wizard_text_no_internet,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SettingsLauncher.openWirelessSettings(activity, 0);
						}
					}
					, null
					, R.string.radiobutton_switch_wifi_on
					, R.string.button_switch_network_connection_on
					, true
					);
			} else {
			    activity.showConnectionDialog(
	                                    R.string.wizard_text_no_internet,
	                                    new DialogInterface.OnClickListener() {
	                                            @Override
	                                            public void onClick(DialogInterface dialog, int which) {
	                                                    SettingsLauncher.openWirelessSettings(activity, 0);
	                                            }
	                                    },
	                                    new DialogInterface.OnClickListener() {
	                                            @Override
	                                            public void onClick(DialogInterface dialog, int which) {
	                                                activity.startActivity(Intent.createChooser(new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS),
	                                                        activity.getResources().getString(R.string.error_open_data_roaming_settings)));
	                                            }
	                                    }
	                            , R.string.radiobutton_switch_wifi_on
	                            , R.string.button_switch_network_connection_on
	                            , true
	                            );		
			}
		    }
	    });

	    
	}
}

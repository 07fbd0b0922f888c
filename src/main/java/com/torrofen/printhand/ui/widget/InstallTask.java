/*
 * Runs one library install off the UI thread and then acts on its outcome on the UI thread. The
 * background step checks connectivity, hands the work to the adapter's install method and, for
 * k2render keys, test-loads the native library. The UI step either removes the failed install or
 * asks the user to try the alternative build. Confirming that dialog starts a new task with the
 * reinstall flag set.
 */
package com.torrofen.printhand.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torrofen.printhand.ui.widget.LibrariesAdapter.LibInstallResult;
import com.torrofen.printhandutils.DirectoryUtils;
import com.torrofen.printservice.PrintersManager;
import com.hammermill.premium.R;

import java.io.File;

import app.ui.NetworkUtils;

class InstallTask extends AsyncTask<Object, Void, Object> {
    final LibrariesAdapter adapter;
    final LibraryInfo info;
    String libName;
    Boolean reinstall;
    LibraryItemView view;
    LibraryInfo item;
    
    InstallTask(LibrariesAdapter adap, LibraryInfo lib_info) {
	adapter = adap;
	info = lib_info;
    }
    
    @Override 
    protected Object doInBackground(Object... params) {
	return doInstall(params);
    }
    
    @Override
    protected void onPostExecute(Object res) {
	handleResult((LibInstallResult)res);
    }

    /**
     * Expects params in this order: item view, library key, library description, reinstall flag; a
     * different order or type fails the casts before the try block. With no network it shows the
     * dialog and still returns RES_OK.
     */
    protected LibInstallResult doInstall(Object... params) {
	LibInstallResult result = LibInstallResult.RES_OK;
	view = (LibraryItemView)params[0];
	libName = (String)params[1];
	item = (LibraryInfo)params[2];
	reinstall = (Boolean)params[3];
	
	if (!NetworkUtils.isNetworkConnected(adapter.activity)) {
	    adapter.showNoInternetDialog();
	} else {
	    try {
		adapter.install(view, libName, info.isUpdate(), reinstall);
		
		// Loading the .so checks that the installed native library really links on this device. A
		// link failure on the first attempt gives RES_ALTNEEDED, and on the alternative attempt
		// gives RES_ERROR.
		if (libName.contains("k2render")) {
		    File libPath = DirectoryUtils.getLibDir(adapter.activity, "lib_k2render");
		    File lib = new File(libPath, "libk2renderJNI.so");
		    if (!lib.exists()) {
			return LibInstallResult.RES_ERROR;
		    }
		    try {
			System.load(lib.getAbsolutePath());
		    } catch (UnsatisfiedLinkError e) {
			if (reinstall) {
			    PrintersManager.logError(new UnsatisfiedLinkError("Alternative k2render install failed (lib menu)"), "Alternative k2render install failed (lib menu)");
			    return LibInstallResult.RES_ERROR;
			} else {
			    return LibInstallResult.RES_ALTNEEDED;
			}
		    }
		}

	    } catch (Exception e) {
		e.printStackTrace();
		return LibInstallResult.RES_ERROR;
	    }
	}
	return result;
    }
    
    /**
     * RES_OK needs nothing here, because adapter.install already updates the view.
     */
    protected void handleResult(LibInstallResult result) {
	switch (result) {
	case RES_ERROR:
	    // Deleting the files also makes isInstalled report false for this item.
	    adapter.uninstall(view, libName);
	    if (reinstall) {
		adapter.activity.runOnUiThread(new Runnable() {
		    public void run() {
			adapter.activity.showMessage(R.string.error_cant_install_render_library);
		    }
		});
	    }
	    break;
	case RES_ALTNEEDED:
	    LayoutInflater inflater = (LayoutInflater)adapter.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.install_libs_dialog, null);
	    RadioGroup rb_group = (RadioGroup)layout.findViewById(R.id.choose_libs);
	    TextView tv = (TextView)layout.findViewById(R.id.install_message);	
	    tv.setText(R.string.dialog_install_alternative_render);
	    
	    rb_group.setVisibility(View.GONE);			    
	    {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(adapter.activity);
		dialogBuilder.setView(layout)
		    .setIcon(R.drawable.ic_dialog_alert)
		    .setTitle(R.string.dialog_user_action_title)
		    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    // Passing true makes a second link failure end as RES_ERROR instead of offering
			    // this dialog again.
			    new InstallTask(adapter, info).execute(view, libName, item, true);
			}
		    })
		    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    dialog.cancel();
			}
		    });	    
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	    }
	}


    }
}

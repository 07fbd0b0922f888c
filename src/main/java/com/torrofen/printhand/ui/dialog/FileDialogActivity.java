/*
 * Folder picker screen. A ListFragmentScan browses folders inside files_view. OK stores the
 * browsed folder as the scan destination through ActivityScan.saveScanFolder and closes the
 * screen. Cancel closes it without saving.
 */
package com.torrofen.printhand.ui.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.ui.ActivityScan;
import com.torrofen.printhand.ui.ListFragmentScan;
import com.torrofen.printhand.ui.HostActivity;
import com.hammermill.premium.R;

import java.io.File;

public class FileDialogActivity extends HostActivity implements View.OnClickListener {
    /**
     * Set in onCreate before the buttons get their listener, so onClick can always read the
     * browsed path from it.
     */
    ListFragmentScan listFragment = null;

   @Override
   public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.file_dialog_activity);
		listFragment = new ListFragmentScan();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.files_view, listFragment, "fragment_explorer");
		transaction.commit();
		final Button buttonOk = (Button)findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(this);
		final Button buttonCancel = (Button)findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(this);
	}

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_ok:
                File folder = new File(listFragment.getCurrentPath());
                // Only a folder the app can write to is accepted. Otherwise the screen stays open
                // and a long toast, filled with the app name, says the folder cannot be written.
                if (folder.canWrite()) {
                    ActivityScan.saveScanFolder(FileDialogActivity.this, listFragment.getCurrentPath());
                    finish();
                } else {
                    String appName = FileDialogActivity.this.getResources().getString(R.string.app_name);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.__cannot_write_folder, appName), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.button_cancel:
                finish();
                break;
        }
    }



}

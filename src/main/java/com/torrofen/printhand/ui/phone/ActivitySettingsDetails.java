/*
 * Phone-screen host for a single settings page chosen by a string type. launch passes the type and
 * a system-print-service flag. onCreate titles the page from the dashboard's title map and adds
 * the fragment built for that type. It finishes without showing anything when no type was passed
 * or the screen counts as large.
 */
package com.torrofen.printhand.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.ui.FragmentSettingsDashboard;
import com.torrofen.printhand.ui.FragmentSettingsDetails;
import com.torrofen.printhand.ui.HostActivity;
import com.hammermill.premium.R;

import app.ui.DisplayUtils;
import logging.ErrorLogger;

public class ActivitySettingsDetails extends HostActivity {

	public static void launch(Activity activity, String type, boolean systemPrintService) {
		activity.startActivity(new Intent(activity, ActivitySettingsDetails.class)
				.putExtra("type", type)
				.putExtra("is_system_print_service", systemPrintService));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String type = getIntent().getStringExtra("type");

		if (type == null || DisplayUtils.isLargeScreen(this)){
			finish();
			return;
		}
		setContentView(R.layout.activity_details);
		// The type is used as a key into titleResIds to find the string resource for the title.
		getTitleBar().setTitle(getString(FragmentSettingsDashboard.titleResIds.get(type)));
		// Added only on first creation, since a recreated activity gets its fragment back from the
		// fragment manager.
		if (savedInstanceState == null) {
			// When the extra is absent this defaults to true, whereas the advanced-details
			// activity defaults the same key to false.
			boolean systemPrintService = getIntent().getBooleanExtra("is_system_print_service", true);
			Fragment f = FragmentSettingsDetails.createForType(type, systemPrintService);
			// A failure to commit is logged and swallowed, leaving the page with a title but no
			// content.
			try {
				getSupportFragmentManager().beginTransaction().add(R.id.details_content, f).commit();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}
}

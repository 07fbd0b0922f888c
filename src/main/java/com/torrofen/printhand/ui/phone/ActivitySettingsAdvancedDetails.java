/*
 * Shows one category of advanced settings on phone-sized screens. launch packs a category id and a
 * system-print-service flag into the intent, and onCreate reads them back. On first creation
 * onCreate embeds the advanced details fragment, then titles the page after the category. On a
 * large screen the activity finishes at once and shows nothing.
 */
package com.torrofen.printhand.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.ui.FragmentSettingsDetailsAdvancedDashboard;
import com.torrofen.printhand.ui.FragmentSettingsDetailsAdvancedDetails;
import com.torrofen.printhand.ui.HostActivity;
import com.hammermill.premium.R;

import app.ui.DisplayUtils;

public class ActivitySettingsAdvancedDetails extends HostActivity {
	public boolean systemPrintService;

	public static void launch(Activity activity, int categoryId, boolean systemPrintService) {
		Intent intent = new Intent(activity, ActivitySettingsAdvancedDetails.class)
				.putExtra("category", categoryId)
				.putExtra("is_system_print_service", systemPrintService);
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so the flag is already set while super.onCreate restores any
		// saved fragments.
		systemPrintService = getIntent().getBooleanExtra("is_system_print_service", false);
		super.onCreate(savedInstanceState);

		if(DisplayUtils.isLargeScreen(this)){
			finish();
			return;
		}

		setContentView(R.layout.activity_settings_advanced_details);
		int categoryId = getIntent().getIntExtra("category", 0);
		// Only on first creation, because a recreated activity gets the earlier fragment back from
		// the fragment manager and adding again would stack a second one.
		if (savedInstanceState == null) {
			Fragment f = FragmentSettingsDetailsAdvancedDetails.newInstance(categoryId, systemPrintService);
			// Any arguments newInstance set are replaced by the whole intent extras bundle, which
			// holds the "category" and "is_system_print_service" keys put by launch.
			f.setArguments(getIntent().getExtras());

			getSupportFragmentManager().beginTransaction().add(R.id.details_content, f).commit();
		}
		// Any id that matches neither the rendering nor the protocol category id keeps the general
		// title.
		String pageTitle = getString(R.string.general);
		if(categoryId == FragmentSettingsDetailsAdvancedDashboard.renderingCategoryId){
			pageTitle = getString(R.string.rendering);
		} else if(categoryId == FragmentSettingsDetailsAdvancedDashboard.protocolCategoryId){
			pageTitle = getString(R.string.protocol);
		}
		getTitleBar().setTitle(pageTitle);
	}
}

package com.torrofen.printhand.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.hammermill.premium.R;

import app.ui.DisplayUtils;
import util.DateFormatter;

import logging.ErrorLogger;

/**
 * Screen that shows one detail type, chosen by the "type" intent extra, inside
 * R.id.details_content.
 */
public class ActivityDetails extends HostActivity {
	private String detailType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		detailType = getIntent().getStringExtra("type");
		Intent intent = getIntent();

		// Only a known detail type is shown here; a large screen shows details in the dashboard's own pane, so there only the permission screen opens
		if (detailType == null || (DisplayUtils.isLargeScreen(this) && !"permission_denied".equals(detailType))) {
			finish();
			return;
		}


		setContentView(R.layout.activity_details);
		String type = detailType;
		if (type == null) {
			type = getIntent().getStringExtra("type");
		}
		// The type must be a key of DateFormatter.titles, which gives the string resource used as
		// the title bar text.
		String detailTitle = getResources().getString(DateFormatter.titles.get(type));
		getTitleBar().setTitle(detailTitle);

		// Only on first creation; after recreation the fragment manager restores the fragment
		// already added, so adding again would stack a second copy.
		if (savedInstanceState == null) {
			if ("permission_denied".equals(detailType)) {
				String[] permissions = intent.getStringArrayExtra("permissions");
				// With no "rationale" extra, index 0 is used.
				int rationaleIndex = intent.getIntExtra("rationale", 0);
				String sourceType = intent.getStringExtra("source_type");
				Intent oldIntent = intent.getParcelableExtra("old_intent");

				FragmentDetailsPermissionRequired.showPermissionDenied(getSupportFragmentManager(), R.id.details_content, permissions, rationaleIndex, sourceType, null, oldIntent);
			} else {
				Fragment fragment = FragmentDetails.createForTypeWithTablet(detailType, false);
				// The activity's extras become the fragment's arguments, so every extra passed to
				// this screen reaches the fragment.
				Bundle bundle = getIntent().getExtras();
				if (null == bundle) {
					bundle = new Bundle();
				}
				bundle.putString("type", detailType);
				// setArguments replaces the bundle built by createForTypeWithTablet, so its
				// "service" value is copied across before that happens.
				bundle.putString("service", fragment.getArguments().getString("service"));
				fragment.setArguments(bundle);

				// A failed commit is only logged, leaving the details pane empty rather than
				// crashing.
				try {
					getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.details_content, fragment)
						.commit();
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}
		}
	}
}

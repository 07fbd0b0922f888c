package com.torrofen.printhand.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.hammermill.premium.R;

import util.PermissionHelper;
import util.DetailTitles;

import log.ErrorLogger;

/**
 * Shows one detail screen chosen by the "type" extra; it closes itself when there is nothing to
 * show.
 */
public class ActivityDetails extends BaseActivity {
	private String detailType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		detailType = getIntent().getStringExtra("type");
		Intent intent = getIntent();

		// Only a known detail type is shown here, and unless it is the permission screen, only while the check fails
		if (detailType == null || (PermissionHelper.hasPermissions(this) && !"permission_denied".equals(detailType))) {
			finish();
			return;
		}


		setContentView(R.layout.activityDetails);
		String type = detailType;
		if (type == null) {
			type = getIntent().getStringExtra("type");
		}
		String detailTitle = getResources().getString(DetailTitles.titles.get(type));
		W().s(detailTitle);

		// Only on a fresh start; after recreation the fragment manager restores the existing
		// fragment, so adding again would stack a duplicate.
		if (savedInstanceState == null) {
			if ("permission_denied".equals(detailType)) {
				String[] permissions = intent.getStringArrayExtra("permissions");
				// Falls back to 0 when the extra is missing.
				int rationaleIndex = intent.getIntExtra("rationale", 0);
				String sourceType = intent.getStringExtra("source_type");
				Intent oldIntent = intent.getParcelableExtra("old_intent");

				FragmentDetailsPermissionRequired.show(E(), R.id.detailsContainer, permissions, rationaleIndex, sourceType, null, oldIntent);
			} else {
				Fragment fragment = FragmentDetails.newInstance(detailType, false);
				// Reuses the launching extras so the fragment sees everything the caller passed,
				// with "type" and "service" then overwritten.
				Bundle bundle = getIntent().getExtras();
				if (null == bundle) {
					bundle = new Bundle();
				}
				bundle.putString("type", detailType);
				bundle.putString("service", fragment.s().getString("service"));
				fragment.J1(bundle);

				// A failure to add the fragment is logged rather than crashing the activity,
				// leaving an empty container.
				try {
					E()
						.l()
						.b(R.id.detailsContainer, fragment)
						.h();
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}
		}
	}
}

/*
 * Phone-only screen that hosts FragmentDetailsSugarSyncDetails for the "link" extra and titles
 * itself with the "place" extra; on large screens it closes at once.
 */
package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.ui.FragmentDetailsSugarSyncDetails;
import com.torrofen.printhand.ui.HostActivity;
import com.hammermill.premium.R;

import com.torrofen.printservice.ContextType;

import app.ui.DisplayUtils;

public class ActivitySugarSyncDetails extends HostActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Large screens handle these details elsewhere, so the activity finishes before inflating
		// anything.
		if (DisplayUtils.isLargeScreen(this)) {
			finish();
			return;
		}

		setContentView(R.layout.activity_sugarsync_details);

		isDetailsScreen = true;
		isMainScreen = false;

		String link = getIntent().getStringExtra("link");
		// After recreation the fragment manager restores the earlier fragment, so adding it again
		// would stack a duplicate.
		if (savedInstanceState == null) {
			FragmentDetailsSugarSyncDetails details = FragmentDetailsSugarSyncDetails.newInstance(link, false, true);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.details_content, details);
			ft.commit();
		}
		contextType = ContextType.FILES;
		getTitleBar().setTitle(getIntent().getStringExtra("place"));
	}

}

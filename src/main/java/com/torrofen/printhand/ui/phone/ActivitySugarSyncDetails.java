package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import androidx.fragment.app.r;

import com.torrofen.printhand.ui.FragmentDetailsSugarSyncDetails;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.util.ScreenUtils;
import com.hammermill.premium.R;

import lib.printing.core.ContextType;

public class ActivitySugarSyncDetails extends HostActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On a tablet this screen is not used and closes at once, before any layout is set.
		if (ScreenUtils.isTablet(this)) {
			finish();
			return;
		}

		setContentView(R.layout.activity_sugarsync_details);

		isDetailsScreen = true;
		isMainScreen = false;

		String link = getIntent().getStringExtra("link");
		// The fragment is added only on first creation; after a restore, the fragment manager
		// brings back the existing fragment.
		if (savedInstanceState == null) {
			FragmentDetailsSugarSyncDetails details = FragmentDetailsSugarSyncDetails.newInstance(link, false, true);
			r ft = p().i();
			ft.b(R.id.details_content, details);
			ft.h();
		}
		contextType = ContextType.FILES;
		// This step always runs, including after a restore.
		K().i(getIntent().getStringExtra("place"));
	}

}

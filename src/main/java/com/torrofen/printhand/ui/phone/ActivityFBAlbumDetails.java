package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.FragmentDetailsFBAlbumDetails;
import com.hammermill.premium.R;

import util.ActivityHelper;

public class ActivityFBAlbumDetails extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This screen is not needed in the current configuration
		if(ActivityHelper.shouldClose(this)) {
			// Return right after finishing so no layout or fragment is set up for a closing
			// activity.
			finish();
			return;
		} else {
			setContentView(R.layout.activity_fb_album_details);
			// On recreation the fragment manager restores the fragment itself; adding again would
			// duplicate it.
			if(savedInstanceState == null) {
				// A missing albumId falls back to 0.
				Fragment fragment = FragmentDetailsFBAlbumDetails.newInstance("gallery", getIntent().getLongExtra("albumId", 0), false);
				fragment.L1(getIntent().getExtras());
				B().n().b(R.id.details_content, fragment).h();		
			}
			U().u(getIntent().getStringExtra("bucket"));
		}
    }
    
}

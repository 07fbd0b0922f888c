/*
 * Phone-layout activity that shows one album's details: it closes at once on large screens,
 * otherwise hosts the album details fragment and titles the screen from the "bucket" extra.
 */
package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.ui.FragmentDetailsFBAlbumDetails;
import com.hammermill.premium.R;

import app.ui.DisplayUtils;

public class ActivityFBAlbumDetails extends HostActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This screen is not needed in the current configuration
		if(DisplayUtils.isLargeScreen(this)) {
			// Returning right after finish skips all layout setup.
			finish();
			return;
		} else {
			setContentView(R.layout.activity_fb_album_details);
			// After recreation the fragment manager restores the fragment, so adding it again
			// would duplicate it.
			if(savedInstanceState == null) {
				// A missing "albumId" extra yields album id 0.
				Fragment fragment = FragmentDetailsFBAlbumDetails.newInstance("gallery", getIntent().getLongExtra("albumId", 0), false);
				fragment.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(R.id.details_content, fragment).commit();		
			}
			getTitleBar().setTitle(getIntent().getStringExtra("bucket"));
		}
    }
    
}

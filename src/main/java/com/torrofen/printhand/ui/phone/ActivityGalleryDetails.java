/*
 * Shows one gallery bucket or one album. On a large screen it finishes at once. Otherwise it adds
 * a FragmentDetailsGalleryDetails for type "gallery" or a FragmentDetailsFBAlbumDetails for
 * "fb_albums", marks the context as images, and takes its title from the "bucket" extra.
 */
package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.ui.FragmentDetailsFBAlbumDetails;
import com.torrofen.printhand.ui.FragmentDetailsGalleryDetails;
import com.torrofen.printhand.ui.HostActivity;
import com.hammermill.premium.R;

import com.torrofen.printservice.ContextType;

import app.ui.DisplayUtils;

public class ActivityGalleryDetails extends HostActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if(DisplayUtils.isLargeScreen(this)){
            finish();
            return;
        }

		setContentView(R.layout.activity_gallery_details);
		String type = getIntent().getStringExtra("type");
		// The fragment is added only on first creation, and any other type adds none. setArguments
		// then replaces whatever newInstance set with the full intent extras.
		if (savedInstanceState == null) {
		    if ("gallery".equals(type)) {
    			Fragment fragment = FragmentDetailsGalleryDetails.newInstance(type, getIntent().getIntExtra("bucket_id", 0), false);
    			fragment.setArguments(getIntent().getExtras());
    			getSupportFragmentManager().beginTransaction().add(R.id.details_content, fragment).commit();
    		} else if ("fb_albums".equals(type)) {
    		    Fragment fragment = FragmentDetailsFBAlbumDetails.newInstance("gallery", getIntent().getLongExtra("albumId", 0), false);
                fragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.details_content, fragment).commit();
    		}
        }
		contextType = ContextType.IMAGES;

        getTitleBar().setTitle(getIntent().getStringExtra("bucket"));



	}

}

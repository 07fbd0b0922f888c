/*
 * Fragment that fills its container with an albums layout and hosts child fragments in two slots.
 * On activity creation it puts a new albums dashboard into the dashboard slot. When the selection
 * is cleared while the activity's details view is visible, it removes whatever fragments occupy
 * the details and dashboard slots.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.hammermill.premium.R;

public class FragmentDetailsFBAlbums extends FragmentDetails {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent container the fragment builds no view.
		if (container == null) {
			return null;
		} else {
			View root = inflater.inflate(R.layout.fragment_details_fb_albums, container, false);
			// The inflated root is forced to match its parent in both directions.
			final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			root.setLayoutParams(params);
			return root;
		}
	}
	
	@Override
	public void onSelectionCleared() {
		View details = getActivity().findViewById(R.id.details);
		// Nothing is removed unless the activity's details view exists and is visible.
		if (details != null && details.getVisibility() == View.VISIBLE) {
			Fragment gallery_details = getChildFragmentManager().findFragmentById(R.id.gallery_details2);
			if (gallery_details != null) {
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				// Transition 0 removes without animation.
				ft.setTransition(0);
				ft.remove(gallery_details);
				ft.commit();
			}
			Fragment gallery_dashboard = getChildFragmentManager().findFragmentById(R.id.gallery_dashboard2);
			if (gallery_dashboard != null) {
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.setTransition(0);
				ft.remove(gallery_dashboard);
				ft.commit();
			}
		}
	}		

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Put the albums dashboard into its container
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.setTransition(0);
		// Using replace rather than add keeps only one dashboard in the slot.
		ft.replace(R.id.gallery_dashboard2, new FragmentDetailsFBAlbumsDashboard());
		ft.commit();
	}	

}

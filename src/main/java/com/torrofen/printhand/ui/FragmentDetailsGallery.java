/*
 * Hosts a dashboard child fragment in gallery_dashboard2, chosen by the "type" argument: "gallery"
 * or "fb_albums". For "gallery", READ_EXTERNAL_STORAGE must be held first; it is requested with
 * code 34556, and the dashboard loads once it is granted. Other types load right away. dataLoaded
 * is kept in saved state so that after recreation the dashboard is not replaced again.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.hammermill.premium.R;

import util.PermissionHelper;

public class FragmentDetailsGallery extends FragmentDetails {

    /**
     * Restored in onCreateView and saved in onSaveInstanceState; loadDashboard sets it after its
     * first run.
     */
    private boolean dataLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_details_gallery, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        if (savedInstanceState != null) {
            dataLoaded = savedInstanceState.getBoolean("data_loaded");
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers to the request made in onActivityCreated with code 34556.
        if (requestCode != 34556) {
            return;
        }
        if (PermissionHelper.hasPermissions(requireContext(), permissions)) {
            loadDashboard();
        } else {
            // When the permission is still missing, it shows the explanation request instead of
            // loading.
            showPermissionRequest(permissions, R.string.storage_access_required_to_print_images);
        }
    }

    private void loadDashboard() {
        // When type is neither "gallery" nor "fb_albums", an empty transaction is committed, and
        // dataLoaded is still set to true.
        if (!dataLoaded) {
            FragmentTransaction fm = getChildFragmentManager()
                .beginTransaction();
            fm.setTransition(0);
            if ("gallery".equals(getArguments()
                .get("type"))) {
                fm.replace(R.id.gallery_dashboard2, new FragmentDetailsGalleryDashboard());
            } else if ("fb_albums".equals(getArguments()
                .get("type"))) {
                fm.replace(R.id.gallery_dashboard2, new FragmentDetailsFBAlbumsDashboard());
            }
            fm.commit();
        }

        dataLoaded = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("data_loaded", dataLoaded);
    }

    @Override
    public void onSelectionCleared() {
        View details = getActivity()
            .findViewById(R.id.details);
        // Children are removed only while the details container is visible; the details child goes
        // first, then the dashboard.
        boolean detailsShows = details != null && details.getVisibility() == View.VISIBLE;
        if (detailsShows) {
            Fragment checkFrag = getChildFragmentManager()
                .findFragmentById(R.id.gallery_details2);
            if (checkFrag != null) {
                FragmentTransaction fm = getChildFragmentManager()
                    .beginTransaction();
                fm.setTransition(0);
                fm.remove(checkFrag);
                fm.commit();

            }
            checkFrag = getChildFragmentManager()
                .findFragmentById(R.id.gallery_dashboard2);
            if (checkFrag != null) {
                FragmentTransaction fm = getChildFragmentManager()
                    .beginTransaction();
                fm.setTransition(0);
                fm.remove(checkFrag);
                fm.commit();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every type other than "gallery" loads without any permission check.
        if (!"gallery".equals(getArguments()
            .get("type"))) {
            loadDashboard();
        } else {
            if (PermissionHelper.hasPermissions(requireContext(), new String[] { Manifest.permission.READ_EXTERNAL_STORAGE })) {
                loadDashboard();
            } else {
                requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 34556);
            }
        }
    }

}

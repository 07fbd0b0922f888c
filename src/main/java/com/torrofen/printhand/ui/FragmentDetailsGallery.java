package com.torrofen.printhand.ui;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.hammermill.premium.R;

import k2.PermissionHelper;

public class FragmentDetailsGallery extends FragmentDetails {

    private boolean dataLoaded = false;

    @Override
    public View D0(LayoutInflater inflater, ViewGroup container,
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
    public void T0(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores results for any request other than this fragment's own storage permission
        // request.
        if (requestCode != 34556) {
            return;
        }
        if (PermissionHelper.hasPermissions(D1(), permissions)) {
            loadDashboard();
        } else {
            // On denial, the rationale is shown again with the same permissions.
            showPermissionRequest(permissions, R.string.storage_access_required_to_print_images);
        }
    }

    private void loadDashboard() {
        // The dashboard is added at most once per saved state, so a resume or restore does not
        // stack duplicates. dataLoaded is set even when the type matches neither branch.
        if (!dataLoaded) {
            FragmentTransaction fm = u()
                .m();
            fm.r(0);
            if ("gallery".equals(t()
                .get("type"))) {
                fm.o(R.id.gallery_dashboard2, new FragmentDetailsGalleryDashboard());
            } else if ("fb_albums".equals(t()
                .get("type"))) {
                fm.o(R.id.gallery_dashboard2, new FragmentDetailsFBAlbumsDashboard());
            }
            fm.h();
        }

        dataLoaded = true;
    }

    @Override
    public void V0(Bundle outState) {
        super.V0(outState);
        outState.putBoolean("data_loaded", dataLoaded);
    }

    @Override
    public void clearContent() {
        View details = o()
            .findViewById(R.id.details);
        boolean detailsShows = details != null && details.getVisibility() == View.VISIBLE;
        // Detail and dashboard fragments are removed only when the details pane is visible.
        if (detailsShows) {
            Fragment checkFrag = u()
                .h0(R.id.gallery_details2);
            if (checkFrag != null) {
                FragmentTransaction fm = u()
                    .m();
                fm.r(0);
                fm.n(checkFrag);
                fm.h();

            }
            checkFrag = u()
                .h0(R.id.gallery_dashboard2);
            if (checkFrag != null) {
                FragmentTransaction fm = u()
                    .m();
                fm.r(0);
                fm.n(checkFrag);
                fm.h();
            }
        }
    }

    @Override
    public void t0(Bundle savedInstanceState) {
        super.t0(savedInstanceState);

        // Only the "gallery" type needs storage permission. Other types load immediately.
        if (!"gallery".equals(t()
            .get("type"))) {
            loadDashboard();
        } else {
            if (PermissionHelper.hasPermissions(D1(), new String[] { Manifest.permission.READ_EXTERNAL_STORAGE })) {
                loadDashboard();
            } else {
                // The same request code is checked in T0.
                A1(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 34556);
            }
        }
    }

}

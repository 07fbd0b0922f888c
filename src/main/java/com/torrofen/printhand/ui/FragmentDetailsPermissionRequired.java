/*
 * Stands in for a screen whose permissions are missing, showing a rationale and a button that
 * either re-requests them or opens the app's system settings page. showPermissionDenied packs the
 * permissions, rationale, source type and the interrupted bundle or intent into arguments, and
 * onCreate unpacks them. onResume and the request callback both recheck the permissions. Once they
 * are held, continueAfterPermission either relaunches the saved intent or swaps in the fragment
 * for the source type, at most once per instance.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.hammermill.premium.R;

import util.PermissionHelper;

public class FragmentDetailsPermissionRequired extends FragmentDetails {
	private static final String SOURCE_TYPE_KEY = "source_type";
	private String[] permissions;
	private int rationaleResId;
	private Button retryButton;
	private TextView rationaleView;
	/**
	 * Holds the last shouldShowRationale result rather than a grant state, and it decides what the
	 * button does: true re-requests, false opens settings.
	 */
	private boolean permissionGranted = true;
	private Bundle oldBundle = null;
	private Intent oldIntent = null;
	private String sourceType;
	/**
	 * Set once continuing starts, so onResume and the permission callback, which can both fire, do
	 * not continue twice.
	 */
	private boolean continued = false;
	
	private void updateRetryButton() {
		// Retry while a rationale should be shown, otherwise the user has to grant it in the settings.
		permissionGranted =  PermissionHelper.shouldShowRationale(this, permissions);
		// The button may not exist yet if this runs before onCreateView; the flag is still
		// updated.
		if (retryButton != null) {
			retryButton.setText(permissionGranted ? R.string.retry : R.string.open_settings);
		}
	}
	
	private void continueAfterPermission() {
		if (continued) {
			return;
		}
		// With a saved intent, the interrupted activity is restarted and this one finished.
		if (oldIntent != null) {
			continued = true;
			startActivity(oldIntent);
			requireActivity().finish();
		} else {
			// Otherwise the replacement depends on the host. ActivityDetails rebuilds its details
			// fragment from oldBundle and sourceType. ActivityPrinterDetails and ActivityWizard
			// get FragmentPrinterDetails, the wizard with true and in the details container. The
			// flag is set only while attached, so a detached call can retry later.
			if (isAdded()) {
				continued = true;
				FragmentTransaction ft = getParentFragmentManager().beginTransaction();

				if (requireActivity() instanceof ActivityDetails) {
					ft.replace(R.id.details_content, FragmentDetails.createForType(oldBundle, sourceType));
				} else if (requireActivity() instanceof ActivityPrinterDetails) {
					ft.replace(R.id.details_content, FragmentPrinterDetails.newInstance(sourceType, false));
				} else if (requireActivity() instanceof ActivityWizard) {
					ft.replace(R.id.details, FragmentPrinterDetails.newInstance(sourceType, true));
				}
				ft.commitAllowingStateLoss();
			}
		}		
	}
	
	/**
	 * Replaces the holderId container with a new instance. bundle and intent may be null and are
	 * then read back as null in onCreate.
	 */
	public static  void showPermissionDenied(FragmentManager fm, int holderId, String[] permissions, int rationaleResId, String sourceType
			, Bundle bundle, Intent intent) {
		Bundle args = new Bundle();
		args.putString("type", "permission_denied");
		args.putStringArray("permissions", permissions);
		args.putInt("rationale", rationaleResId);
		args.putParcelable("old_bundle", bundle);
		args.putParcelable("old_intent", intent);
		args.putString(SOURCE_TYPE_KEY, sourceType);
		Fragment f = new FragmentDetailsPermissionRequired();
		f.setArguments(args);
		FragmentTransaction ft = fm.beginTransaction();

		ft.replace(holderId, f);
		ft.commitAllowingStateLoss();
	}
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup constructor, Bundle bundle) {
		View rootView = layoutInflater.inflate(R.layout.fragment_details_permission_required, constructor, false);
		retryButton = (Button) rootView.findViewById(R.id.button);
		rationaleView = (TextView) rootView.findViewById(R.id.rationale);
		return rootView;
	}	

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 34556:
			boolean granted = PermissionHelper.hasPermissions(requireContext(), permissions);
			if (granted) {
				continueAfterPermission();
			} else {
				updateRetryButton();
			}
		}
	}	

	@Override
	public void onResume() {
		super.onResume();
		// Covers returning from the settings page, where no permission callback is delivered.
		if (PermissionHelper.hasPermissions(requireContext(), permissions)) {
			continueAfterPermission();
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		rationaleView.setText(rationaleResId);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (permissionGranted) {
					requestPermissions(permissions, 34556);
				} else {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", requireActivity().getPackageName(), null));
					startActivity(intent);
				}
			}
		});
		updateRetryButton();
	}
	
	@Override
	public void onCreate(Bundle saves) {
		super.onCreate(saves);
		// Arguments exist when the fragment was built by showPermissionDenied; sourceType defaults
		// to "" and rationaleResId to -1 when missing.
		if (getArguments() != null) {
			permissions = getArguments().getStringArray("permissions");
			rationaleResId = getArguments().getInt("rationale", -1);
			oldBundle = getArguments().getParcelable("old_bundle");
			oldIntent = getArguments().getParcelable("old_intent");
			sourceType = getArguments().getString(SOURCE_TYPE_KEY, "");
		}
	}
	
}

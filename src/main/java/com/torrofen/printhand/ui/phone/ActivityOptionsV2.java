/*
 * Hosts the print options screen around a PageController taken from the launching intent. onCreate
 * attaches this activity and a message Handler to the controller, initializes it, and adds or
 * reuses the OptionsFragment in the container. Controller messages set two flags, imageUpdated and
 * optionsUpdated, which survive recreation through the saved state bundle. finish returns the
 * controller and both flags as the RESULT_OK result.
 */
package com.torrofen.printhand.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.print.preview.PageController;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.ui.OptionsFragment;
import com.hammermill.premium.R;

import java.lang.ref.WeakReference;

public class ActivityOptionsV2 extends HostActivity {

	private PageController controller;
	private OptionsFragment optionsFragment;
	private Handler messageHandler;
	/**
	 * Set only by the message handler and never cleared, so once true they stay true until the
	 * result is returned.
	 */
	private boolean imageUpdated;
	private boolean optionsUpdated;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		System.out.println("!! options onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_options);

		screenName = "options";
		rootScreen = false;

		messageHandler = new OptionsMessageHandler(this);
		// The controller must arrive as the "controller" extra; activity and handler are attached
		// before initialize(true) so that its messages reach this screen.
		controller = (PageController) getIntent().getParcelableExtra("controller");
		controller.setActivity(this);
		controller.setHandler(messageHandler);
		controller.initialize(true);

		// A fresh fragment is always created, but it is dropped in favour of a restored one found
		// in the container.
		optionsFragment = OptionsFragment.newInstance();

		if (savedInstanceState == null) {
			imageUpdated = false;
			optionsUpdated = false;
		} else {
			imageUpdated = savedInstanceState.getBoolean("imageUpdated");
			optionsUpdated = savedInstanceState.getBoolean("optionsUpdated");
		}

		OptionsFragment restoredFragment = (OptionsFragment) getSupportFragmentManager().findFragmentById(R.id.options_container);
		if (restoredFragment != null) {
			optionsFragment = restoredFragment;
		} else {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// The fragment is added only when no restored one is already in the container.
			ft.add(R.id.options_container, optionsFragment);
			ft.commit();
		}

		getTitleBar().setTitle(getResources().getString(R.string.label_print_options));

	}

	@Override
	public void onPause() {
		System.out.println("!! options onPause");
		super.onPause();
	}

	@Override
	public void onResume() {

		System.out.println("!! options onResume");

		// Refreshes the controller before super.onResume on each return to the screen.
		controller.refresh();

		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putBoolean("imageUpdated", imageUpdated);
		bundle.putBoolean("optionsUpdated", optionsUpdated);
	}

	/**
	 * Every exit through finish returns the controller with both flags under "controller",
	 * "image_updated" and "options_updated".
	 */
	@Override
	public void finish() {

		Intent intent = new Intent();
		intent.putExtra("controller", controller);
		intent.putExtra("image_updated", imageUpdated);
		intent.putExtra("options_updated", optionsUpdated);
		setResult(RESULT_OK, intent);
		super.finish();

	}

	public void refreshOptions() {
		controller.refresh();
		// The fragment is only updated while visible; the controller is refreshed either way.
		if(optionsFragment.isVisible()){
			optionsFragment.update();
		}
	}

	public PageController getController() {
		return controller;
	}

	/**
	 * Holds the activity weakly so pending messages do not keep it alive; messages that arrive
	 * after it is collected are dropped.
	 */
	private static class OptionsMessageHandler extends Handler {

		private WeakReference<ActivityOptionsV2> activityRef;

		private OptionsMessageHandler(ActivityOptionsV2 activity) {
			this.activityRef = new WeakReference<ActivityOptionsV2>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ActivityOptionsV2 activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
					// Codes 1 and 2 are the only ones that change the flags returned by finish.
					case 1:
						System.out.println("!! MESSAGE_IMAGE_UPDATED");
						activity.imageUpdated = true;
						break;
					case 2:
						System.out.println("!! MESSAGE_OPTIONS_UPDATED");
						activity.optionsUpdated = true;
						break;
					case 3:
						System.out.println("!! MESSAGE_READY");
						break;
					case 4:
						System.out.println("!! MESSAGE_ERROR");
						break;
					case 5:
						System.out.println("!! MESSAGE_PERMISSION_REQUIRED");
						break;
					case 6:
						System.out.println("!! MESSAGE_LIBRARY_REQUIRED_INSTALL");
						break;
					case 7:
						System.out.println("!! MESSAGE_LIBRARY_REQUIRED_REINSTALL");
						break;
					case 8:
						System.out.println("!! MESSAGE_LIBRARY_REQUIRED_ALTERNATIVE");
						break;
					case 9:
						System.out.println("!! MESSAGE_LIBRARY_REQUIRED_ALTERNATIVE_REINSTALL");
						break;
					case 10:
						System.out.println("!! MESSAGE_PASSWORD_REQUIRED");
						break;
					case 11:
						// Codes 11 to 13 drive the progress display; code 12 passes msg.arg1 as
						// the progress value.
						System.out.println("!! MESSAGE_SHOW_PROGRESS");
						activity.showProgress();
						break;
					case 12:
						System.out.println("!! MESSAGE_UPDATE_PROGRESS");
						activity.updateProgress(msg.arg1);
						break;
					case 13:
						System.out.println("!! MESSAGE_HIDE_PROGRESS");
						activity.hideProgress();
						break;
					case 14:
						System.out.println("!! MESSAGE_LIBRARY_INSTALLED");
						// Code 14 reruns controller initialization after a library install.
						activity.controller.initialize(true);
						break;
					case 15:
						System.out.println("!! MESSAGE_ERROR_LIBRARY_INSTALL");
						break;
					// Codes other than 1, 2 and 11 to 14 are only logged.
					default:
						System.out.println("!! unknown message");
						break;
				}
			}
		}
	}
}

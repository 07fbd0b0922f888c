/*
 * Routes cloud transfer broadcasts to four abstract hooks that a subclass implements; the action
 * that arrives picks the hook.
 */
package cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears a cloud service's file transfers: a broadcast with one of the actions below and the file
 * ({@link CloudData}) in {@link #EXTRA_DATA} is handed to the matching method.
 */
public abstract class CloudReceiver extends BroadcastReceiver {

	public static final String ACTION_UPLOAD_STARTED = "cloud.action.UPLOAD_STARTED";
	public static final String ACTION_DOWNLOAD_STARTED = "cloud.action.DOWNLOAD_STARTED";
	public static final String ACTION_DOWNLOAD_FINISHED = "cloud.action.DOWNLOAD_FINISHED";
	public static final String ACTION_OPEN_FILE = "cloud.action.OPEN_FILE";
	public static final String EXTRA_DATA = "cloud_data";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		// The file is read before the switch and passed as it is, so a hook gets null when the
		// broadcast carries no extra.
		CloudData data = intent.getParcelableExtra(EXTRA_DATA);
		switch (action) {
			case ACTION_UPLOAD_STARTED:
				onUploadStarted(context, data);
				break;
			case ACTION_DOWNLOAD_STARTED:
				onDownloadStarted(context, data);
				break;
			case ACTION_DOWNLOAD_FINISHED:
				onDownloadFinished(context, data);
				break;
			case ACTION_OPEN_FILE:
				onOpenFile(context, data);
				break;
			// Any other action is ignored.
			default:
				break;
		}
	}

	/**
	 * Each hook runs inside onReceive, on the thread the broadcast is delivered on.
	 */
	public abstract void onUploadStarted(Context context, CloudData dataObject);

	public abstract void onDownloadStarted(Context context, CloudData dataObject);

	public abstract void onDownloadFinished(Context context, CloudData dataObject);

	public abstract void onOpenFile(Context context, CloudData dataObject);
}

/*
 * Holds two static helpers and no state, and cannot be instantiated. One checks the GET_ACCOUNTS
 * permission and can also start a request for it. The other makes a list view redraw from its
 * adapter.
 */
package com.torrofen.printhand.util;

import android.Manifest;
import android.app.Activity;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import util.PermissionHelper;

/** Small screen helpers of the older cloud printer screens. */
public class ScreenUtils {

    /** Request code of the accounts permission request. */
    public static final int REQUEST_ACCOUNTS_PERMISSION = 4711;

    private ScreenUtils() {
    }

    /**
     * Whether the device's own accounts can be used for the cloud printers, that is whether the app
     * may read them; when it may not and {@code request} is set, the permission is asked for (the
     * screen checks again on resume).
     */
    public static boolean canUseSystemAccounts(Activity activity, boolean request) {
        boolean granted = PermissionHelper.hasPermissions(activity, Manifest.permission.GET_ACCOUNTS);
        if (!granted && request) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_ACCOUNTS_PERMISSION);
        }
        // The value returned is the state before any request. A screen that has just asked still
        // gets false, and learns the answer in its permission callback, matched by
        // REQUEST_ACCOUNTS_PERMISSION, or on its next check.
        return granted;
    }

    /** Redraws the list's rows from its adapter's current data. */
    public static void refreshList(ListView listView) {
        // A screen whose list is not built yet is left alone.
        if (listView == null) {
            return;
        }
        ListAdapter adapter = listView.getAdapter();
        // A BaseAdapter can announce a data change, which makes the list rebuild its rows from the
        // new data. Other adapters lack notifyDataSetChanged, so the list is told to rebuild and
        // redraw its child views instead.
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        } else {
            listView.invalidateViews();
        }
    }
}

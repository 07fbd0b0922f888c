/*
 * Reads the adapter's marked image ids in the background, then posts one Runnable back to the UI
 * thread: NothingSelectedNotifier for an empty list, or PreviewLauncher carrying the ids.
 */
package com.torrofen.printhand.ui;

import java.util.ArrayList;

class PrintThread extends Thread {
    final PrintClickListener listener;

    PrintThread(PrintClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        ArrayList<Long> ids = listener.details.adapter.getCheckedIds();
        if (ids.size() == 0) {
            listener.details.getActivity().runOnUiThread(new NothingSelectedNotifier(this));
        } else {
            Runnable runnable = new PreviewLauncher(this, ids);
            listener.details.getActivity().runOnUiThread(runnable);
        }
    }
}

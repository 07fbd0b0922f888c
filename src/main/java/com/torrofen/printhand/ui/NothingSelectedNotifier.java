/*
 * Runs on the UI thread when PrintThread finds no marked images: it hides the host activity's
 * progress display and shows a long "nothing selected" toast.
 */
package com.torrofen.printhand.ui;

import android.widget.Toast;

import com.hammermill.premium.R;

class NothingSelectedNotifier implements Runnable {
    final PrintThread thread;

    NothingSelectedNotifier(PrintThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        ((HostActivity)thread.listener.details.getActivity()).hideProgress();
        Toast.makeText(thread.listener.details.getActivity(), R.string.nothing_selected, Toast.LENGTH_LONG).show();
    }
}

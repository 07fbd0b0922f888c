/*
 * Shows a failed load's message in the list footer, after the localized error text, on the
 * handler's thread.
 */
package com.torrofen.printhand.ui;

import com.hammermill.premium.R;

class ShowLoadErrorRunnable implements Runnable {

    final ConversationLoaderThread loader;
    final Exception error;

    ShowLoadErrorRunnable(ConversationLoaderThread loader, Exception e) {
        this.loader = loader;
        this.error = e;
    }

    @Override
    public void run() {
        loader.emails.footerView.setText(loader.emails.activity.getResources().getString(R.string.error_loading_conversations) + " " + error.getMessage());
    }
}

/*
 * Runs on the handler's thread after a load ends. It drops the loading footer once the folder is
 * up to date, and hides the list while the adapter has no messages.
 */
package com.torrofen.printhand.ui;

import android.view.View;

import logging.ErrorLogger;

class FinishLoadRunnable implements Runnable {

    final ConversationLoaderThread loader;

    FinishLoadRunnable(ConversationLoaderThread loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        try {
            if (loader.emails.upToDate)
                loader.emails.listView.removeFooterView(loader.emails.footerView);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        if (loader.emails.messageAdapter.isEmpty()) {
            loader.emails.listView.setVisibility(View.GONE);
        } else {
            loader.emails.listView.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Runs on the UI thread after a note load, hiding progress, showing any pending error and then
 * clearing the flag.
 */
package com.torrofen.printhand.ui;

class NoteDoneRunnable implements Runnable {
    final NoteLoadThread thread;

    NoteDoneRunnable(NoteLoadThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.owner.host.hideProgress();
        if (thread.owner.pendingError) {
            thread.owner.host.showError(thread.owner.getString(thread.owner.errorResId));
        }
        thread.owner.pendingError = false;
    }
}

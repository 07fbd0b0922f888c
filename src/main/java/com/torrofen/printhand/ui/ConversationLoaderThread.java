/*
 * Loads one batch of older messages from a mail folder on a worker thread and passes the results
 * back to the email fragment through its handler. It reads and writes the fragment's shared flags.
 * It skips work when a reload-on-resume or skip flag is set, records whether the folder has any
 * messages beyond those listed, and clears the fragment's loadThread when it ends. On success it
 * posts an update runnable and then a finish runnable; on failure it posts an error runnable.
 */
package com.torrofen.printhand.ui;

import mailclient.FetchProfile;
import mailclient.Folder;
import mailclient.Message2;

import java.util.Arrays;
import java.util.Date;

import logging.ErrorLogger;

class ConversationLoaderThread extends FragmentDetailsEmails.CancellableThread {

    final FragmentDetailsEmails emails;
    final String folderName;
    final int knownCount;

    ConversationLoaderThread(FragmentDetailsEmails emails, boolean cancelled, String folderName, int knownCount) {
        emails.super(cancelled);
        this.emails = emails;
        this.folderName = folderName;
        this.knownCount = knownCount;
    }

    @Override
    public void run() {
        // Returning here still runs the finally block, so loadThread is cleared even when nothing
        // loads.
        if (emails.reloadOnResume || emails.skipLoad) {
            emails.skipLoad = false;
            return;
        }

        Folder folder = null;

        try {
            folder = emails.currentAccount.getStore().openFolder(folderName);
            folder.open(Folder.OpenMode.READ_WRITE);
            int messageCount = folder.getMessageCount();
            // For example, 20 messages with 20 already known counts as up to date, so only the
            // folder is closed and the finish runnable is posted.
            emails.upToDate = messageCount <= knownCount;
            if (!emails.upToDate) {
                // Fetch up to five messages older than the ones already shown
                int lastIndex = messageCount - knownCount;
                // With lastIndex 3 this gives 1..3. Here lastIndex is always at least one.
                int firstIndex = lastIndex - (lastIndex < 5 ? lastIndex : 5) + 1;
                // With 120 messages and 20 known, lastIndex is 100 and firstIndex is 96, so
                // indices 96 to 100 are fetched.
                Message2[] messages = folder.getMessages(firstIndex, lastIndex, new Date(0), null);
                Arrays.sort(messages, emails.new MessageUidComparator());

                FetchProfile fp = new FetchProfile();
                if (folder.isFlagsSupported()) {
                    fp.add(FetchProfile.Item.FLAGS);
                }
                fp.add(FetchProfile.Item.BODY_SANE);
                folder.fetch(messages, fp, null);

                emails.handler.post(new UpdateConversationListRunnable(this, messages));
            } else {
                folder.close();
            }
            // This is posted after the update runnable, so on the handler's thread it runs once
            // the adapter holds the new batch.
            emails.handler.post(new FinishLoadRunnable(this));
        } catch (Exception e) {
            ErrorLogger.log(e);
            emails.handler.post(new ShowLoadErrorRunnable(this, e));
        } finally {
            if (emails.loadThread != null && emails.loadThread.cancelled && folder != null)
                folder.close();
            emails.loadThread = null;
        }
    }
}

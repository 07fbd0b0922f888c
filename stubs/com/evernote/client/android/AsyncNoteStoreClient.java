// Stand-in for the Evernote Android SDK's note store client (see EvernoteSession): it holds the
// Evernote API's (com.evernote:evernote-api) note store client of the signed-in user, which the
// app's callers reach through getClient().
package com.evernote.client.android;

import com.evernote.edam.notestore.NoteStore;

public class AsyncNoteStoreClient {

    private final NoteStore.Client client;

    AsyncNoteStoreClient(NoteStore.Client client) {
        this.client = client;
    }

    /** The Evernote API's note store client; its calls take the session's authentication token. */
    public NoteStore.Client getClient() {
        return client;
    }
}

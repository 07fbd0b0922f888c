// Stand-in for the Evernote Android SDK's client factory (see EvernoteSession): it makes the
// signed-in user's note store client with the Evernote API (com.evernote:evernote-api), which
// looks up the user's note store address on Evernote's server.
package com.evernote.client.android;

import com.evernote.auth.EvernoteAuth;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;

public class ClientFactory {

    private final EvernoteSession session;

    ClientFactory(EvernoteSession session) {
        this.session = session;
    }

    /** The note store client of the signed-in user; throws when nobody is signed in. */
    public AsyncNoteStoreClient createNoteStoreClient() throws TTransportException {
        String token = session.getAuthToken();
        if (token == null) {
            throw new TTransportException("Not signed in to Evernote");
        }
        com.evernote.auth.EvernoteService service = session.getService() == EvernoteSession.EvernoteService.SANDBOX
                ? com.evernote.auth.EvernoteService.SANDBOX : com.evernote.auth.EvernoteService.PRODUCTION;
        try {
            return new AsyncNoteStoreClient(new com.evernote.clients.ClientFactory(new EvernoteAuth(service, token))
                    .createNoteStoreClient().getClient());
        } catch (EDAMUserException | EDAMSystemException e) {
            throw new TTransportException(e);
        } catch (TTransportException e) {
            throw e;
        } catch (TException e) {
            throw new TTransportException(e);
        }
    }
}

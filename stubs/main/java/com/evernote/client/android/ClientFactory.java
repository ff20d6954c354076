package com.evernote.client.android;

import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;
import com.evernote.thrift.transport.TTransportException;

/** Stand-in for the Evernote Android SDK's client factory (see EvernoteSession): note store clients over Thrift on HTTP. */
public class ClientFactory {
    private final EvernoteSession session;

    ClientFactory(EvernoteSession session) {
        this.session = session;
    }

    /** A client of the signed-in account's note store. */
    public AsyncNoteStoreClient createNoteStoreClient() throws TTransportException {
        if (!session.isLoggedIn()) {
            throw new IllegalStateException("not signed in");
        }
        TBinaryProtocol protocol = new TBinaryProtocol(new THttpClient(session.getNoteStoreUrl()));
        return new AsyncNoteStoreClient(protocol);
    }
}

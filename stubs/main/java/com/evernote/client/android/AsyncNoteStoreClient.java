package com.evernote.client.android;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.thrift.protocol.TProtocol;

/** Stand-in for the Evernote Android SDK's note store client (see EvernoteSession): the API client it wraps. */
public class AsyncNoteStoreClient {
    private final NoteStore.Client client;

    AsyncNoteStoreClient(TProtocol protocol) {
        client = new NoteStore.Client(protocol, protocol);
    }

    public NoteStore.Client getClient() {
        return client;
    }
}

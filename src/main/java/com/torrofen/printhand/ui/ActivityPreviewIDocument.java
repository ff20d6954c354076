/*
 * Previews an IDocument handed over through the static pendingDocument field, which must be set
 * before the activity starts; when it is null no print task is installed, and a failed description
 * call only leaves the title unset.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.os.RemoteException;

import com.torrofen.intentapi.IDocument;

import layout.DocumentLayout;

import app.diagnostics.AppLog;

public class ActivityPreviewIDocument extends PrintPreviewActivity {
    public static IDocument pendingDocument = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (pendingDocument != null) {
            try {
                documentName = pendingDocument.getDescription();
            } catch (RemoteException e) {
                AppLog.error(e);
            }
            setPrintTask(new DocumentLayout(pendingDocument, getSource()));
        }
    }
}

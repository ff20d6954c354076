/*
 * Opens a call log export URI in a preview screen. The export is read off the UI thread under a
 * progress dialog; then its entry count titles the document and a call log layout becomes the
 * print task.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torrofen.printhand.R;

import java.util.UUID;

import calllog.CallLogExport;
import layout.CallLogLayout;

/**
 * Shows the calls a call log pick exported for printing, titled by how many calls it holds.
 */
public class ActivityPreviewCallLog extends PrintPreviewActivity {

    /**
     * The export URI is carried as the intent data for onCreate to read back.
     */
    public static void startCallLogPreview(Context context, String source, Uri uri) {
        Intent intent = PrintPreviewActivity.newIntent(context, ActivityPreviewCallLog.class, source);
        context.startActivity(intent.setData(uri));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String progressUuid = UUID.randomUUID().toString();
        showProgressDialog(progressUuid, getString(R.string.loading));
        renderExecutor.execute(() -> {
            CallLogExport export = CallLogExport.Writer.read(this, getIntent().getData());
            uiHandler.post(() -> {
                dismissProgress(progressUuid);
                // The count is passed twice, once to pick the plural form and once as the format
                // argument, so 1 call and 12 calls get different wording.
                documentName = getResources().getQuantityString(R.plurals.calls_count, export.getEntries().size(),
                        export.getEntries().size());
                setPrintTask(new CallLogLayout(getApplication(), export, getSource()));
            });
        });
    }
}

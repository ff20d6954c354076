/*
 * Opens a calendar export URI in a preview screen. The export is read off the UI thread behind a
 * progress dialog; back on the UI thread, the screen names the document and installs a calendar
 * layout as the print task.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torrofen.printhand.R;

import java.util.UUID;

import exporter.CalendarExport;
import layout.CalendarLayout;

/**
 * Shows the events a calendar pick exported for printing, titled by how many events it holds.
 */
public class ActivityPreviewCalendar extends PrintPreviewActivity {

    /**
     * The URI travels as the intent's data, which onCreate reads back through
     * getIntent().getData().
     */
    public static void startCalendarPreview(Context context, String source, Uri uri) {
        Intent intent = PrintPreviewActivity.newIntent(context, ActivityPreviewCalendar.class, source);
        context.startActivity(intent.setData(uri));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh random id keys this dialog, so the posted callback dismisses exactly this
        // progress.
        final String progressUuid = UUID.randomUUID().toString();
        showProgressDialog(progressUuid, getString(R.string.loading));
        renderExecutor.execute(() -> {
            CalendarExport export = CalendarExport.read(this, getIntent().getData());
            uiHandler.post(() -> {
                dismissProgress(progressUuid);
                int events = 0;
                // Events are summed across all days, so days holding 2 and 3 events give the
                // 5-event plural title.
                for (CalendarExport.ExportDay day : export.getDays()) events += day.getEvents().size();
                documentName = getResources().getQuantityString(R.plurals.events_count, events, events);
                setPrintTask(new CalendarLayout(getApplication(), export, getSource()));
            });
        });
    }
}

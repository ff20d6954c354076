/*
 * Lays out a CallLogExport as two text lines per entry through PageDrawer, in the order getEntries
 * returns them, with a gap after each entry.
 */
package layout;

import android.app.Application;
import android.graphics.Typeface;
import android.text.format.DateUtils;

import app.diagnostics.AppLog;
import app.print.layout.PageLayout;
import calllog.CallLogExport;

/**
 * A print task over a call log export: one entry per call, its direction, date and duration in
 * bold, then the name and number.
 */
public class CallLogLayout extends PageLayout {
    private final Application app;
    private final CallLogExport export;

    public CallLogLayout(Application app, CallLogExport export, String source) {
        super(source);
        this.app = app;
        this.export = export;
    }

    @Override
    public AppLog.Options.Content getContent() {
        return null;
    }

    @Override
    public String getId() {
        return "call_log";
    }

    @Override
    public String getType() {
        return "CALL_LOG";
    }

    @Override
    protected void fillContent(PageDrawer pageDrawer) {
        for (CallLogExport.Entry entry : export.getEntries()) {
            String when = DateUtils.formatDateTime(app, entry.getDate(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
            // The direction is the name of the entry type's enum constant. formatElapsedTime turns
            // the duration in seconds into clock form; for example, 125 gives 2:05.
            pageDrawer.drawText(entry.getType().name() + "  " + when + "  "
                    + DateUtils.formatElapsedTime(entry.getDuration()), 10, Typeface.BOLD, 0);
            // An empty label or an empty name is dropped together with its separator. For example,
            // no name with the label Mobile prints just the number followed by (Mobile).
            String label = entry.getNumberLabel().isEmpty() ? "" : " (" + entry.getNumberLabel() + ")";
            pageDrawer.drawText((entry.getName().isEmpty() ? "" : entry.getName() + "  ") + entry.getNumber() + label,
                    12, Typeface.NORMAL, 8);
            pageDrawer.skipSpace(6);
        }
    }
}

/*
 * Feeds the page layout's drawer from the tray list: fillContent walks the items in list order. It
 * writes a heading whenever the thread id changes, then each message's header line and body, with
 * fixed gaps between them.
 */
package layout;

import android.app.Application;
import android.graphics.Typeface;
import android.text.format.DateUtils;

import app.diagnostics.AppLog;
import app.print.layout.PageLayout;
import source.TrayList;

/**
 * A print task over text messages: a heading for each conversation (its address), then each
 * message's date and direction in bold and its text below, in columns and pages.
 */
public class MessagesLayout extends PageLayout {
    private final Application app;
    private final TrayList trayList;

    public MessagesLayout(Application app, TrayList trayList, String source) {
        super(source);
        this.app = app;
        this.trayList = trayList;
    }

    @Override
    public AppLog.Options.Content getContent() {
        return null;
    }

    @Override
    public String getId() {
        return "messages";
    }

    @Override
    public String getType() {
        return "MESSAGES";
    }

    @Override
    protected void fillContent(PageDrawer pageDrawer) {
        // Starting at -1 makes the first item open a heading, unless its thread id is itself -1.
        long thread = -1;
        for (TrayList.Item item : trayList.getItems()) {
            // Only a change from the previous item starts a heading, so a thread's items must be
            // adjacent; a thread that appears again later gets a second heading.
            if (item.getThreadId() != thread) {
                thread = item.getThreadId();
                pageDrawer.skipSpace(12);
                pageDrawer.drawHeading(String.valueOf(item.getAddress()), 14, Typeface.BOLD);
                pageDrawer.skipSpace(6);
            }
            String when = DateUtils.formatDateTime(app, item.getDate(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
            // A right arrow marks a sent message and a left arrow a received one.
            pageDrawer.drawText((item.isSent() ? "→ " : "← ") + when, 10, Typeface.BOLD, 0);
            // A null body prints as empty text, so the message still takes its place.
            pageDrawer.drawText(item.getBody() != null ? item.getBody() : "", 12, Typeface.NORMAL, 8);
            pageDrawer.skipSpace(6);
        }
    }
}

/*
 * Lays out an EmailThread message by message, in getMessages order, through PageDrawer.
 */
package layout;

import android.app.Application;
import android.graphics.Typeface;
import android.text.format.DateUtils;

import app.diagnostics.AppLog;
import app.print.layout.PageLayout;
import source.EmailThread;

/**
 * A print task over a mail thread: each message under a heading of its subject, with its sender
 * and date in bold, then its text, in columns and pages.
 */
public class EmailLayout extends PageLayout {
    private final Application app;
    private final EmailThread emailThread;

    public EmailLayout(Application app, EmailThread emailThread, String source) {
        super(source);
        this.app = app;
        this.emailThread = emailThread;
    }

    @Override
    public AppLog.Options.Content getContent() {
        return null;
    }

    @Override
    public String getId() {
        return "email";
    }

    @Override
    public String getType() {
        return "EMAIL";
    }

    @Override
    protected void fillContent(PageDrawer pageDrawer) {
        for (EmailThread.EmailMessage message : emailThread.getMessages()) {
            pageDrawer.skipSpace(12);
            pageDrawer.drawHeading(message.getSubject(), 14, Typeface.BOLD);
            EmailThread.Address sender = message.getSender();
            // A sender without a name prints as the bare address; with one, as name <address>. For
            // example, N and a@b give N <a@b>.
            String from = sender.getName().isEmpty() ? sender.getAddress() : sender.getName() + " <" + sender.getAddress() + ">";
            // The sender line ends with the message time, formatted with date, year and time for
            // the device's locale.
            pageDrawer.drawText(from + ", " + DateUtils.formatDateTime(app, message.getTimestamp(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME), 10, Typeface.BOLD, 0);
            pageDrawer.skipSpace(6);
            // The whole message text goes to a single drawText call, after the gap that separates
            // it from the sender line.
            pageDrawer.drawText(message.getText(), 12, Typeface.NORMAL, 0);
        }
    }
}

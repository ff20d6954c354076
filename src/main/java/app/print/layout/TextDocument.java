/*
 * Hands plain text to the page layout: fillContent passes the whole text to the PageDrawer in one
 * call, and the base class flows it into pages.
 */
package app.print.layout;

import android.graphics.Typeface;

import app.diagnostics.AppLog;

/** A print task over plain text, flowed into columns and pages in the chosen font size. */
public class TextDocument extends PageLayout {
    private final String text;

    public TextDocument(String text, String source) {
        // The source string goes to PageLayout, and the text itself is kept here for fillContent.
        super(source);
        this.text = text;
    }

    @Override
    public AppLog.Options.Content getContent() {
        return null;
    }

    @Override
    public String getId() {
        return "text";
    }

    @Override
    public String getType() {
        return "TEXT";
    }

    /** Tabs take the width of four spaces; each line of the text starts a new line. */
    @Override
    protected void fillContent(PageDrawer pageDrawer) {
        // Windows line ends become a newline first, and a lone carriage return is left as it is.
        pageDrawer.drawText(text.replace("\r\n", "\n").replace("\t", "    "), 12, Typeface.NORMAL, 0);
    }
}

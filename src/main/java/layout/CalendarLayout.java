/*
 * Lays out a CalendarExport through PageLayout's PageDrawer, day by day in the order getDays
 * returns them and event by event within each day.
 */
package layout;

import android.app.Application;
import android.graphics.Typeface;
import android.text.format.DateUtils;

import app.diagnostics.AppLog;
import app.print.layout.PageLayout;
import exporter.CalendarExport;

/**
 * A print task over a calendar export: a heading for each day, then each event in a box of its
 * calendar's colour with its time, and its place and description below.
 */
public class CalendarLayout extends PageLayout {
    private final Application app;
    private final CalendarExport export;

    public CalendarLayout(Application app, CalendarExport export, String source) {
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
        return "calendar";
    }

    @Override
    public String getType() {
        return "CALENDAR";
    }

    @Override
    protected void fillContent(PageDrawer pageDrawer) {
        for (CalendarExport.ExportDay day : export.getDays()) {
            pageDrawer.skipSpace(12);
            // The heading shows the weekday, date and year, formatted for the device's locale by
            // DateUtils.
            pageDrawer.drawHeading(DateUtils.formatDateTime(app, day.getDay(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR), 14, Typeface.BOLD);
            pageDrawer.skipSpace(6);
            for (CalendarExport.ExportEvent event : day.getEvents()) {
                // Only times are shown for the event's range, such as 10:00 – 11:30, because the
                // day is already in the heading.
                String when = DateUtils.formatDateRange(app, event.getStart(), event.getEnd(), DateUtils.FORMAT_SHOW_TIME);
                // A null title leaves just the time and two spaces in the box.
                pageDrawer.drawBoxedText(event.getColor(), 8, 8, when + "  " + (event.getTitle() != null ? event.getTitle() : ""),
                        12, Typeface.BOLD);
                // Location and description lines are drawn only when non-null and non-empty, so
                // events without them take no extra space.
                if (event.getLocation() != null && !event.getLocation().isEmpty()) {
                    pageDrawer.drawText(event.getLocation(), 10, Typeface.ITALIC, 12);
                }
                if (event.getDescription() != null && !event.getDescription().isEmpty()) {
                    pageDrawer.drawText(event.getDescription(), 10, Typeface.NORMAL, 12);
                }
                pageDrawer.skipSpace(4);
            }
        }
    }
}

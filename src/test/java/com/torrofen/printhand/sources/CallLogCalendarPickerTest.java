/*
 * Exercises the call log and calendar pickers end to end under Robolectric. calls() and events()
 * register content providers whose rows are dated relative to local midnight, and grant() gives
 * the read permission. Each picker is then built and idled until its range rows show counts.
 * Clicking a range row sets the picker's result, whose Uri the picker's own contract parses and
 * the matching export reader loads back. A preview is then started from that Uri, and without the
 * permission only the permission banner appears.
 */
package com.torrofen.printhand.sources;

import static com.torrofen.printhand.sources.SourcesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import com.google.android.material.chip.Chip;
import com.torrofen.printhand.CalendarPickerActivity;
import com.torrofen.printhand.CallLogPickerActivity;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.ActivityPreviewCalendar;
import com.torrofen.printhand.ui.ActivityMain;

import calllog.CallLogExport;
import exporter.CalendarExport;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import stubs.DeviceDataStandIn;

/** The call log and calendar pickers count their items over date ranges and export a range to its preview. */
@RunWith(RobolectricTestRunner.class)
public class CallLogCalendarPickerTest {
    private static final long HOUR = 3_600_000L;
    /**
     * A fixed 24 hours in milliseconds, which every row offset from midnight() is built from.
     */
    private static final long DAY = 24 * HOUR;

    /** From the home screen: the app starts after the stand-in, so it sees the device's call log provider and shows the tile. */
    @Test
    @LazyApplication(LazyLoad.ON)
    public void callLog_J8_rangesCountCallsAndTodayOpensTheCallLogPreview() throws Exception {
        calls();
        grant(Manifest.permission.READ_CALL_LOG);
        // The home screen is set up first so that the call log tile's click yields the intent the
        // picker is built with, covering the launch path as well as the picker.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.menu_container).findViewWithTag("call_log").performClick();
        Intent pick = Shadows.shadowOf(main).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(CallLogPickerActivity.class, pick).setup().get();
        idle(1000);
        // Counts from calls(): today holds the two calls just after midnight, and yesterday the
        // one three hours before it. Past 7 days holds those three. Past 30 days adds the calls 10
        // and 20 days back but not the one 40 days back.
        assertEquals("2", count(picker, R.id.today_row, R.id.row_count));
        assertEquals("1", count(picker, R.id.yesterday_row, R.id.row_count));
        assertEquals("3", count(picker, R.id.past_7_days_row, R.id.row_count));
        assertEquals("5", count(picker, R.id.past_30_days_row, R.id.row_count));

        picker.findViewById(R.id.today_row).performClick();
        idle(1000);
        // parseResult turns the picker's result intent into the Uri of the written export, which
        // CallLogExport.Writer.read loads back.
        Uri uri = new CallLogPickerActivity.PickerContract().parseResult(Activity.RESULT_OK, result(picker));
        CallLogExport export = CallLogExport.Writer.read(picker, uri);
        // Entries come out oldest first: the outgoing call one minute after midnight, then the
        // call two minutes after, whose stored number -2 is expected to read as Payphone.
        assertEquals(2, export.getEntries().size());
        assertEquals("Ann", export.getEntries().get(0).getName());
        assertEquals(CallLogExport.CallType.OUTGOING, export.getEntries().get(0).getType());
        assertEquals("Payphone", export.getEntries().get(1).getNumber());
        // Returns the picker's result to the home screen as if the picker had finished, which
        // should open the call log preview titled with the call count.
        Shadows.shadowOf(main).receiveResult(pick, Activity.RESULT_OK, result(picker));
        assertEquals("2 calls", previewTitle(main));
    }

    /** The custom range kept in the settings (UTC dates, both days counted) counts and exports its calls. */
    @Test
    public void callLog_customRangeCountsItsDays() throws Exception {
        calls();
        grant(Manifest.permission.READ_CALL_LOG);
        // Example: the range holds the local date ten days back and the day after it, both as UTC
        // midnights. Only the call at noon ten days back falls inside; the call twenty days back
        // does not, so the count is 1.
        long day = utcDate(-10);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("call_log_picker_custom_start", day).putLong("call_log_picker_custom_end", day + DAY).apply();
        // The preferences are written before the picker is built, since the custom row reads its
        // range when the picker loads.
        Activity picker = Robolectric.buildActivity(CallLogPickerActivity.class).setup().get();
        idle(1000);
        assertEquals("1", count(picker, R.id.custom_row, R.id.row_count));
        picker.findViewById(R.id.custom_row).performClick();
        idle(1000);
        Uri uri = new CallLogPickerActivity.PickerContract().parseResult(Activity.RESULT_OK, result(picker));
        assertEquals("+15550110", CallLogExport.Writer.read(picker, uri).getEntries().get(0).getNumber());
    }

    @Test
    public void callLog_withoutPermission_showsThePermissionBanner() throws Exception {
        // No permission is granted here, so the picker must show the banner and keep the content
        // hidden.
        Activity picker = Robolectric.buildActivity(CallLogPickerActivity.class).setup().get();
        idle(500);
        assertTrue(shown(picker, R.id.permission_container));
        assertFalse(shown(picker, R.id.content_container));
    }

    @Test
    public void calendar_J9_rangesCountEventsAndNext7DaysOpensTheCalendarPreview() throws Exception {
        events();
        grant(Manifest.permission.READ_CALENDAR);
        Activity picker = Robolectric.buildActivity(CalendarPickerActivity.class).setup().get();
        idle(1000);
        // From events(): today has Standup and Gym, and tomorrow has Review. The next 7 days add
        // Trip on day 5, for 4. The next 30 days add Dentist on day 20, for 5.
        assertEquals("2", count(picker, R.id.range_today, R.id.count));
        assertEquals("1", count(picker, R.id.range_tomorrow, R.id.count));
        assertEquals("4", count(picker, R.id.range_next_7_days, R.id.count));
        assertEquals("5", count(picker, R.id.range_next_30_days, R.id.count));

        picker.findViewById(R.id.range_next_7_days).performClick();
        idle(1000);
        Uri uri = new CalendarPickerActivity.CalendarPickerContract().parseResult(Activity.RESULT_OK, result(picker));
        CalendarExport export = CalendarExport.read(picker, uri);
        // The export groups events by day (today, tomorrow and day 5), with today's two events in
        // the first group.
        assertEquals(3, export.getDays().size());
        assertEquals(2, export.getDays().get(0).getEvents().size());
        // The preview is started from a separate caller activity, not from the picker, so only the
        // exported Uri links the two.
        Activity caller = caller();
        ActivityPreviewCalendar.startCalendarPreview(caller, "calendar", uri);
        assertEquals("4 events", previewTitle(caller));
    }

    /** A calendar switched off by its chip leaves the counts and the export, and stays off. */
    @Test
    public void calendar_uncheckedCalendarIsLeftOut() throws Exception {
        events();
        grant(Manifest.permission.READ_CALENDAR);
        Activity picker = Robolectric.buildActivity(CalendarPickerActivity.class).setup().get();
        idle(1000);
        // The calendar chips are siblings of chip_flow, so its parent is scanned for the chip
        // whose text is Home.
        ViewGroup chips = (ViewGroup) picker.findViewById(R.id.chip_flow).getParent();
        for (int i = 0; i < chips.getChildCount(); i++) {
            View child = chips.getChildAt(i);
            if (child instanceof Chip && "Home".contentEquals(((Chip) child).getText())) ((Chip) child).setChecked(false);
        }
        // The counts must update on the check change without idling. With Home (id 2) off, today
        // loses Gym and drops to 1. The next 30 days lose Gym and Dentist and drop to 3.
        assertEquals("1", count(picker, R.id.range_today, R.id.count));
        assertEquals("3", count(picker, R.id.range_next_30_days, R.id.count));
        picker.findViewById(R.id.range_today).performClick();
        idle(1000);
        Uri uri = new CalendarPickerActivity.CalendarPickerContract().parseResult(Activity.RESULT_OK, result(picker));
        assertEquals("Standup", CalendarExport.read(picker, uri).getDays().get(0).getEvents().get(0).getTitle());
        // The disabled calendar is saved by its id under calendar_picker_disabled_calendars, which
        // is what keeps it off the next time.
        assertEquals("[2]", PreferenceManager.getDefaultSharedPreferences(picker).getString("calendar_picker_disabled_calendars", ""));
    }

    /** A calendar without a display name is still listed and counted. */
    @Test
    public void calendar_unnamedCalendarIsCounted() throws Exception {
        // Adds calendar 3 with a colour but no display name and no events, so today's count stays
        // at the two from Work and Home. The unnamed row must not stop the counts.
        events().row("calendars", "_id", 3, "calendar_color", 0xFF6A1B9A);
        grant(Manifest.permission.READ_CALENDAR);
        Activity picker = Robolectric.buildActivity(CalendarPickerActivity.class).setup().get();
        idle(1000);
        assertEquals("2", count(picker, R.id.range_today, R.id.count));
    }

    @Test
    public void calendar_withoutPermission_showsThePermissionBanner() throws Exception {
        Activity picker = Robolectric.buildActivity(CalendarPickerActivity.class).setup().get();
        idle(500);
        assertTrue(shown(picker, R.id.permission));
        assertFalse(shown(picker, R.id.content));
    }

    private static void calls() {
        // Six calls around local midnight: two just after it and one three hours before. The rest
        // are one each 10 days back at noon, 20 days back and 40 days back, so every range row
        // gets a different count.
        long today = midnight();
        DeviceDataStandIn log = DeviceDataStandIn.register("call_log").table("/calls", "calls",
                "type INTEGER, date INTEGER, duration INTEGER, name TEXT, number TEXT, numbertype INTEGER, numberlabel TEXT");
        log.row("calls", "type", 2, "date", today + 60_000, "duration", 65, "name", "Ann", "number", "+15550101");
        log.row("calls", "type", 1, "date", today + 120_000, "duration", 5, "number", "-2");
        log.row("calls", "type", 3, "date", today - 3 * HOUR, "duration", 0, "number", "+15550102");
        log.row("calls", "type", 1, "date", today - 10 * DAY + 12 * HOUR, "duration", 30, "number", "+15550110");
        log.row("calls", "type", 1, "date", today - 20 * DAY + HOUR, "duration", 30, "number", "+15550120");
        log.row("calls", "type", 1, "date", today - 40 * DAY, "duration", 30, "number", "+15550140");
    }

    private static DeviceDataStandIn events() {
        long today = midnight();
        // Calendars sit on a fixed path, while the instances pattern matches any suffix after
        // /instances/when/, whatever time window the picker appends.
        DeviceDataStandIn calendar = DeviceDataStandIn.register("com.android.calendar")
                .table("/calendars", "calendars", "_id INTEGER, calendar_displayName TEXT, calendar_color INTEGER")
                .table("/instances/when/.*", "instances", "calendar_id INTEGER, begin INTEGER, end INTEGER, allDay INTEGER,"
                        + " displayColor INTEGER, title TEXT, description TEXT, eventLocation TEXT, visible INTEGER");
        calendar.row("calendars", "_id", 1, "calendar_displayName", "Work", "calendar_color", 0xFF1565C0);
        calendar.row("calendars", "_id", 2, "calendar_displayName", "Home", "calendar_color", 0xFF2E7D32);
        // Events are placed so that each wider range adds to the set: 10:00 and 18:00 today, 09:00
        // tomorrow, then day 5 and day 20. Home (id 2) owns Gym and Dentist.
        event(calendar, 1, today + 10 * HOUR, "Standup");
        event(calendar, 2, today + 18 * HOUR, "Gym");
        event(calendar, 1, today + DAY + 9 * HOUR, "Review");
        event(calendar, 1, today + 5 * DAY + 9 * HOUR, "Trip");
        event(calendar, 2, today + 20 * DAY + 9 * HOUR, "Dentist");
        return calendar;
    }

    private static void event(DeviceDataStandIn calendar, int id, long begin, String title) {
        // Every instance lasts one hour, is not all-day, is visible and shares a colour and
        // location, so only the calendar, the start and the title differ between rows.
        calendar.row("instances", "calendar_id", id, "begin", begin, "end", begin + HOUR, "allDay", 0,
                "displayColor", 0xFF1565C0, "title", title, "description", "", "eventLocation", "Room 1", "visible", 1);
    }

    private static long midnight() {
        // Today's local midnight in the default time zone, which every call and event time is
        // offset from.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The UTC midnight of the local date [days] from today, as the date range picker gives dates. */
    private static long utcDate(int days) {
        Calendar local = Calendar.getInstance();
        local.add(Calendar.DAY_OF_YEAR, days);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes all fields before the date is set, so the result is exactly 00:00 UTC.
        utc.clear();
        // Example: if the local date ten days back is the 5th, the result is 00:00 UTC on the 5th,
        // whatever the local offset.
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis();
    }

    private static String count(Activity picker, int row, int countId) {
        // The row and count ids differ between the two pickers, so both are passed in.
        return text(picker.findViewById(row), countId);
    }
}

/*
 * Helpers for local-time arithmetic on epoch millis and Calendar objects. Shifting between local
 * and UTC uses the default zone's offset at the given instant. The Calendar helpers change the
 * instance they are given and return that same instance, so calls can be chained, e.g.
 * addDays(startOfDay(newCalendar(t)), 1) gives the next local midnight.
 */
package app.diagnostics;

import kotlin.jvm.internal.Intrinsics;

import java.util.Calendar;
import java.util.TimeZone;

public abstract class CalendarUtilKt {
    public static final long toUtcMillis(long millis) {
        // Subtracts the default zone's offset at this instant, e.g. in a +02:00 zone 7,200,000 ms
        // are removed.
        return millis - TimeZone.getDefault().getOffset(millis);
    }

    public static final Calendar newCalendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        // A negative value, such as the -1 the default variant passes, leaves the calendar at the
        // current time.
        if (millis >= 0) {
            calendar.setTimeInMillis(millis);
        }
        Intrinsics.checkNotNullExpressionValue(calendar, "apply(...)");
        return calendar;
    }

    public static /* synthetic */ Calendar newCalendar$default(long millis, int defaultsMask, Object unused) {
        // Bit 0 of the mask marks millis as omitted, and -1 then selects the current time.
        if ((defaultsMask & 1) != 0) {
            millis = -1;
        }
        return newCalendar(millis);
    }

    public static final Calendar addDays(Calendar calendar, int days) {
        Intrinsics.checkNotNullParameter(calendar, "<this>");
        calendar.add(Calendar.DATE, days);
        return calendar;
    }

    public static final Calendar startOfDay(Calendar calendar) {
        Intrinsics.checkNotNullParameter(calendar, "<this>");
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static final long toLocalMillis(long millis) {
        return millis + TimeZone.getDefault().getOffset(millis);
    }
}

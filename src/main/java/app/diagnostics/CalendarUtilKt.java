package app.diagnostics;

import kotlin.jvm.internal.Intrinsics;

import java.util.Calendar;
import java.util.TimeZone;

public abstract class CalendarUtilKt {
    public static final long toUtcMillis(long j) {
        return j - TimeZone.getDefault().getOffset(j);
    }

    public static final Calendar newCalendar(long j) {
        Calendar calendar = Calendar.getInstance();
        if (j >= 0) {
            calendar.setTimeInMillis(j);
        }
        Intrinsics.checkNotNullExpressionValue(calendar, "apply(...)");
        return calendar;
    }

    public static /* synthetic */ Calendar newCalendar$default(long j, int i, Object obj) {
        if ((i & 1) != 0) {
            j = -1;
        }
        return newCalendar(j);
    }

    public static final Calendar addDays(Calendar calendar, int i) {
        Intrinsics.checkNotNullParameter(calendar, "<this>");
        calendar.add(5, i);
        return calendar;
    }

    public static final Calendar startOfDay(Calendar calendar) {
        Intrinsics.checkNotNullParameter(calendar, "<this>");
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        return calendar;
    }

    public static final long toLocalMillis(long j) {
        return j + TimeZone.getDefault().getOffset(j);
    }
}

/*
 * Thin top-level wrappers over CalendarUtilKt, so Kotlin callers write calendar steps as plain
 * calls and extensions; the two millisecond functions return their argument unchanged.
 */
package util

import app.diagnostics.CalendarUtilKt
import java.util.Calendar

/** Kotlin call forms of [CalendarUtilKt] for the pickers' date ranges. */
fun newCalendar(): Calendar = CalendarUtilKt.newCalendar(-1)

/**
 * Builds the calendar at the given time, where newCalendar passes -1 instead.
 */
fun calendarAt(millis: Long): Calendar = CalendarUtilKt.newCalendar(millis)

/**
 * Returns what CalendarUtilKt.addDays returns, so calls can be chained on that result.
 */
fun Calendar.addDays(days: Int): Calendar = CalendarUtilKt.addDays(this, days)

fun Calendar.startOfDay(): Calendar = CalendarUtilKt.startOfDay(this)

/** Epoch milliseconds as the calendar provider's instance queries take them. */
fun toQueryMillis(millis: Long): Long = millis

/** An event instance's time as the calendar export keeps it: epoch milliseconds. */
fun toEventTime(millis: Long): Long = millis

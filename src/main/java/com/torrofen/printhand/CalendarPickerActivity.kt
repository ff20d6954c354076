/*
 * Lets the user pick a date range and calendars, then exports the matching calendar event
 * instances to a JSON file whose Uri is handed back to the caller as the activity result. The
 * activity reads saved settings, binds the range rows and calendar chips, and passes ranges to
 * CalendarViewModel. The view model queries CalendarContract instances on the IO dispatcher and
 * publishes counts, view state and the result Intent through LiveData that the activity observes.
 * The enabledCalendars list, rebuilt from the chips and a stored JSON list of disabled ids,
 * decides which calendars are counted and which are exported. CalendarPickerContract lets other
 * screens launch the activity and read the returned Uri.
 */
package com.torrofen.printhand

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.provider.Settings
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.material.color.MaterialColors
import com.google.android.material.chip.Chip
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import exporter.CalendarExport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.diagnostics.AppLog
import org.json.JSONArray
import org.json.JSONException
import app.diagnostics.AppPreferences
import app.diagnostics.CalendarUtilKt.addDays
import app.diagnostics.CalendarUtilKt.startOfDay
import util.calendarAt
import util.newCalendar
import util.toEventTime
import util.toQueryMillis
import java.io.File
import java.util.Calendar
import java.util.TimeZone

class CalendarPickerActivity : BaseActivity() {

    /**
     * Created as a property initializer, so the launcher is registered while the activity is
     * constructed, before it is STARTED, as the Activity Result API requires.
     */
    private val permissionLauncher =
        registerForActivityResult(RequestPermission()) { onPermissionResult(it) }

    private val contentView by lazy { findViewById<ViewGroup>(R.id.content) }
    private val progressView by lazy { findViewById<View>(R.id.progress) }
    private val permissionView by lazy { findViewById<ViewGroup>(R.id.permission) }
    private val chipFlow by lazy { findViewById<Flow>(R.id.chip_flow) }
    /**
     * Chips go into this parent as well as into the Flow, because a Flow only references views
     * that are children of the same ConstraintLayout.
     */
    private val chipContainer by lazy {
        // The Flow is the constraintLayout's direct child — grab it via parent
        chipFlow.parent as ViewGroup
    }

    private val todayRangeView by lazy { findViewById<View>(R.id.range_today) }
    private val tomorrowRangeView by lazy { findViewById<View>(R.id.range_tomorrow) }
    private val next7DaysRangeView by lazy { findViewById<View>(R.id.range_next_7_days) }
    private val next30DaysRangeView by lazy { findViewById<View>(R.id.range_next_30_days) }
    private val customRangeView by lazy { findViewById<View>(R.id.range_custom) }
    private val customRangeTitleView by lazy { customRangeView.findViewById<TextView>(R.id.date) }
    private val customRangeCountView by lazy { customRangeView.findViewById<TextView>(R.id.count) }
    private val todayRangeCountView by lazy { todayRangeView.findViewById<TextView>(R.id.count) }
    private val tomorrowRangeCountView by lazy { tomorrowRangeView.findViewById<TextView>(R.id.count) }
    private val next7DaysRangeCountView by lazy { next7DaysRangeView.findViewById<TextView>(R.id.count) }
    private val next30DaysRangeCountView by lazy { next30DaysRangeView.findViewById<TextView>(R.id.count) }

    private val rangePickerListener =
        MaterialPickerOnPositiveButtonClickListener<androidx.core.util.Pair<Long, Long>> { selection ->
            saveCustomRange(selection)
        }

    /**
     * Shared state that the chip toggles, the row counts and the export all read; it is replaced
     * on each chip render or toggle.
     */
    private var enabledCalendars: List<CallTrackerCalendar> = emptyList()

    /**
     * Holds one calendar with its instance counts for the four preset ranges, which are computed
     * once in refreshCounts. It is not a data class, so list membership and removal compare object
     * identity.
     */
    class CallTrackerCalendar(
        val calendarId: Long,
        val displayName: String,
        val color: Int,
        val todayCount: Int,
        val tomorrowCount: Int,
        val next7DaysCount: Int,
        val next30DaysCount: Int
    )

    /**
     * PERMISSION_VIEW and CONTENT_VIEW each show their own panel, while COUNTS_FETCH and
     * RESULT_COMPUTING both show only the progress view.
     */
    enum class ViewState { PERMISSION_VIEW, COUNTS_FETCH, CONTENT_VIEW, RESULT_COMPUTING }

    // ── ViewModel ─────────────────────────────────────────────────────────────

    class CalendarViewModel(application: Application) : AndroidViewModel(application) {

        /**
         * Starts at CONTENT_VIEW, and onResume moves it to PERMISSION_VIEW when the calendar
         * permission is missing.
         */
        val viewState = MutableLiveData(ViewState.CONTENT_VIEW)
        val calendars: MutableLiveData<List<CallTrackerCalendar>> = MutableLiveData()
        val customRangeCounts: MutableLiveData<Map<Long, Int>> = MutableLiveData()
        var result: MutableLiveData<Intent> = MutableLiveData()
            private set
        /**
         * Kept in the view model so that the rationale flag recorded before the permission dialog
         * survives a recreation of the activity while the dialog is shown.
         */
        var shouldShowRationale = false

        /**
         * Turns an inclusive pair of local dates into one half-open query range, so that the end
         * date counts in full. For example, start 15th and end 21st query from the start of the
         * 15th up to the start of the 22nd.
         */
        private suspend fun queryCountForRange(startMillis: Long, endMillis: Long): Map<Long, Int> {
            val binCounts = queryCountsByRanges(
                listOf(
                    toQueryMillis(startOfDay(calendarAt(startMillis)).timeInMillis) to
                        toQueryMillis(startOfDay(addDays(calendarAt(endMillis), 1)).timeInMillis)
                )
            )
            // Only one range is passed, so index 0 holds all its per-calendar counts.
            return binCounts[0]
        }

        /**
         * Builds a LinkedHashMap keyed by the ranges themselves, so the ranges must be distinct;
         * two equal ranges would share one map and shift the output indices.
         */
        private suspend fun queryCountsByRanges(rangesMillis: List<Pair<Long, Long>>): List<Map<Long, Int>> {
            // Counts event instances per calendar id for each range, reading the instances
            // spanning all ranges in one query. The result is indexed 1-to-1 with rangesMillis.
            val countMaps = rangesMillis.associateWith { mutableMapOf<Long, Int>() }

            withContext(Dispatchers.IO) {
                val contentResolver = getApplication<Application>().contentResolver
                val projection = arrayOf(CalendarContract.Instances.CALENDAR_ID, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END)
                // A single query covers the earliest start through the latest end, and each row is
                // then tested against every range in memory, instead of running one query per
                // range.
                CalendarContract.Instances.query(
                    contentResolver,
                    projection,
                    rangesMillis.minOf { it.first },
                    rangesMillis.maxOf { it.second }
                )?.use { cursor ->
                    val idIdx = cursor.getColumnIndex(CalendarContract.Instances.CALENDAR_ID)
                    val beginIdx = cursor.getColumnIndex(CalendarContract.Instances.BEGIN)
                    val endIdx = cursor.getColumnIndex(CalendarContract.Instances.END)

                    while (cursor.moveToNext()) {
                        for ((range, count) in countMaps) {
                            // Uses a half-open overlap test. Against the range [100, 200), an
                            // instance from 150 to 250 counts, but one from 200 to 300 does not,
                            // and neither does one ending exactly at 100.
                            if (cursor.getLong(beginIdx) < range.second && cursor.getLong(endIdx) > range.first) {
                                val id = cursor.getLong(idIdx)
                                count[id] = (count[id] ?: 0) + 1
                            }
                        }
                    }
                }
            }
            // LinkedHashMap keeps insertion order, so these values come out in the same order as
            // rangesMillis.
            return countMaps.values.toList()
        }

        /**
         * Switches to RESULT_COMPUTING, then reads, bins and writes the events on IO. When done it
         * posts an Intent carrying the file Uri, and the activity's observer then finishes with
         * that Intent.
         */
        fun exportEvents(startMillis: Long, endMillis: Long, allowedCalendars: List<CallTrackerCalendar>) {
            viewModelScope.launch {
                viewState.value = ViewState.RESULT_COMPUTING

                val result = result
                val intent = Intent()

                val uri = withContext(Dispatchers.IO) {
                    val rawByDay = mutableMapOf<Long, MutableList<CalendarExport.ExportEvent>>()
                    val rangeStart = toQueryMillis(calendarAt(startMillis).timeInMillis)
                    val rangeEnd = toQueryMillis(calendarAt(endMillis).timeInMillis)

                    val projection = arrayOf(
                        CalendarContract.Instances.CALENDAR_ID,
                        CalendarContract.Instances.BEGIN,
                        CalendarContract.Instances.END,
                        CalendarContract.Instances.ALL_DAY,
                        CalendarContract.Instances.DISPLAY_COLOR,
                        CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.DESCRIPTION,
                        CalendarContract.Instances.EVENT_LOCATION
                    )
                    CalendarContract.Instances.query(getApplication<Application>().contentResolver, projection, rangeStart, rangeEnd)
                        ?.use { cursor ->
                            val idIdx = cursor.getColumnIndex(projection[0])
                            val beginIdx = cursor.getColumnIndex(projection[1])
                            val endIdx = cursor.getColumnIndex(projection[2])
                            val allDayIdx = cursor.getColumnIndex(projection[3])
                            val colorIdx = cursor.getColumnIndex(projection[4])
                            val titleIdx = cursor.getColumnIndex(projection[5])
                            val descriptionIdx = cursor.getColumnIndex(projection[6])
                            val locationIdx = cursor.getColumnIndex(projection[7])
                            while (cursor.moveToNext()) {
                                val calendarId = cursor.getLong(idIdx)
                                // Skips instances from calendars that are not in the enabled list
                                // that was passed in.
                                if (allowedCalendars.none { it.calendarId == calendarId }) continue

                                val beginMillis = cursor.getLong(beginIdx)
                                val endMillis2  = cursor.getLong(endIdx)
                                // The provider query can return instances that only touch the
                                // bounds. This keeps only instances that overlap the half-open
                                // range, using the same test as the counts.
                                if (beginMillis >= rangeEnd || endMillis2 <= rangeStart) continue

                                val event = CalendarExport.ExportEvent(
                                    if (!cursor.isNull(colorIdx)) cursor.getInt(colorIdx) or 0xFF000000.toInt()
                                    else 0xFF000000.toInt(),
                                    cursor.getString(titleIdx),
                                    cursor.getString(descriptionIdx),
                                    cursor.getString(locationIdx),
                                    toEventTime(beginMillis),
                                    if (cursor.getInt(allDayIdx) != 0) toEventTime(beginMillis) else toEventTime(endMillis2)
                                )

                                // Walks the range one DAY_IN_MILLIS step at a time from
                                // rangeStart, so one event object can be added to several days.
                                // For a 7-day range, an event running from day 2 into day 3 goes
                                // into both of those day lists.
                                for (day in rangeStart until rangeEnd step DateUtils.DAY_IN_MILLIS) {
                                    val dayEnd = day + DateUtils.DAY_IN_MILLIS
                                    if (beginMillis < dayEnd && endMillis2 > day) {
                                        // Bins days to which the event intersects
                                        rawByDay.getOrPut(day) { mutableListOf() }.add(event)
                                    }
                                }
                            }
                        }

                    // JSON-format ExportEvents written to storage
                    val binsEventLists = rawByDay.entries.map { CalendarExport.ExportDay(it.key, it.value) }
                    // Names the file in the app's external cache directory with the current time
                    // in milliseconds, so each export writes a new file.
                    val fileUri = Uri.fromFile(File(getApplication<Application>().externalCacheDir, "calendar_${System.currentTimeMillis()}.json"))
                    CalendarExport.write(CalendarExport(binsEventLists), fileUri)
                    fileUri
                }
                // Runs back on the main dispatcher after withContext returns, so setting the
                // LiveData value directly is allowed here.
                result.value = intent.setData(uri)
            }
        }

        /**
         * Computes the four preset ranges relative to now, counts them in one query, then joins
         * the counts onto every calendar the provider lists. A calendar with no instances gets 0
         * for each range.
         */
        fun refreshCounts(startMillis: Long, endMillis: Long) {
            viewModelScope.launch {
                viewState.value = ViewState.COUNTS_FETCH
                val todayStart         = toQueryMillis(startOfDay(newCalendar()).timeInMillis)
                val tomorrowStart      = toQueryMillis(startOfDay(addDays(newCalendar(), 1)).timeInMillis)
                val calendars = calendars
                // next7DaysEnd and next30DaysEnd are exclusive bounds, so each range covers today
                // plus the following 6 or 29 days, matching the headers built in onCreate.
                val tomorrowEnd        = toQueryMillis(startOfDay(addDays(newCalendar(), 2)).timeInMillis)
                val next7DaysEnd       = toQueryMillis(startOfDay(addDays(newCalendar(), 7)).timeInMillis)
                val next30DaysEnd      = toQueryMillis(startOfDay(addDays(newCalendar(), 30)).timeInMillis)

                val ranges = listOf(
                    todayStart to tomorrowStart,
                    tomorrowStart to tomorrowEnd,
                    todayStart to next7DaysEnd,
                    todayStart to next30DaysEnd
                )
                val binCounts = queryCountsByRanges(ranges)
                val todayCounts = binCounts[0]
                val tomorrowCounts = binCounts[1]
                val next7DaysCounts = binCounts[2]
                val next30DaysCounts = binCounts[3]
                val list = ArrayList<CallTrackerCalendar>()
                withContext(Dispatchers.IO) {
                    getApplication<Application>().contentResolver
                        .query(
                            CalendarContract.Calendars.CONTENT_URI,
                            arrayOf(
                                CalendarContract.Calendars._ID,
                                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                                CalendarContract.Calendars.CALENDAR_COLOR
                            ),
                            null, null, null
                        )?.use { cursor ->
                            val idIdx = cursor.getColumnIndex(CalendarContract.Calendars._ID)
                            val nameIdx = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
                            val colorIdx = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR)
                            while (cursor.moveToNext()) {
                                val id = cursor.getLong(idIdx)
                                // A null display name is stored as an empty string so that the
                                // chip text is never null.
                                val name: String = cursor.getString(nameIdx) ?: ""
                                val color = cursor.getInt(colorIdx)
                                list.add(
                                    CallTrackerCalendar(
                                        calendarId     = id,
                                        displayName    = name,
                                        color          = color,
                                        todayCount     = todayCounts[id] ?: 0,
                                        tomorrowCount  = tomorrowCounts[id] ?: 0,
                                        next7DaysCount = next7DaysCounts[id] ?: 0,
                                        next30DaysCount= next30DaysCounts[id] ?: 0
                                    )
                                )
                            }
                        }
                }
                calendars.value = list

                // Zero means no range, so custom counts are only queried when both bounds are
                // positive.
                if (startMillis > 0L && endMillis > 0L) {
                    customRangeCounts.value = queryCountForRange(startMillis, endMillis)
                }

                // Set last, so the content panel appears only after both the calendars and the
                // custom counts are published.
                viewState.value = ViewState.CONTENT_VIEW
            }
        }

        /**
         * Requeries only the custom range and leaves the preset counts and the view state
         * unchanged.
         */
        fun refreshCustomRangeCounts(startMillis: Long, endMillis: Long) {
            viewModelScope.launch {
                val binCounts = queryCountForRange(startMillis, endMillis)
                customRangeCounts.value = binCounts
            }
        }
    }

    /**
     * Scoped to this activity through ViewModelProvider, so state and running jobs survive
     * configuration changes.
     */
    private val viewModel by lazy { ViewModelProvider(this)[CalendarViewModel::class.java] }
    private val prefs by lazy { AppPreferences.get(this) }

    // ── Custom range helpers ──────────────────────────────────────────────────

    /** Week that starts on the next first day of the week, as UTC dates. */
    private fun defaultCustomRange(): Pair<Long, Long> {
        // Moves to the first day of the current week and then adds one week. For a week starting
        // Monday, a Wednesday the 10th becomes Monday the 15th.
        val nextWeek = startOfDay(newCalendar())
        nextWeek.set(Calendar.DAY_OF_WEEK, nextWeek.firstDayOfWeek)
        nextWeek.add(Calendar.WEEK_OF_YEAR, 1)
        val utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Clearing first drops the time fields, so the UTC calendar holds midnight UTC of that
        // date, matching the UTC-date selections that MaterialDatePicker returns.
        utcCalendar.clear()
        utcCalendar.set(nextWeek.get(Calendar.YEAR), nextWeek.get(Calendar.MONTH), nextWeek.get(Calendar.DAY_OF_MONTH))
        val startMillis = utcCalendar.timeInMillis
        // Adding 6 days makes the end inclusive, so a start of Monday the 15th gives an end of
        // Sunday the 21st.
        utcCalendar.add(Calendar.DAY_OF_YEAR, 6)
        return startMillis to utcCalendar.timeInMillis
    }

    private fun customRangeOrDefault(): Pair<Long, Long> {
        // These prefs store UTC-date millis from the range picker, and 0 means nothing is saved
        // yet.
        val startMillis = prefs.getLong("calendar_picker_custom_start", 0L)
        val endMillis   = prefs.getLong("calendar_picker_custom_end",   0L)
        return if (startMillis > 0 && endMillis > 0) startMillis to endMillis
        else defaultCustomRange()
    }

    private fun applyCustomRange() {
        val (startMillis, endMillis) = customRangeOrDefault()
        // Converts the stored UTC dates to local dates before counting, since the instance queries
        // work with local times.
        viewModel.refreshCustomRangeCounts(startMillis.toLocalMillis(), endMillis.toLocalMillis())
    }

    /** Maps a UTC date to local midnight of the same calendar date. */
    private fun Long.toLocalMillis(): Long {
        // Reads the year, month and day in UTC and sets them on a cleared newCalendar(). The date
        // stays the same while the zone changes, so UTC midnight of the 15th becomes midnight of
        // the 15th in newCalendar's zone.
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = this@toLocalMillis }
        return newCalendar().apply {
            clear()
            set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        }.timeInMillis
    }

    /** Human-readable label for a range of UTC dates. */
    private fun formatRange(startMillis: Long, endMillis: Long): String {
        // Formats in the "UTC" zone because the inputs are UTC dates. Adding 1000 ms moves the end
        // off midnight, so the end date itself appears in the label and is not treated as
        // exclusive.
        return android.text.format.DateUtils.formatDateRange(
            this, java.util.Formatter(),
            startMillis, endMillis + 1000,
            android.text.format.DateUtils.FORMAT_SHOW_YEAR,
            "UTC"
        ).toString()
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar_picker)
        setupToolbar(findViewById<Toolbar>(R.id.toolbar))
        applyInsetMargins(findViewById<View>(R.id.app_bar))
        applyBottomInsetPadding(permissionView)
        // The banner's button starts the permission request, and the banner is hidden or shown
        // through updateViewState.
        StatusBanner.showMessage(permissionView, BannerHelper.BannerKind.INFO,
            R.string.calendar_permission_title, R.string.calendar_permission_message, R.string.grant_permission
        ) { requestCalendarPermission() }
        applyBottomInsetPadding(contentView)

        // Set static date labels for preset rows
        val todayStart = newCalendar().timeInMillis
        bindRangeHeader(todayRangeView,      R.string.today, DateUtils.formatDateTime(this, todayStart, DateUtils.FORMAT_SHOW_YEAR))
        bindRangeHeader(tomorrowRangeView,   R.string.tomorrow, DateUtils.formatDateTime(this, addDays(newCalendar(), 1).timeInMillis, DateUtils.FORMAT_SHOW_YEAR))
        // The header ends 6 days after today, because the 7-day count range ends at the exclusive
        // start of day 7.
        bindRangeHeader(next7DaysRangeView,  R.string.next_7_days, DateUtils.formatDateRange(this, todayStart, addDays(newCalendar(), 6).timeInMillis, DateUtils.FORMAT_SHOW_YEAR))
        bindRangeHeader(next30DaysRangeView, R.string.next_30_days, DateUtils.formatDateRange(this, todayStart, addDays(newCalendar(), 29).timeInMillis, DateUtils.FORMAT_SHOW_YEAR))

        // Custom range row has no fixed date label
        bindRangeHeader(customRangeView, R.string.custom_range, null)

        // The tappable custom-range label opens the picker, while tapping the row itself exports
        // the saved custom range.
        bindCustomRangeButton {
            showDateRangePicker()
        }

        todayRangeView.setOnClickListener      { onTodayClicked(it) }
        tomorrowRangeView.setOnClickListener   { onTomorrowClicked(it) }
        next7DaysRangeView.setOnClickListener  { onNext7DaysClicked(it) }
        next30DaysRangeView.setOnClickListener { onNext30DaysClicked(it) }
        customRangeView.setOnClickListener     { onCustomRangeClicked(it) }

        // Show the saved custom range and its count
        refreshCustomRange()

        // Reattach listener if the picker was restored after recreation
        @Suppress("UNCHECKED_CAST")
        (supportFragmentManager.findFragmentByTag("range")
            as? MaterialDatePicker<androidx.core.util.Pair<Long, Long>>)
            ?.apply {
                clearOnPositiveButtonClickListeners()
                addOnPositiveButtonClickListener(rangePickerListener)
            }

        // Observers are added last, so each one runs only after every view it touches is bound.
        // LiveData redelivers the latest values after recreation.
        viewModel.viewState.observe(this)  { updateViewState(it) }
        viewModel.calendars.observe(this)  { renderCalendarChips(it) }
        viewModel.customRangeCounts.observe(this)   { countsUpdated(it) }
        viewModel.result.observe(this)  { onResultReady(it) }
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so a permission revoked in settings while the app was in the
        // background sends the user back to the permission view.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            viewModel.viewState.value = ViewState.PERMISSION_VIEW
            return
        }
        // Skips the query while one is running or once calendars are loaded, so returning to the
        // screen or rotating does not requery.
        if (viewModel.viewState.value == ViewState.COUNTS_FETCH || viewModel.calendars.value != null) return
        val (startMillis, endMillis) = customRangeOrDefault()
        viewModel.refreshCounts(startMillis.toLocalMillis(), endMillis.toLocalMillis())
    }

    // ── Layout helpers ────────────────────────────────────────────────────────

    private fun updateViewState(state: ViewState) {
        permissionView.isVisible = state == ViewState.PERMISSION_VIEW
        // RESULT_COMPUTING also shows the progress view, so the content panel is hidden while an
        // export runs.
        progressView.isVisible = state == ViewState.COUNTS_FETCH || state == ViewState.RESULT_COMPUTING
        contentView.isVisible = state == ViewState.CONTENT_VIEW
    }

    private fun renderCalendarChips(calendars: List<CallTrackerCalendar>) {
        // Disabled ids are stored as a JSON array string, and the default "[]" means every
        // calendar is enabled.
        val json = prefs.getString("calendar_picker_disabled_calendars", "[]")
        val disabledIds = mutableListOf<Long>()
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) disabledIds.add(arr.optLong(i))
        } catch (e: JSONException) {
            AppLog.e(e)
        }

        // Only calendars that are not disabled take part in the counts and the export
        enabledCalendars = viewModel.calendars.value?.filter { !disabledIds.contains(it.calendarId) }
            ?: emptyList()

        // Rebuild chips: remove old ones, add new
        for (id in chipFlow.referencedIds) {
            val view = chipContainer.findViewById<View>(id)
            chipFlow.removeView(view)
            chipContainer.removeView(view)
        }

        calendars.forEach { cal ->
            val chip = layoutInflater.inflate(R.layout.item_calendar_chip, chipContainer, false) as Chip
            // Inflated without attaching, so it needs ConstraintLayout params
            chip.layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            // A generated id is required because the Flow references its views by id.
            chip.id = View.generateViewId()
            chip.text = cal.displayName
            chip.chipIconTint = ColorStateList.valueOf(cal.color)
            // Sets the checked state before the listener is attached, so building the chips does
            // not trigger onCalendarToggled.
            chip.isChecked = cal in enabledCalendars
            chip.setOnCheckedChangeListener { _, isChecked -> onCalendarToggled(cal, isChecked) }
            chipContainer.addView(chip)
            chipFlow.addView(chip)
        }

        // Row counts depend on enabledCalendars, so they are recomputed after every rebuild.
        refreshRangeCounts()
    }

    private fun onCalendarToggled(cal: CallTrackerCalendar, isChecked: Boolean) {
        // Removal uses identity, which works because cal is one of the instances from
        // viewModel.calendars.
        enabledCalendars = if (isChecked) enabledCalendars + cal
        else enabledCalendars - cal
        // Persist the ids of the disabled calendars
        val disabledIds = viewModel.calendars.value
            ?.filter { it !in enabledCalendars }
            ?.map { it.calendarId } ?: emptyList()
        prefs.edit()
            .putString("calendar_picker_disabled_calendars",
                JSONArray(disabledIds).toString())
            .apply()
        refreshRangeCounts()
        // The custom-range count is summed again from the cached per-calendar map, so toggling a
        // chip needs no new query.
        refreshCustomRange()
    }

    /**
     * The map passed in is ignored, because refreshCustomRange reads the current value from the
     * view model.
     */
    private fun countsUpdated(counts: Map<Long, Int>) {
        refreshCustomRange()
    }

    private fun onResultReady(result: Intent?) {
        // Guards against a null Intent. Once a result arrives, the activity returns RESULT_OK with
        // the file Uri and closes.
        if (result != null) {
            setResult(RESULT_OK, result)
            finish()
        }
    }

    // ── Click handlers ────────────────────────────────────────────────────────

    private fun onTodayClicked(view: View) {
        val start = startOfDay(newCalendar()).timeInMillis
        val end   = startOfDay(addDays(newCalendar(), 1)).timeInMillis
        fetchEvents(start, end)
    }

    private fun onTomorrowClicked(view: View) {
        val start = startOfDay(addDays(newCalendar(), 1)).timeInMillis
        val end   = startOfDay(addDays(newCalendar(), 2)).timeInMillis
        fetchEvents(start, end)
    }

    private fun onNext7DaysClicked(view: View) {
        val start = startOfDay(newCalendar()).timeInMillis
        val end   = startOfDay(addDays(newCalendar(), 7)).timeInMillis
        fetchEvents(start, end)
    }

    private fun onNext30DaysClicked(view: View) {
        val start = startOfDay(newCalendar()).timeInMillis
        val end   = startOfDay(addDays(newCalendar(), 30)).timeInMillis
        fetchEvents(start, end)
    }

    /**
     * The saved end is an inclusive UTC date, so it is converted to a local date and moved one day
     * forward to form the exclusive end.
     */
    private fun onCustomRangeClicked(view: View) {
        val (startUtc, endUtc) = customRangeOrDefault()
        fetchEvents(startUtc.toLocalMillis(),
            addDays(calendarAt(endUtc.toLocalMillis()), 1).timeInMillis
        )
    }

    /**
     * Saves the picker's UTC-date pair, relabels the row, and sets counts to an empty map, which
     * makes the observer show 0 until the new query in applyCustomRange publishes real counts.
     */
    private fun saveCustomRange(selection: androidx.core.util.Pair<Long, Long>) {
        prefs.edit()
            .putLong("calendar_picker_custom_start", selection.first)
            .putLong("calendar_picker_custom_end",   selection.second)
            .apply()
        refreshCustomRange()
        viewModel.customRangeCounts.value = emptyMap()
        applyCustomRange()
    }

    // ── Fetch events and hand back to caller ──────────────────────────────────

    private fun fetchEvents(startMillis: Long, endMillis: Long) {
        // Passes a snapshot of the enabled calendars at click time, so later chip toggles do not
        // change an export already running.
        viewModel.exportEvents(startMillis, endMillis, enabledCalendars)
    }

    private fun onCustomRangeButtonClick(action: () -> Unit, view: View) {
        action()
    }

    private fun bindCustomRangeButton(action: () -> Unit) {
        val color = MaterialColors.getColor(customRangeTitleView, R.attr.colorPrimary)

        // Converts 18 dp and 6 dp to pixels using the display density.
        val sizePx = (18 * resources.displayMetrics.density).toInt()
        // mutate() gives this view its own drawable state, so the tint does not carry over to
        // other users of the same drawable. Explicit bounds are needed because
        // setCompoundDrawablesRelative does not set them.
        val icon = ContextCompat.getDrawable(this, R.drawable.ic_date_range)?.mutate()?.apply {
            setTint(color)
            setBounds(0, 0, sizePx, sizePx)
        }
        customRangeTitleView.apply {
            setCompoundDrawablesRelative(icon, null, null, null)
            compoundDrawablePadding = (6 * resources.displayMetrics.density).toInt()
            setTextColor(color)
            setOnClickListener { onCustomRangeButtonClick(action, it) }
        }
    }

    private fun onPermissionResult(granted: Boolean) {
        viewModel.viewState.value = if (granted) ViewState.CONTENT_VIEW else ViewState.PERMISSION_VIEW
        // Opens app settings only when no rationale was due either before or after the request. If
        // the rationale was due before and is not due now, the user has just denied it for good,
        // and no settings screen is opened.
        if (!granted && !viewModel.shouldShowRationale &&
            !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALENDAR)) {
            // Permission permanently denied — deep-link to app settings
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)
            ))
        }
    }

    /**
     * Takes no input and returns the Uri of the exported JSON file, or null when the activity
     * finishes without data, for example when the user backs out.
     */
    class CalendarPickerContract : ActivityResultContract<Void?, Uri?>() {
        override fun createIntent(context: Context, input: Void?): Intent =
            Intent(context, CalendarPickerActivity::class.java)

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            return intent?.data
        }
    }

    private fun refreshCustomRange() {
        val (startMillis, endMillis) = customRangeOrDefault()
        customRangeTitleView.text = formatRange(startMillis, endMillis)
        // Adds up the cached custom-range counts over the enabled calendars only. Calendars
        // missing from the map, or a null map, count as 0.
        val custom = enabledCalendars.sumOf { viewModel.customRangeCounts.value?.get(it.calendarId) ?: 0 }
        bindCountView(customRangeView, customRangeCountView, custom)
        customRangeTitleView.alpha = 1f
    }

    private fun refreshRangeCounts() {
        val enabledCalendars = enabledCalendars
        val todayCount = enabledCalendars.sumOf { it.todayCount }
        bindCountView(todayRangeView, todayRangeCountView, todayCount)
        val tomorrowCount = enabledCalendars.sumOf { it.tomorrowCount }
        bindCountView(tomorrowRangeView, tomorrowRangeCountView, tomorrowCount)
        val next7DaysCount = enabledCalendars.sumOf { it.next7DaysCount }
        bindCountView(next7DaysRangeView, next7DaysRangeCountView, next7DaysCount)
        val next30DaysCount = enabledCalendars.sumOf { it.next30DaysCount }
        bindCountView(next30DaysRangeView, next30DaysRangeCountView, next30DaysCount)
    }

    /** Sets count view text, alpha and enabled state for a given row. */
    private fun bindCountView(rowView: View, countView: TextView, count: Int) {
        countView.text = count.toString()
        // A row whose count is 0 is disabled and dimmed to half alpha, so there is no tap target
        // for an empty range.
        rowView.isEnabled = count > 0
        val alpha = if (count > 0) 1.0f else 0.5f
        rowView.findViewById<View>(R.id.title).alpha = alpha
        rowView.findViewById<View>(R.id.date).alpha = alpha
        countView.alpha = alpha
    }

    /** Sets title and date label for a date range row. */
    private fun bindRangeHeader(rowView: View, titleRes: Int, dateLabel: String?) {
        // Every range row's layout must contain views with the ids title and date, which
        // bindCountView also relies on.
        rowView.findViewById<TextView>(R.id.title).setText(titleRes)
        rowView.findViewById<TextView>(R.id.date).text = dateLabel
    }

    private fun requestCalendarPermission() {
        // Records the rationale state before the dialog opens, so onPermissionResult can compare
        // it with the state after the user answers.
        viewModel.shouldShowRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALENDAR)
        permissionLauncher.launch(Manifest.permission.READ_CALENDAR)
    }

    private fun showDateRangePicker() {
        val (startMillis, endMillis) = customRangeOrDefault()
        // Opens with the saved range, or next week by default, already selected.
        val picker = MaterialDatePicker.Builder.dateRangePicker()
            .setSelection(androidx.core.util.Pair(startMillis, endMillis))
            .build()
        picker.addOnPositiveButtonClickListener(rangePickerListener)
        // The "range" tag is how onCreate finds this picker again after the activity is recreated.
        picker.show(supportFragmentManager, "range")
    }

    companion object
}

/*
 * Lets the user pick a call-log date range and returns a JSON export of the calls in that range as
 * the activity result. CallRangeViewModel queries the CallLog provider off the main thread and
 * publishes counts, state and the result Intent through LiveData, which onCreate observes.
 * onResume gates everything on the READ_CALL_LOG permission and starts the count queries only once
 * per ViewModel. Preset rows use local-day bounds. The custom row stores MaterialDatePicker dates
 * as UTC midnights in preferences and converts them to local midnights before any query.
 */
package com.torrofen.printhand

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Settings
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.net.toUri
import androidx.core.view.isVisible
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import calllog.CallLogExport
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import com.google.android.material.datepicker.DateValidatorPointBackward
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.diagnostics.AppPreferences
import app.diagnostics.BrowserLauncherKt
import com.google.android.material.color.MaterialColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.addDays
import util.calendarAt
import util.newCalendar
import util.startOfDay
import java.io.File
import java.util.Calendar
import java.util.Formatter
import java.util.TimeZone

class CallLogPickerActivity : BaseActivity() {

    companion object {}

    /**
     * ACCESS_VIEW, PERMISSION_VIEW and CONTENT_VIEW each show their own container, and
     * COUNTS_FETCH and RESULT_COMPUTING both show only the progress view; see applyViewState.
     */
    enum class ViewState { ACCESS_VIEW, PERMISSION_VIEW, COUNTS_FETCH, CONTENT_VIEW, RESULT_COMPUTING }

    /**
     * Per-type totals for one range; only the sum is read outside the class.
     */
    class CallCounts(
        private val incoming: Int,
        private val outgoing: Int,
        private val missed: Int
    ) {
        fun total(): Int = incoming + outgoing + missed
    }

    /**
     * Call counts for the four preset rows; the ranges overlap, so one call can appear in several
     * of them.
     */
    class DateRanges(
        private val today: CallCounts,
        private val yesterday: CallCounts,
        private val past7Days: CallCounts,
        private val past30Days: CallCounts
    ) {
        /**
         * The order is fixed: index 0 is today, 1 yesterday, 2 past 7 days and 3 past 30 days, and
         * showRangeCounts reads it by position.
         */
        fun toCountArray(): Array<Int> = arrayOf(
            today.total(),
            yesterday.total(),
            past7Days.total(),
            past30Days.total()
        )
    }

    /**
     * Holds query results and screen state across activity recreation, so a rotation neither
     * repeats the count queries nor loses a running export.
     */
    class CallRangeViewModel(application: Application) : AndroidViewModel(application) {

        /**
         * The screen starts on the access banner only while the app settings report the permission
         * as not yet requested; otherwise it starts on CONTENT_VIEW and onResume corrects it.
         */
        val viewState = MutableLiveData<ViewState>(
            if (getApplication<App>().appSettings.isCallLogPermissionNotRequested()) ViewState.ACCESS_VIEW else ViewState.CONTENT_VIEW
        )

        /**
         * Null until loadPresetCounts finishes; onResume uses that null to decide whether the
         * counts still need loading.
         */
        val rangeCounts = MutableLiveData<DateRanges>()

        /**
         * Count for the stored custom range, reset to zeros by saveCustomRange while a new query
         * runs.
         */
        val customCounts = MutableLiveData<CallCounts>()

        /**
         * Set once an export file exists; the activity's observer turns it into the activity
         * result and finishes.
         */
        val pickedIntent = MutableLiveData<Intent>()

        /**
         * Holds the rationale check from before the permission request, so the permission callback
         * can compare it with the result; as a ViewModel field it survives recreation in between.
         */
        var isBusy = false

        /**
         * Counts calls per type for each half-open [start, end) range using a single query that
         * spans all of them. The list must not be empty, because minOf throws on an empty list.
         * The result follows the order of the ranges.
         */
        private suspend fun countCallsInRanges(ranges: List<Pair<Long, Long>>): List<CallCounts> {
            val counts = mutableListOf<CallCounts>()
            withContext(Dispatchers.IO) {
                // associateWith keeps insertion order, so values later come out in range order;
                // two identical ranges would share one key and give a shorter result.
                val map = ranges.associateWith { IntArray(3) }
                // Bounds are the earliest start and latest end of all ranges, and the type filter
                // keeps only the three counted types; a null cursor leaves every count at zero.
                getApplication<Application>().contentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    arrayOf(CallLog.Calls.TYPE, CallLog.Calls.DATE),
                    "${CallLog.Calls.DATE} >= ? AND ${CallLog.Calls.DATE} < ? AND ${CallLog.Calls.TYPE} IN (?, ?, ?)",
                    arrayOf(
                        ranges.minOf { it.first }.toString(),
                        ranges.maxOf { it.second }.toString(),
                        CallLog.Calls.INCOMING_TYPE.toString(),
                        CallLog.Calls.OUTGOING_TYPE.toString(),
                        CallLog.Calls.MISSED_TYPE.toString()
                    ),
                    null
                )?.use { cursor ->
                    val typeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE)
                    val dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE)
                    // Each row is tested against every range. A call at 10:00 today is counted in
                    // today, past 7 days and past 30 days, but not yesterday.
                    while (cursor.moveToNext()) {
                        map.forEach { (range, typeCounts) ->
                            val (start, end) = range
                            val date = cursor.getLong(dateIndex)
                            // until makes the end exclusive, so a call exactly at the next day's
                            // midnight is counted in the next day.
                            if (date in start until end) {
                                when (cursor.getInt(typeIndex)) {
                                    // Slot 0 holds incoming, slot 1 outgoing and slot 2 missed,
                                    // matching the CallCounts constructor order used below.
                                    CallLog.Calls.INCOMING_TYPE -> typeCounts[0]++
                                    CallLog.Calls.OUTGOING_TYPE -> typeCounts[1]++
                                    CallLog.Calls.MISSED_TYPE -> typeCounts[2]++
                                }
                            }
                        }
                    }
                }
                // The coroutine suspends here until the IO block ends, so counts is complete when
                // returned.
                map.values.forEach { typeCounts ->
                    counts.add(CallCounts(typeCounts[0], typeCounts[1], typeCounts[2]))
                }
            }
            return counts
        }

        /**
         * Exports every call in [start, end) to a JSON file and publishes an Intent whose data is
         * that file's Uri. The query, formatting and file write all run on Dispatchers.IO. The
         * Intent is set on the main thread after the block returns.
         */
        fun loadCustomRange(start: Long, end: Long) {
            viewModelScope.launch {
                // Switches the screen to the progress view while the export is built.
                viewState.setValue(ViewState.RESULT_COMPUTING)
                pickedIntent.setValue(Intent().apply {
                    data = withContext(Dispatchers.IO) {
                        val getString = { resId: Int ->
                            getApplication<Application>().resources.getString(resId)
                        }
                        val resolver = getApplication<Application>().contentResolver
                        // Builds the entry list inside let and wraps it in a CallLogExport, which
                        // is then written below.
                        val out: CallLogExport = mutableListOf<CallLogExport.Entry>().let { entries ->
                            val whereStatement =
                                "${CallLog.Calls.DATE} >= ? AND ${CallLog.Calls.DATE} < ? AND ${CallLog.Calls.TYPE} IN (${listOf("1", "2", "3").joinToString { "?" }})"
                            // Both bounds go through calendarAt before use; the three type values
                            // follow, matching the three placeholders that joinToString generates
                            // from the three-element list.
                            val whereValues: Array<String> = arrayOf(
                                calendarAt(start).timeInMillis.toString(),
                                calendarAt(end).timeInMillis.toString()
                            ) + arrayOf("1", "2", "3")
                            resolver.query(
                                CallLog.Calls.CONTENT_URI,
                                arrayOf(
                                    CallLog.Calls.CACHED_NAME,
                                    CallLog.Calls.NUMBER,
                                    CallLog.Calls.CACHED_NUMBER_TYPE,
                                    CallLog.Calls.CACHED_NUMBER_LABEL,
                                    CallLog.Calls.TYPE,
                                    CallLog.Calls.DATE,
                                    CallLog.Calls.DURATION
                                ),
                                whereStatement,
                                whereValues,
                                null
                            )?.use { cursor ->
                                val typeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE)
                                val nameIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)
                                val numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER)
                                val numberTypIndex =
                                    cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE)
                                val numberLabelIndex =
                                    cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL)
                                val dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE)
                                val durationIndex = cursor.getColumnIndex(CallLog.Calls.DURATION)
                                while (cursor.moveToNext()) {
                                    // A null cached name becomes an empty string, so entries never
                                    // carry a null name.
                                    val name = if (!cursor.isNull(nameIndex)) {
                                        cursor.getString(nameIndex)!!
                                    } else {
                                        ""
                                    }
                                    // Empty, "-1", "-2" and "-3" numbers are replaced with
                                    // localized strings; a null number is treated like an empty
                                    // one.
                                    val number = cursor.getString(numberIndex)?.let {
                                        when {
                                            it.isEmpty() || it == "-1" -> getString(R.string.li_private_number)
                                            it == "-2" -> getString(R.string.li_payphone)
                                            it == "-3" -> getString(R.string.li_unknown)
                                            else -> it
                                        }
                                    } ?: getString(R.string.li_private_number)
                                    // Null when the provider has no cached number type, which
                                    // makes the label below empty.
                                    val numberTyp = if (!cursor.isNull(numberTypIndex)) {
                                        cursor.getInt(numberTypIndex)
                                    } else {
                                        null
                                    }
                                    // A label is produced only for a custom type with a non-empty
                                    // cached label, in which case getTypeLabel returns that label;
                                    // every other case, including standard types, yields an empty
                                    // string.
                                    val numberLabel = numberTyp?.let {
                                        (if (numberTyp == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM
                                            && !cursor.isNull(numberLabelIndex)
                                            && !cursor.getString(numberLabelIndex).isNullOrEmpty()
                                        ) cursor.getString(numberLabelIndex) else null)?.let {
                                            ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                                getApplication<Application>().resources,
                                                numberTyp,
                                                it
                                            ).toString()
                                        } ?: ""
                                    } ?: ""
                                    // Any type outside the three exported ones maps to UNKNOWN,
                                    // although the selection already filters to those three.
                                    val type = when (cursor.getInt(typeIndex)) {
                                        CallLog.Calls.INCOMING_TYPE -> CallLogExport.CallType.INCOMING
                                        CallLog.Calls.OUTGOING_TYPE -> CallLogExport.CallType.OUTGOING
                                        CallLog.Calls.MISSED_TYPE -> CallLogExport.CallType.MISSED
                                        else -> CallLogExport.CallType.UNKNOWN
                                    }
                                    val date = cursor.getLong(dateIndex)
                                    val duration = cursor.getLong(durationIndex)
                                    entries.add(
                                        CallLogExport.Entry(
                                            type,
                                            name,
                                            number,
                                            numberLabel,
                                            date,
                                            duration
                                        )
                                    )
                                }
                            }
                            CallLogExport(entries)
                        }
                        // The timestamp in the name gives each export its own file in the external
                        // cache directory.
                        val file = File(
                            getApplication<Application>().externalCacheDir,
                            "call_log_${System.currentTimeMillis()}.json"
                        )
                        // toUri on a File gives a file-scheme Uri; the export is written there
                        // before the Uri becomes the Intent data.
                        file.toUri().also { CallLogExport.Writer.write(out, it) }
                    }
                })
            }
        }

        /**
         * Loads counts for the four preset rows and then shows the content view.
         */
        fun loadPresetCounts() {
            viewModelScope.launch {
                viewState.setValue(ViewState.COUNTS_FETCH)
                // Every range ends at tomorrow's local midnight except yesterday's, which ends at
                // today's midnight. For example, past 7 days spans today and the 6 days before it.
                val tomorrowStart = newCalendar().addDays(1).startOfDay().timeInMillis
                val todayStart = newCalendar().startOfDay().timeInMillis
                rangeCounts.setValue(
                    countCallsInRanges(
                        listOf(
                            todayStart to tomorrowStart,
                            newCalendar().addDays(-1).startOfDay().timeInMillis to todayStart,
                            newCalendar().addDays(-6).startOfDay().timeInMillis to tomorrowStart,
                            newCalendar().addDays(-29).startOfDay().timeInMillis to tomorrowStart
                        )
                    ).let {
                        // Positions match the listOf order above, and DateRanges keeps that order
                        // through toCountArray.
                        DateRanges(it[0], it[1], it[2], it[3])
                    }
                )
                // Runs only after the suspended query returns, so the progress view stays visible
                // until the counts are set.
                viewState.setValue(ViewState.CONTENT_VIEW)
            }
        }

        /**
         * Counts one [dayStart, dayEnd) range for the custom row without changing viewState, so
         * the rest of the screen stays interactive meanwhile.
         */
        fun loadDayCounts(dayStart: Long, dayEnd: Long) {
            viewModelScope.launch {
                customCounts.setValue(
                    countCallsInRanges(listOf(dayStart to dayEnd)).let {
                        it[0]
                    }
                )
            }
        }

    }

    /**
     * Starts this activity and returns the exported file's Uri.
     */
    class PickerContract : ActivityResultContract<Void?, Uri?>() {

        override fun createIntent(context: Context, input: Void?): Intent
                = Intent(context, CallLogPickerActivity::class.java)

        /**
         * The result code is not checked; any returned Intent's data is used, and null is returned
         * when no Intent comes back.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Uri? = intent?.data

    }

    /**
     * Lazy because the ViewModelProvider needs the activity to be attached; the provider returns
     * the same instance after recreation.
     */
    private val viewModel by lazy { ViewModelProvider(this)[CallRangeViewModel::class.java] }

    private val prefs by lazy { AppPreferences.get(this) }

    /**
     * After a denial, app settings open only when the rationale check was false both before the
     * request, as stored in isBusy, and after it.
     */
    private val permissionLauncher = registerForActivityResult(RequestPermission()) { granted ->
        viewModel.viewState.setValue(
            if (granted) ViewState.CONTENT_VIEW else ViewState.PERMISSION_VIEW
        )
        // granted is checked first, so a granted request never reaches the rationale comparison.
        if (granted.not() && viewModel.isBusy.not()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALL_LOG).not()) {
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null)
                    )
                )
            }
        }
    }

    /**
     * The view lookups are lazy because findViewById can only find them after setContentView in
     * onCreate.
     */
    private val contentView by lazy { findViewById<ViewGroup>(R.id.content_container) }

    private val accessView by lazy { findViewById<ViewGroup>(R.id.access_container) }

    private val progressView by lazy { findViewById<View>(R.id.progress) }

    private val permissionView by lazy { findViewById<ViewGroup>(R.id.permission_container) }

    private val todayRangeView by lazy { findViewById<View>(R.id.today_row) }

    private val yesterdayRangeView by lazy { findViewById<View>(R.id.yesterday_row) }

    private val past7DaysRangeView by lazy { findViewById<View>(R.id.past_7_days_row) }

    private val past30DaysRangeView by lazy { findViewById<View>(R.id.past_30_days_row) }

    private val customRangeView by lazy { findViewById<View>(R.id.custom_row) }

    /**
     * The custom row's date text doubles as a clickable action that opens the date picker.
     */
    private val customRangeLabel by lazy { customRangeView.findViewById<TextView>(R.id.row_date) }

    private val todayRangeCountView by lazy { todayRangeView.findViewById<TextView>(R.id.row_count) }

    private val yesterdayRangeCountView by lazy {
        yesterdayRangeView.findViewById<TextView>(R.id.row_count)
    }

    private val past7DaysRangeCountView by lazy {
        past7DaysRangeView.findViewById<TextView>(R.id.row_count)
    }

    private val past30DaysRangeCountView by lazy {
        past30DaysRangeView.findViewById<TextView>(R.id.row_count)
    }

    private val customRangeCountView by lazy { customRangeView.findViewById<TextView>(R.id.row_count) }

    /**
     * Sets a row's title and date text; a null date leaves the date text empty.
     */
    private fun View.bindRow(titleResId: Int, dateText: String?) {
        findViewById<TextView>(R.id.row_title).setText(titleResId)
        findViewById<TextView>(R.id.row_date).text = dateText
    }

    /**
     * A zero count disables the row and dims its title, date and count to half opacity; a disabled
     * row does not react to clicks.
     */
    private fun View.bindRowCount(countView: TextView, count: Int) {
        countView.text = count.toString()
        isEnabled = count > 0
        val alpha = if (count > 0) 1f else .5f
        findViewById<View>(R.id.row_title).alpha = alpha
        findViewById<View>(R.id.row_date).alpha = alpha
        countView.alpha = alpha
    }

    /**
     * Styles the custom date label as an action link in the theme's primary color with a leading
     * date icon, and routes clicks on it to onClick.
     */
    private fun bindCustomRangeAction(onClick: () -> Unit) {
        val actionColor = MaterialColors.getColor(customRangeLabel, androidx.appcompat.R.attr.colorPrimary)
        // 18dp converted to pixels, for example 45 px at density 2.5.
        val actionIconSize = (18 * resources.displayMetrics.density).toInt()
        customRangeLabel.setCompoundDrawablesRelative(
            ContextCompat.getDrawable(this, R.drawable.ic_date_range)?.mutate()?.apply {
                setTint(actionColor)
                setBounds(0, 0, actionIconSize, actionIconSize)
            },
            null,
            null,
            null
        )
        customRangeLabel.compoundDrawablePadding = (6 * customRangeLabel.resources.displayMetrics.density).toInt()
        customRangeLabel.setTextColor(actionColor)
        customRangeLabel.setOnClickListener {
            onClick()
        }
    }

    /**
     * Inputs are UTC midnights from the picker, so formatting uses UTC. The extra second pushes
     * the end past the start of the last day, so that day is included in the text. When start
     * equals end, this shows a single date.
     */
    private fun formatRange(start: Long, end: Long): String
            = DateUtils.formatDateRange(
        this,
        Formatter(),
        start,
        end + 1_000,
        DateUtils.FORMAT_SHOW_YEAR,
        "UTC"
    ).toString()

    // Previous week, starting on the locale's first day of the week, as UTC dates
    private fun defaultCustomRange(): Pair<Long, Long> {
        // Moves to the first day of the current week and then back one week. For example, with
        // weeks starting Monday and today Wednesday the 10th, start becomes Monday the 1st.
        val start = newCalendar().startOfDay().also {
            it.set(Calendar.DAY_OF_WEEK, it.firstDayOfWeek)
            it.add(Calendar.WEEK_OF_YEAR, -1)
        }
        // clear zeroes the time fields, so only the local calendar date is copied into a UTC
        // midnight, matching how the picker stores dates.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(start[Calendar.YEAR], start[Calendar.MONTH], start[Calendar.DAY_OF_MONTH])
        }
        val startUtc = utc.timeInMillis
        // The end is the last day of the range inclusive: the Sunday the 7th in the example above.
        utc.add(Calendar.DAY_OF_YEAR, 6)
        return startUtc to utc.timeInMillis
    }

    /**
     * Returns the stored range only when both values are positive, and otherwise the previous
     * week; stored values are UTC midnights.
     */
    private fun readCustomRange(): Pair<Long, Long> {
        val start = prefs.getLong("call_log_picker_custom_start", 0L)
        val end = prefs.getLong("call_log_picker_custom_end", 0L)
        return if (start > 0L && end > 0L) start to end else defaultCustomRange()
    }

    /**
     * Stores the picked UTC range and updates the label. It resets the count to zero so the row is
     * disabled until the new count arrives, then starts the count query.
     */
    private fun saveCustomRange(selection: androidx.core.util.Pair<Long, Long>) {
        prefs.edit()
            .putLong("call_log_picker_custom_start", selection.first)
            .putLong("call_log_picker_custom_end", selection.second)
            .apply()
        updateCustomRange()
        // setValue also triggers the customCounts observer, which calls updateCustomRange again
        // with the zero count.
        viewModel.customCounts.setValue(CallCounts(0, 0, 0))
        loadCustomCounts()
    }

    /**
     * Shows the stored range and its current count; with no count loaded yet the row shows 0 and
     * is disabled.
     */
    private fun updateCustomRange() {
        val customRange = readCustomRange()
        val (customStart, customEnd) = customRange
        customRangeLabel.text = formatRange(customStart, customEnd)
        customRangeView.bindRowCount(
            customRangeCountView,
            viewModel.customCounts.value?.total() ?: 0
        )
        // bindRowCount dims the label when the count is zero; this restores full opacity so the
        // picker action stays visible.
        customRangeLabel.alpha = 1f
    }

    /**
     * Counts the custom range as local days: for a pick of the 1st to the 7th, the query covers
     * the 1st at 00:00 up to but not including the 8th at 00:00.
     */
    private fun loadCustomCounts() {
        val customRange = readCustomRange()
        val (customStart, customEnd) = customRange
        viewModel.loadDayCounts(
            utcToLocalMillis(customStart),
            calendarAt(utcToLocalMillis(customEnd)).addDays(1).timeInMillis
        )
    }

    // Same calendar date as the UTC timestamp, at local midnight
    private fun utcToLocalMillis(utcMillis: Long): Long {
        // Reading the date fields in UTC keeps the picked day. Converting the millis directly in a
        // UTC-5 zone would land on the previous evening at 19:00.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            timeInMillis = utcMillis
        }
        return newCalendar().also {
            // clear drops the current time, so the result is local midnight of that date.
            it.clear()
            it.set(utc[Calendar.YEAR], utc[Calendar.MONTH], utc[Calendar.DAY_OF_MONTH])
        }.timeInMillis
    }

    /**
     * Opens the range picker with future dates blocked and the stored or default range
     * preselected.
     */
    private fun openCustomRangePicker() {
        val picker = MaterialDatePicker.Builder.dateRangePicker()
            .setCalendarConstraints(CalendarConstraints.Builder().setValidator(DateValidatorPointBackward.now()).build())
            .run {
                val dates = readCustomRange()
                setSelection(androidx.core.util.Pair(dates.first, dates.second))
                build()
            }
        picker.addOnPositiveButtonClickListener(rangeSelectionListener)
        // The "range" tag lets onCreate find the picker again after recreation.
        picker.show(supportFragmentManager, "range")
    }

    /**
     * Shared by a newly opened picker and a restored one, so a confirmed selection is always
     * saved.
     */
    private val rangeSelectionListener =
        MaterialPickerOnPositiveButtonClickListener<androidx.core.util.Pair<Long, Long>> { customRange ->
            saveCustomRange(customRange)
        }

    /**
     * Only one container is visible at a time; the progress view serves both loading states.
     */
    private fun applyViewState(viewState: ViewState) {
        accessView.isVisible = viewState == ViewState.ACCESS_VIEW
        permissionView.isVisible = viewState == ViewState.PERMISSION_VIEW
        progressView.isVisible = arrayOf(
            ViewState.COUNTS_FETCH,
            ViewState.RESULT_COMPUTING
        ).contains(viewState)
        contentView.isVisible = viewState == ViewState.CONTENT_VIEW
    }

    /**
     * Does nothing until preset counts exist.
     */
    private fun showRangeCounts() {
        viewModel.rangeCounts.value?.run {
            val countsArray = toCountArray()
            todayRangeView.bindRowCount(todayRangeCountView, countsArray[0])
            yesterdayRangeView.bindRowCount(yesterdayRangeCountView, countsArray[1])
            past7DaysRangeView.bindRowCount(past7DaysRangeCountView, countsArray[2])
            past30DaysRangeView.bindRowCount(past30DaysRangeCountView, countsArray[3])
        }
    }

    /**
     * Builds static UI and click handlers, then rebinds a restored picker and starts observing the
     * ViewModel. Loading itself is left to onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.call_log_picker)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<View>(R.id.root_content).applyInsetMargins()
        accessView.applyBottomInsetPadding()
        // The access banner's button only opens an information page; it does not request the
        // permission.
        StatusBanner.showMessage(
            accessView,
            BannerHelper.BannerKind.WARNING,
            R.string.call_log_access_title,
            R.string.call_log_access_message,
            R.string.call_log_access_button
        ) {
            BrowserLauncherKt.openInBrowser(this, Uri.parse(getString(R.string.call_log_access_info_url)))
        }
        permissionView.applyBottomInsetPadding()
        StatusBanner.showMessage(
            permissionView,
            BannerHelper.BannerKind.INFO,
            R.string.call_log_permission_title,
            R.string.call_log_permission_message,
            R.string.grant_permission
        ) {
            // The rationale check from before the request is kept so the permission callback can
            // compare it with the result afterwards.
            viewModel.isBusy = ActivityCompat
                .shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALL_LOG)
            permissionLauncher.launch(Manifest.permission.READ_CALL_LOG)
        }
        contentView.applyBottomInsetPadding()
        // The date texts are computed once here, while the click handlers below recompute their
        // bounds on every click.
        val now = newCalendar()
        val today = now.timeInMillis
        val yesterday = newCalendar().addDays(-1).timeInMillis
        val past7DaysStart = newCalendar().addDays(-6).timeInMillis
        val past30DaysStart = newCalendar().addDays(-29).timeInMillis
        todayRangeView.bindRow(R.string.today, DateUtils.formatDateTime(this, today, DateUtils.FORMAT_SHOW_YEAR))
        val yesterdayText = DateUtils.formatDateTime(this, yesterday, DateUtils.FORMAT_SHOW_YEAR)
        yesterdayRangeView.bindRow(R.string.yesterday, yesterdayText)
        past7DaysRangeView.bindRow(R.string.past_7_days, DateUtils.formatDateRange(this, past7DaysStart, today,
            DateUtils.FORMAT_SHOW_YEAR))
        past30DaysRangeView.bindRow(R.string.past_30_days, DateUtils.formatDateRange(this, past30DaysStart, today,
            DateUtils.FORMAT_SHOW_YEAR))
        customRangeView.bindRow(R.string.custom_range, null)
        bindCustomRangeAction { openCustomRangePicker() }
        // Each preset row exports the same local-day bounds that loadPresetCounts counted for it.
        todayRangeView.setOnClickListener {
            viewModel.loadCustomRange(
                newCalendar().startOfDay().timeInMillis,
                newCalendar().addDays(1).startOfDay().timeInMillis
            )
        }
        yesterdayRangeView.setOnClickListener {
            viewModel.loadCustomRange(
                newCalendar().addDays(-1).startOfDay().timeInMillis,
                newCalendar().startOfDay().timeInMillis
            )
        }
        past7DaysRangeView.setOnClickListener {
            viewModel.loadCustomRange(
                newCalendar().addDays(-6).startOfDay().timeInMillis,
                newCalendar().addDays(1).startOfDay().timeInMillis
            )
        }
        past30DaysRangeView.setOnClickListener {
            viewModel.loadCustomRange(
                newCalendar().addDays(-29).startOfDay().timeInMillis,
                newCalendar().addDays(1).startOfDay().timeInMillis
            )
        }
        // Uses the same UTC-to-local conversion as loadCustomCounts, so the export covers exactly
        // the counted days.
        customRangeView.setOnClickListener {
            val dates = readCustomRange()
            viewModel.loadCustomRange(
                utcToLocalMillis(dates.first),
                calendarAt(utcToLocalMillis(dates.second)).addDays(1).timeInMillis
            )
        }
        // Shows the stored range before any count has loaded.
        updateCustomRange()
        // A picker restored after recreation still holds the listener of the old activity
        // instance; replacing it routes its result to this instance.
        supportFragmentManager.findFragmentByTag("range")?.let { fragment ->
            (fragment as? MaterialDatePicker<androidx.core.util.Pair<Long, Long>>)?.let { picker ->
                picker.clearOnPositiveButtonClickListeners()
                picker.addOnPositiveButtonClickListener(rangeSelectionListener)
            }
        }
        viewModel.run {
            viewState.observe(this@CallLogPickerActivity) {
                applyViewState(it)
            }
            rangeCounts.observe(this@CallLogPickerActivity) {
                showRangeCounts()
            }
            customCounts.observe(this@CallLogPickerActivity) {
                updateCustomRange()
            }
            // A non-null Intent returns the export Uri to the caller and closes the screen.
            pickedIntent.observe(this@CallLogPickerActivity) {
                it?.run {
                    setResult(RESULT_OK, this)
                    finish()
                }
            }
        }
    }

    /**
     * Runs on every return to the screen, including after the settings page or the permission
     * dialog, so a permission change is picked up.
     */
    override fun onResume() {
        super.onResume()
        // The access view is left as it is, and no permission check runs while it shows.
        if (viewModel.viewState.value == ViewState.ACCESS_VIEW) return
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CALL_LOG
            ) != PackageManager.PERMISSION_GRANTED) {
            // A permission revoked while the screen was away hides the content here.
            viewModel.viewState.setValue(ViewState.PERMISSION_VIEW)
        } else if (viewModel.viewState.value != ViewState.COUNTS_FETCH
            && viewModel.rangeCounts.value == null) {
            // The preset and custom counts are both started here only when presets are missing and
            // not already loading, so a rotation reuses the retained results.
            viewModel.loadPresetCounts()
            loadCustomCounts()
        }
    }

}

/*
 * Lets the user pick device calendars and a date span, then writes the matching event instances to
 * a JSON file in the external cache and returns that file's Uri as the activity result. The
 * activity owns the views and the shared preferences (unchecked calendar ids and the custom
 * range). CalendarViewModel runs the provider queries off the main thread and publishes the
 * results through LiveData that onCreate observes. onResume either shows the permission panel or,
 * once READ_CALENDAR is granted and no calendars are loaded yet, starts the combined calendar and
 * count load. A tap on a preset or on the custom refresh button starts exportEvents, and when its
 * state reaches COMPLETE the activity returns RESULT_OK with the Uri and finishes, which
 * CalendarPickerContract reads back on the caller's side.
 */
package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
import com.hammermill.premium.R
import app.analytics.AnalyticsLogger
import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.provider.Settings
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.conversations.CalendarData
import com.google.android.material.chip.Chip
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import util.addDays
import util.getAppPreferences
import util.getCalendar
import util.startOfDay
import util.toLocalMillis
import util.toUtcMillis

/**
 * Shows one of three panels (permission prompt, progress, content) chosen by ViewState, plus a
 * processing overlay driven by LoadState while an export runs.
 */
class CalendarPickerActivity : BaseActivity() {

    /**
     * Obtained through ViewModelProvider so the loaded calendars, counts and export result survive
     * configuration changes; the lazy delegate defers creation until first use after the activity
     * is attached.
     */
    private val viewModel: CalendarViewModel by lazy { ViewModelProvider(this).get(CalendarViewModel::class.java) }
    /**
     * Calendars whose chips are checked. bindCalendarChips rebuilds it from the disabled-id
     * preference and onCalendarToggled changes it; every count sum and every export reads this
     * list.
     */
    private var selectedCalendars: List<CalendarItem> = emptyList()
    private val preferences by lazy { getAppPreferences(this) }
    private val contentView by lazy { findViewById<ViewGroup>(R.id.content_container) }
    private val countsProgressView by lazy { findViewById<View>(R.id.content_counts_progress) }
    private val permissionContainer by lazy { findViewById<ViewGroup>(R.id.permission_container) }
    /**
     * Registered while the activity is being constructed, because the Activity Result API requires
     * registration before the activity starts.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        viewModel.viewState.value = if (granted) ViewState.CONTENT_VIEW else ViewState.PERMISSION_VIEW
        // On denial, if no rationale was due before the request and none is due now, the system
        // will not show the dialog again, so the app details settings page is opened instead.
        if (!granted && !viewModel.isPreviouslyDenied && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALENDAR)) {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }
    }
    private val processingView by lazy {
        // No-op listener so the message view consumes clicks.
        findViewById<View>(R.id.content_processing_message).setOnClickListener { onNoOpClick(it) }
        findViewById<View>(R.id.content_processing)
    }
    private val chipFlow by lazy { findViewById<Flow>(R.id.calendar_flow) }
    /**
     * Flow only references chips by id; the chips themselves must also be children of its parent
     * ConstraintLayout, so every chip is added to and removed from both.
     */
    private val chipContainer by lazy { chipFlow.parent as ViewGroup }
    /**
     * Each of the four preset rows starts an export for a fixed span and is enabled only when its
     * count for the checked calendars is above zero (see updateSelectionCounts).
     */
    private val selectAllButton by lazy { findViewById<View>(R.id.selection_this_month) }
    private val deselectAllButton by lazy { findViewById<View>(R.id.selection_next_month) }
    private val optionThreeView by lazy { findViewById<View>(R.id.selection_on_week) }
    private val optionFourView by lazy { findViewById<View>(R.id.selection_30_days) }
    private val dateRangeText by lazy { findViewById<TextView>(R.id.selection_date_range) }
    private val applyRangeButton by lazy { findViewById<View>(R.id.selection_refresh) }
    private val optionOneCountText by lazy { findViewById<TextView>(R.id.selection_this_month_count) }
    private val optionTwoCountText by lazy { findViewById<TextView>(R.id.selection_next_month_count) }
    private val optionThreeCountText by lazy { findViewById<TextView>(R.id.selection_on_week_count) }
    private val optionFourCountText by lazy { findViewById<TextView>(R.id.selection_30_days_count) }
    private val totalCountText by lazy { findViewById<TextView>(R.id.selection_total_count) }
    /**
     * One listener instance is shared by new pickers and by a picker restored from the fragment
     * manager, so a recreated activity still receives the positive-button callback.
     */
    private val rangePickerListener = MaterialPickerOnPositiveButtonClickListener<androidx.core.util.Pair<Long, Long>> { onCustomRangeSelected(it) }
    /**
     * Read fresh from preferences on each access. A value of 0 at either end means no custom range
     * has been picked yet, and every caller checks both ends with > 0.
     */
    private val customRange get() = Pair(
        preferences.getLong(PREFERENCE_CUSTOM_START, 0),
        preferences.getLong(PREFERENCE_CUSTOM_END, 0)
    )


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_calendar)
        val toolbar: Toolbar = findViewById(R.id.main_toolbar)
        setToolbar(toolbar)

        BaseActivity.applyAppBarInsets(findViewById(R.id.main_container))
        BaseActivity.applyContentInsets(permissionContainer)
        permissionContainer.findViewById<Button>(R.id.permission_grant).setOnClickListener { onGrantPermissionClick(it) }
        BaseActivity.applyContentInsets(contentView)

        val todayTime = getCalendar().timeInMillis
        val tomorrowTime = addDays(getCalendar(), 1).timeInMillis
        findViewById<TextView>(R.id.selection_this_month_label).text = DateUtils.formatDateTime(this, todayTime, DateUtils.FORMAT_SHOW_YEAR)
        findViewById<TextView>(R.id.selection_next_month_label).text = DateUtils.formatDateTime(this, tomorrowTime, DateUtils.FORMAT_SHOW_YEAR)
        // The labels show spans ending on day +6 and day +29, while onNextWeekClick and
        // onNext30DaysClick export up to the start of day +7 and day +30, so the same seven and
        // thirty days are covered.
        findViewById<TextView>(R.id.selection_on_week_label).text = DateUtils.formatDateRange(this, todayTime, addDays(getCalendar(), 6).timeInMillis, DateUtils.FORMAT_SHOW_YEAR)
        findViewById<TextView>(R.id.selection_30_days_label).text = DateUtils.formatDateRange(this, todayTime, addDays(getCalendar(), 29).timeInMillis, DateUtils.FORMAT_SHOW_YEAR)
        findViewById<View>(R.id.selection_date_range_select).setOnClickListener { onCustomRangeClick(it) }
        selectAllButton.setOnClickListener { onThisMonthClick(it) }
        deselectAllButton.setOnClickListener { onNextMonthClick(it) }
        optionThreeView.setOnClickListener { onNextWeekClick(it) }
        optionFourView.setOnClickListener { onNext30DaysClick(it) }
        applyRangeButton.setOnClickListener { onCustomRangeRefreshClick(it) }
        // When the view model is new no counts are loaded yet, so this shows the stored range (or
        // the placeholder) with a total of zero and the refresh button disabled.
        updateCountsText()
        @Suppress("UNCHECKED_CAST")
        (supportFragmentManager.findFragmentByTag("range") as? MaterialDatePicker<androidx.core.util.Pair<Long, Long>>)?.also { // Restore
            it.clearOnPositiveButtonClickListeners()
            it.addOnPositiveButtonClickListener(rangePickerListener)
        }

        // The observers are tied to this activity's lifecycle, so they replay the view model's
        // current values after recreation and stop once the activity is destroyed.
        viewModel.viewState.observe(this) { applyViewState(it) }
        viewModel.calendars.observe(this) { bindCalendarChips(it) }
        viewModel.counts.observe(this) { onCountsLoaded(it) }
        viewModel.operationStateLiveEvent.observe(this) { onLoadStateChanged(it) }
    }


    override fun onResume() {
        super.onResume()

        // Checked on every resume, so a permission granted or revoked in system settings takes
        // effect when the user returns.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            viewModel.viewState.value = ViewState.PERMISSION_VIEW
        } else if (viewModel.viewState.value != ViewState.COUNTS_FETCH && viewModel.calendars.value == null) {
            val (rangeStart, rangeEnd) = customRange
            viewModel.loadCalendarsAndCounts(rangeStart, rangeEnd)
        }
    }


    /**
     * Rebuilds every chip from the loaded list. The disabled-id preference is a JSON array of
     * longs; a malformed value is reported and treated as empty, so every calendar starts checked.
     * Example: a stored [3] with calendars 1, 2 and 3 selects calendars 1 and 2.
     */
    private fun bindCalendarChips(calendars: List<CalendarItem>?) {
        val disabledCalendars = ArrayList<Long>()
        try {
            val array = JSONArray(preferences.getString(PREFERENCE_DISABLED_CALENDARS, "[]"))
            for (i in 0 until array.length()) {
                disabledCalendars.add(array.optLong(i))
            }
        } catch (e: JSONException) {
            AnalyticsLogger.recordException(e)
        }
        // Membership is by object identity because CalendarItem is not a data class, so the chips
        // and toggles must compare against the same instances held in viewModel.calendars.
        selectedCalendars = viewModel.calendars.value?.filter { it.id !in disabledCalendars } ?: emptyList()
        // Old chips are removed from both the Flow and the container before the new ones are
        // added, so repeated calls do not stack duplicates.
        chipFlow.referencedIds.forEach { id ->
            val view = chipContainer.findViewById<View>(id)
            chipFlow.removeView(view)
            chipContainer.removeView(view)
        }

        // The view model only ever sets a non-null list, and the observer does not fire before a
        // value is set.
        calendars!!.forEach { calendar ->
            val chip = layoutInflater.inflate(R.layout.view_calendar_chip, chipContainer, false) as Chip
            chip.layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // A generated id is needed because Flow tracks its referenced views by id.
            chip.id = View.generateViewId()
            chip.text = calendar.name
            chip.chipIconTint = ColorStateList.valueOf(calendar.color)
            chip.isChecked = calendar in selectedCalendars
            // The listener is attached after isChecked is set, so the initial state does not
            // trigger onCalendarToggled or rewrite the preference.
            chip.setOnCheckedChangeListener { button, isChecked -> onCalendarToggled(calendar, button, isChecked) }
            chipContainer.addView(chip)
            chipFlow.addView(chip)
        }

        updateSelectionCounts()
    }


    /**
     * Sums the custom-range counts over the checked calendars only, with missing ids counting as
     * 0. Example: counts {1: 4, 2: 2} with calendars 1 and 3 checked gives 4. The refresh button
     * needs both a stored range and a total above zero.
     */
    private fun updateCountsText() {
        val (rangeStart, rangeEnd) = customRange
        val hasViableRange = rangeStart > 0 && rangeEnd > 0

        var total = 0
        viewModel.counts.value?.let { counts -> selectedCalendars.forEach { calendar -> total += counts[calendar.id] ?: 0 } }

        @Suppress("KotlinConstantConditions")
        dateRangeText.text = if (hasViableRange) DateUtils.formatDateRange(this, rangeStart, rangeEnd, DateUtils.FORMAT_SHOW_YEAR) else "??? - ???"
        totalCountText.text = formatCount(total)
        applyRangeButton.isEnabled = hasViableRange && total > 0
    }


    /**
     * Each preset sums its own per-calendar field over the checked calendars, writes the sum to
     * its count text and enables its row only when the sum is above zero: weekCount feeds the
     * first row, dayCount the second, monthCount the third and yearCount the fourth.
     */
    private fun updateSelectionCounts() {
        optionOneCountText.text = formatCount(selectedCalendars.sumOf { it.weekCount })
        selectAllButton.isEnabled = selectedCalendars.sumOf { it.weekCount } > 0

        optionTwoCountText.text = formatCount(selectedCalendars.sumOf { it.dayCount })
        deselectAllButton.isEnabled = selectedCalendars.sumOf { it.dayCount } > 0

        optionThreeCountText.text = formatCount(selectedCalendars.sumOf { it.monthCount })
        optionThreeView.isEnabled = selectedCalendars.sumOf { it.monthCount } > 0

        optionFourCountText.text = formatCount(selectedCalendars.sumOf { it.yearCount })
        optionFourView.isEnabled = selectedCalendars.sumOf { it.yearCount } > 0
    }


    /**
     * Starts the export of the span for the checked calendars; its progress and outcome come back
     * through operationStateLiveEvent.
     */
    private fun requestCounts(rangeStart: Long, rangeEnd: Long) {
        viewModel.exportEvents(rangeStart, rangeEnd, selectedCalendars)
    }


    /**
     * Exactly one of the three panels is visible for any state; COUNTS_FETCH shows only the
     * progress view.
     */
    private fun applyViewState(state: ViewState) {
        countsProgressView.visibility = if (state == ViewState.COUNTS_FETCH) View.VISIBLE else View.GONE
        permissionContainer.visibility = if (state == ViewState.PERMISSION_VIEW) View.VISIBLE else View.GONE
        contentView.visibility = if (state == ViewState.CONTENT_VIEW) View.VISIBLE else View.GONE
    }


    /**
     * updateCountsText reads the map back from the view model itself, then redraws the range line,
     * the total and the refresh button.
     */
    private fun onCountsLoaded(counts: Map<Long, Int>?) {
        updateCountsText()
    }


    /**
     * Shows the blocking overlay while PROCESSING. Finishing needs both COMPLETE and a result
     * intent, which then carries the file Uri back to the caller.
     */
    private fun onLoadStateChanged(status: LoadState) {
        processingView.visibility = if (status == LoadState.PROCESSING) View.VISIBLE else View.GONE

        if (status == LoadState.COMPLETE && viewModel.result != null) {
            setResult(RESULT_OK, viewModel.result)
            finish()
        }
    }


    /**
     * Saves the picked range, then sets counts to an empty map so the observer redraws the total
     * as 0 and keeps refresh disabled until the new query finishes.
     */
    private fun onCustomRangeSelected(range: androidx.core.util.Pair<Long, Long>) {
        preferences.edit().putLong(PREFERENCE_CUSTOM_START, range.first).putLong(PREFERENCE_CUSTOM_END, range.second).apply()
        updateCountsText()
        viewModel.counts.value = emptyMap()
        viewModel.refreshCounts(range.first, range.second)
    }


    /**
     * Inserts the count, as text, into the calendar_counts_descriptor string resource.
     */
    private fun formatCount(count: Int) = getString(R.string.calendar_counts_descriptor, count.toString())


    /**
     * Pre-selects the stored range only when both of its ends are set. The "range" tag is what
     * onCreate looks up to rewire a restored picker.
     */
    private fun onCustomRangeClick(view: View) {
        val picker = MaterialDatePicker.Builder.dateRangePicker()
            .setSelection(customRange.takeIf { it.first > 0 && it.second > 0 }?.let { androidx.core.util.Pair<Long, Long>(it.first, it.second) })
            .build()
            .apply { addOnPositiveButtonClickListener(rangePickerListener) }

        picker.show(supportFragmentManager, "range")
    }


    /**
     * The span runs from the start of today to the start of tomorrow; the export keeps instances
     * that overlap this half-open span.
     */
    private fun onThisMonthClick(view: View) = requestCounts(startOfDay(getCalendar()).timeInMillis, startOfDay(addDays(getCalendar(), 1)).timeInMillis)


    private fun onNextMonthClick(view: View) = requestCounts(startOfDay(addDays(getCalendar(), 1)).timeInMillis, startOfDay(addDays(getCalendar(), 2)).timeInMillis)


    private fun onNextWeekClick(view: View) = requestCounts(startOfDay(getCalendar()).timeInMillis, startOfDay(addDays(getCalendar(), 7)).timeInMillis)


    private fun onNext30DaysClick(view: View) = requestCounts(startOfDay(getCalendar()).timeInMillis, startOfDay(addDays(getCalendar(), 30)).timeInMillis)


    /**
     * The stored end is advanced one day before startOfDay so the last chosen day is included.
     * Example: a range from the 3rd to the 5th exports from the start of the 3rd to the start of
     * the 6th.
     */
    private fun onCustomRangeRefreshClick(view: View) {
        val (rangeStart, rangeEnd) = customRange
        requestCounts(startOfDay(getCalendar(rangeStart)).timeInMillis, startOfDay(addDays(getCalendar(rangeEnd), 1)).timeInMillis)
    }


    /**
     * Uses list + and -, and - removes the first element equal by identity. The preference stores
     * the calendars not selected, so a calendar that appears later starts checked. Both count
     * displays are refreshed afterwards.
     */
    private fun onCalendarToggled(calendar: CalendarItem, button: CompoundButton, isChecked: Boolean) {
        selectedCalendars = if (isChecked) selectedCalendars + calendar else selectedCalendars - calendar
        preferences.edit().putString(PREFERENCE_DISABLED_CALENDARS, JSONArray().apply {
            viewModel.calendars.value?.filterNot { selectedCalendars.contains(it) }?.forEach { put(it.id) }
        }.toString()).apply()
        updateSelectionCounts()
        updateCountsText()
    }

    /**
     * Records whether a rationale was due before the request; the result callback checks this
     * value after a denial.
     */
    private fun onGrantPermissionClick(view: View) {
        viewModel.isPreviouslyDenied = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALENDAR)
        permissionLauncher.launch(Manifest.permission.READ_CALENDAR)
    }


    private fun onNoOpClick(view: View) {}

    /**
     * Owns provider access and all LiveData that the activity renders. viewState picks the panel,
     * calendars and counts carry query results, and operationStateLiveEvent with result carries
     * the export outcome. Queries run on Dispatchers.IO, and values are set back on
     * viewModelScope's main dispatcher.
     */
    class CalendarViewModel(application: Application) : AndroidViewModel(application) {

        val viewState = MutableLiveData(ViewState.CONTENT_VIEW)
        val calendars = MutableLiveData<List<CalendarItem>?>()
        val counts = MutableLiveData<Map<Long, Int>?>()
        val operationStateLiveEvent = MutableLiveData(LoadState.IDLE)
        /**
         * The export's result intent, whose data is the JSON file Uri; it stays null until an
         * export finishes.
         */
        var result: Intent? = null
        /**
         * Kept here so it survives recreation while the permission dialog is showing.
         */
        var isPreviouslyDenied = false


        /**
         * Shows the progress panel, counts the four preset spans with one provider query, lists
         * the calendars with those counts attached, then counts the custom range if one is stored,
         * and finally returns to the content panel.
         */
        fun loadCalendarsAndCounts(rangeStart: Long, rangeEnd: Long) {
            viewModelScope.launch {
                viewState.value = ViewState.COUNTS_FETCH

                val todayRangeStart = startOfDay(getCalendar()).timeInMillis.toLocalMillis()
                val tomorrowRangeStart = startOfDay(addDays(getCalendar(), 1)).timeInMillis.toLocalMillis()
                // queryCounts returns one map per span in input order: index 0 is today, 1 is
                // tomorrow, 2 is the seven days from today and 3 is the thirty days from today,
                // and they fill weekCount, dayCount, monthCount and yearCount in that order.
                val ranges = queryCounts(listOf(
                    Pair(todayRangeStart, tomorrowRangeStart),
                    Pair(tomorrowRangeStart, startOfDay(addDays(getCalendar(), 2)).timeInMillis.toLocalMillis()),
                    Pair(todayRangeStart, startOfDay(addDays(getCalendar(), 7)).timeInMillis.toLocalMillis()),
                    Pair(todayRangeStart, startOfDay(addDays(getCalendar(), 30)).timeInMillis.toLocalMillis())
                ))

                // use closes the cursor; a null cursor gives an empty list. A calendar with no
                // instances in a span gets 0 for that span.
                calendars.value = withContext(Dispatchers.IO) {
                    ArrayList<CalendarItem>().apply {
                        getApplication<Application>().contentResolver.query(
                            CalendarContract.Calendars.CONTENT_URI,
                            CALENDAR_PROJECTION,
                            null,
                            null,
                            null
                        )?.use { cursor ->
                            val idIndex = cursor.getColumnIndex(CalendarContract.Calendars._ID)
                            val nameIndex = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
                            val colorIndex = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR)

                            while (cursor.moveToNext()) {
                                val calendarId = cursor.getLong(idIndex)

                                add(
                                    CalendarItem(
                                        id = calendarId,
                                        name = cursor.getString(nameIndex),
                                        color = cursor.getInt(colorIndex),
                                        weekCount = ranges[0][calendarId] ?: 0,
                                        dayCount = ranges[1][calendarId] ?: 0,
                                        monthCount = ranges[2][calendarId] ?: 0,
                                        yearCount = ranges[3][calendarId] ?: 0,
                                    )
                                )
                            }
                        }
                    }
                }

                // Counted only when both ends of the stored custom range are set; otherwise counts
                // keeps its current value.
                if (rangeStart > 0 && rangeEnd > 0) {
                    counts.value = queryDayCounts(rangeStart, rangeEnd)
                }

                viewState.value = ViewState.CONTENT_VIEW
            }
        }


        /**
         * Replaces counts after a new custom range is picked; the activity's observer then redraws
         * the total.
         */
        fun refreshCounts(rangeStart: Long, rangeEnd: Long) {
            viewModelScope.launch {
                counts.value = queryDayCounts(rangeStart, rangeEnd)
            }
        }


        /**
         * Turns the picked ends into a half-open span from the start's day start to the day start
         * after the end, then counts it in one query. Example: a range from the 1st to the 1st
         * covers one full day.
         */
        private suspend fun queryDayCounts(rangeStart: Long, rangeEnd: Long): Map<Long, Int> {
            val ranges = listOf(
                Pair(
                    startOfDay(getCalendar(rangeStart)).timeInMillis.toLocalMillis(),
                    (startOfDay(addDays(getCalendar(rangeEnd), 1)).timeInMillis.toLocalMillis())
                )
            )

            return queryCounts(ranges)[0]
        }


        /**
         * Collects the instances in the checked calendars that overlap the span, files each under
         * every day it touches, writes them as JSON in the external cache and stores the file Uri
         * in result before setting COMPLETE.
         */
        fun exportEvents(rangeStart: Long, rangeEnd: Long, calendars: List<CalendarItem>) {
            viewModelScope.launch {
                operationStateLiveEvent.value = LoadState.PROCESSING

                result = Intent().setData(withContext(Dispatchers.IO) {
                    val resolver = getApplication<Application>().contentResolver
                    val dataIndex = mutableMapOf<Long, MutableList<CalendarData.Event>>()
                    // Uses the same toLocalMillis conversion as the count queries, so the export
                    // bounds match the counted spans.
                    val startLocal = getCalendar(rangeStart).timeInMillis.toLocalMillis()
                    val endLocal = getCalendar(rangeEnd).timeInMillis.toLocalMillis()

                    CalendarContract.Instances.query(
                        resolver,
                        EVENT_PROJECTION,
                        startLocal,
                        endLocal
                    )?.use { cursor ->
                        val calendarIdIndex = cursor.getColumnIndex(CalendarContract.Instances.CALENDAR_ID)
                        val startIndex = cursor.getColumnIndex(CalendarContract.Instances.BEGIN)
                        val endIndex = cursor.getColumnIndex(CalendarContract.Instances.END)
                        val allDayIndex = cursor.getColumnIndex(CalendarContract.Instances.ALL_DAY)
                        val colorIndex = cursor.getColumnIndex(CalendarContract.Instances.DISPLAY_COLOR)
                        val titleIndex = cursor.getColumnIndex(CalendarContract.Instances.TITLE)
                        val descriptionIndex = cursor.getColumnIndex(CalendarContract.Instances.DESCRIPTION)
                        val locationIndex = cursor.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION)

                        while (cursor.moveToNext()) {
                            val calendarId = cursor.getLong(calendarIdIndex)

                            // The instance query covers all calendars, so rows from unchecked
                            // calendars are skipped here by a linear scan of the checked list.
                            if (calendars.none { it.id == calendarId }) {
                                continue
                            }

                            val scanEventStart = cursor.getLong(startIndex)
                            val scanEventEnd = cursor.getLong(endIndex)

                            // Drops instances that end at or before startLocal or begin at or
                            // after endLocal.
                            if (scanEventStart >= endLocal || scanEventEnd <= startLocal) {
                                continue
                            }

                            val event = CalendarData.Event(
                                when {
                                    // A null color becomes black; otherwise the top byte is forced
                                    // to 0xFF so the color is fully opaque.
                                    cursor.isNull(colorIndex) -> Color.BLACK
                                    else -> 0xFF shl 24 or cursor.getInt(colorIndex)
                                },
                                cursor.getString(titleIndex),
                                cursor.getString(descriptionIndex),
                                cursor.getString(locationIndex),
                                scanEventStart.toUtcMillis(),
                                if (cursor.getInt(allDayIndex) != 0) scanEventStart.toUtcMillis() else scanEventEnd.toUtcMillis(),
                            )

                            // Walks day buckets from startLocal in 24-hour steps, keyed by each
                            // bucket's start. Example: with startLocal at midnight of day 1, an
                            // event from 23:00 on day 1 to 01:00 on day 2 lands in both the day-1
                            // and day-2 buckets.
                            GraduatedLoop@ for (time in startLocal until endLocal step MILLIS_PER_DAY) {
                                if (scanEventStart >= time + MILLIS_PER_DAY || scanEventEnd <= time) {
                                    continue@GraduatedLoop
                                }

                                dataIndex.getOrPut(time) { mutableListOf() }.add(event)
                            }
                        }
                    }

                    // Days without events get no entry, and each run writes a new file named with
                    // the current time in milliseconds.
                    CalendarData(dataIndex.map { (day, events) -> CalendarData.Day(day, events) })
                        .let { data ->
                            Uri.fromFile(File(getApplication<Application>().externalCacheDir, "calendar_${System.currentTimeMillis()}.json"))
                                .also { uri -> CalendarData.Writer.write(data, uri) }
                        }
                })

                @Suppress("KotlinConstantConditions")
                operationStateLiveEvent.value = LoadState.COMPLETE
            }
        }


        /**
         * Counts instances per calendar for several spans with a single provider query from the
         * smallest start to the largest end. Each row is counted in every span it overlaps.
         * Example: spans [0, 10) and [5, 20) give a query over 0 to 20, and a row from 8 to 12
         * counts in both.
         */
        private suspend fun queryCounts(ranges: List<Pair<Long, Long>>): List<Map<Long, Int>> {
            val counts = mutableMapOf<Pair<Long, Long>, MutableMap<Long, Int>>()
            ranges.forEach { range -> counts[range] = mutableMapOf() }

            withContext(Dispatchers.IO) {
                val resolver = getApplication<Application>().contentResolver

                CalendarContract.Instances.query(
                    resolver,
                    COUNT_PROJECTION,
                    ranges.minOf { it.first },
                    ranges.maxOf { it.second },
                )?.use { cursor ->
                    val calendarIdIndex = cursor.getColumnIndex(CalendarContract.Instances.CALENDAR_ID)
                    val startIndex = cursor.getColumnIndex(CalendarContract.Instances.BEGIN)
                    val endIndex = cursor.getColumnIndex(CalendarContract.Instances.END)

                    while (cursor.moveToNext()) {
                        counts.forEach { (range, countMap) ->
                            if (cursor.getLong(startIndex) < range.second && cursor.getLong(endIndex) > range.first) {
                                val calendarId = cursor.getLong(calendarIdIndex)
                                countMap[calendarId] = (countMap[calendarId] ?: 0) + 1
                            }
                        }
                    }
                }
            }

            // mutableMapOf keeps insertion order, so the maps come back in the order of the input
            // ranges, which callers index by position.
            return counts.values.toList()
        }

        companion object {

            /**
             * Fixed 24-hour step for the day buckets in exportEvents.
             */
            private const val MILLIS_PER_DAY = 86_400_000L

            /**
             * Only the columns that queryCounts reads.
             */
            private val COUNT_PROJECTION = arrayOf(
                CalendarContract.Instances.CALENDAR_ID,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
            )

            /**
             * Columns read for each exported event.
             */
            private val EVENT_PROJECTION = arrayOf(
                CalendarContract.Instances.CALENDAR_ID,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.DISPLAY_COLOR,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.DESCRIPTION,
                CalendarContract.Instances.EVENT_LOCATION,
            )

            /**
             * Columns read when listing calendars.
             */
            private val CALENDAR_PROJECTION = arrayOf(
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.CALENDAR_COLOR,
            )
        }
    }


    /**
     * A plain class, so equality is identity and the selection checks rely on sharing the
     * instances held in calendars. The four counts are filled in loadCalendarsAndCounts from the
     * preset spans.
     */
    class CalendarItem(val id: Long, val name: String, val color: Int, val weekCount: Int, val dayCount: Int, val monthCount: Int, val yearCount: Int)


    /**
     * The launch input is unused. The output is the exported file Uri, or null when the activity
     * ends without a result intent, because resultCode is ignored.
     */
    class CalendarPickerContract : ActivityResultContract<Void?, Uri?>() {

        override fun createIntent(context: Context, input: Void?) = Intent(context, CalendarPickerActivity::class.java)


        override fun parseResult(resultCode: Int, intent: Intent?): Uri? = intent?.data
    }


    /**
     * Chooses the single panel that applyViewState shows.
     */
    enum class ViewState {
        PERMISSION_VIEW,
        COUNTS_FETCH,
        CONTENT_VIEW,
    }


    /**
     * Export progress: PROCESSING shows the overlay, and COMPLETE finishes the activity once a
     * result exists.
     */
    enum class LoadState {
        IDLE,
        PROCESSING,
        COMPLETE,
    }

    companion object {

        /**
         * Stored across launches: a JSON array of unchecked calendar ids and the custom range ends
         * in milliseconds, 0 when unset.
         */
        private const val PREFERENCE_DISABLED_CALENDARS = "calendar_picker_disabled_calendars"
        private const val PREFERENCE_CUSTOM_START = "calendar_picker_custom_start"
        private const val PREFERENCE_CUSTOM_END = "calendar_picker_custom_end"
    }
}

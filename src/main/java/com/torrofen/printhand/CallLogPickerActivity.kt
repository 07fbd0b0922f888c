/*
 * Lets the user pick part of the device call log, by preset day windows or a saved custom date
 * range filtered by call type, and hands it back to the caller as the URI of a JSON file. The
 * activity shows one of four panels, chosen by CallLogViewModel.viewState, plus a processing
 * overlay driven by loadState. Once READ_CALL_LOG is granted, the view model counts calls per type
 * for four fixed windows in one query, and separately for the saved custom range. The activity
 * only sums those stored per-type counts for the checked chips, so toggling a chip never queries
 * again. Tapping an enabled row exports the matching calls to the external cache, and on COMPLETE
 * the activity finishes with RESULT_OK and an intent carrying the file URI, which
 * CallLogPickerContract hands to the caller. Chip states and the custom range are kept in app
 * preferences under the companion keys.
 */
package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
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
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.conversations.CallLogData
import com.google.android.material.chip.Chip
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.hammermill.premium.R
import util.addDays
import util.currentCalendar
import util.getAppPreferences
import util.getCalendar
import util.openCustomTab
import util.startOfDay

/**
 * Activity that drives the pick; the view model holds all loaded data, so counts and a running
 * export outlive configuration changes and only the views are rebuilt.
 */
class CallLogPickerActivity : BaseActivity() {
    /**
     * Registered as a property initializer so the launcher exists before the activity starts,
     * which the Activity Result API requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        viewModel.viewState.value = when {
            granted -> ViewState.CONTENT_VIEW
            else -> ViewState.PERMISSION_VIEW
        }
        // App settings open only when the rationale flag was false before launch (saved in
        // permissionRequested) and is still false after the denial. If the rationale was showable
        // before the request, no settings screen opens.
        if (!granted && !viewModel.permissionRequested
            && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALL_LOG)
        ) startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null)))
    }

    // Root views
    private val accessView: ViewGroup by lazy { findViewById(R.id.access_view) }
    private val permissionView: ViewGroup by lazy { findViewById(R.id.permission_view) }
    private val countsFetchView: View by lazy { findViewById(R.id.counts_fetch_view) }
    private val contentView: ViewGroup by lazy { findViewById(R.id.content_view) }
    /**
     * The overlay click listener is attached once, the first time processingView is read, which
     * happens in the first onLoadStateChanged call.
     */
    private val processingView: View by lazy {
        // Consumes clicks so they do not reach the views below
        findViewById<View>(R.id.processing_overlay).setOnClickListener {  }
        findViewById(R.id.processing_view)
    }

    // Header
    private val rangeLabel: TextView by lazy { findViewById(R.id.range_label) }
    private val totalCount: TextView by lazy { findViewById(R.id.total_count) }

    // Filter chips
    private val incomingChip: Chip by lazy { findViewById(R.id.incoming_chip) }
    private val outgoingChip: Chip by lazy { findViewById(R.id.outgoing_chip) }
    private val missedChip: Chip by lazy { findViewById(R.id.missed_chip) }

    // Section views
    private val todayRow: View by lazy { findViewById(R.id.today_row) }
    private val todayCount: TextView by lazy { findViewById(R.id.today_count) }
    private val yesterdayRow: View by lazy { findViewById(R.id.yesterday_row) }
    private val yesterdayCount: TextView by lazy { findViewById(R.id.yesterday_count) }
    private val past7Row: View by lazy { findViewById(R.id.past7_row) }
    private val past7Count: TextView by lazy { findViewById(R.id.past7_count) }
    private val past30Row: View by lazy { findViewById(R.id.past30_row) }
    private val past30Count: TextView by lazy { findViewById(R.id.past30_count) }
    private val customRangeRow: View by lazy { findViewById(R.id.custom_range_row) }

    /**
     * Receives the picker's selection as a pair of start and end milliseconds and saves both, so
     * the choice survives restarts and presets the picker next time.
     */
    private val dateRangeListener =
        MaterialPickerOnPositiveButtonClickListener<androidx.core.util.Pair<Long, Long>> { range ->
            prefs.edit {
                putLong(PREF_START, range.first)
                putLong(PREF_END, range.second)
            }
            // Runs with the previous total still in selectedTotal; resetting it to zeros below
            // re-runs refreshSummary through the observer, so the label shows the new range with a
            // zero count until the async count replaces it.
            refreshSummary()
            // Trigger async count for the new range
            viewModel.selectedTotal.value = CallTypeCounts(0, 0, 0)
            viewModel.loadCustomRangeCount(range.first, range.second)
        }

    /**
     * Resolved lazily because the permission callback and listeners read it; ViewModelProvider
     * returns the same instance across recreation.
     */
    private val viewModel: CallLogViewModel by lazy {
        ViewModelProvider(this).get(CallLogViewModel::class.java)
    }

    private val prefs by lazy { getAppPreferences(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call_log_picker)

        findViewById<Toolbar>(R.id.toolbar).apply {
            setSupportActionBar(this)
        }

        run {
            BaseActivity.applyAppBarInsets(findViewById(R.id.root))

            // ACCESS VIEW -> button opens the linked page
            BaseActivity.applyContentInsets(accessView)
            accessView.findViewById<Button>(R.id.access_button).setOnClickListener {
                openCustomTab(this@CallLogPickerActivity, getString(R.string.call_log_access_url).toUri())
            }

            // PERMISSION VIEW -> Grant button -> Call log permission
            BaseActivity.applyContentInsets(permissionView)
            // The rationale flag is captured before launching so the result callback can compare
            // it with the state after the user's answer.
            permissionView.findViewById<Button>(R.id.permission_button).setOnClickListener {
                viewModel.permissionRequested = ActivityCompat
                    .shouldShowRequestPermissionRationale(
                        this@CallLogPickerActivity,
                        android.Manifest.permission.READ_CALL_LOG
                    )
                permissionLauncher.launch(android.Manifest.permission.READ_CALL_LOG)
            }

            // CONTENT VIEW
            BaseActivity.applyContentInsets(contentView)

            // Restore persisted filter state and wire chip listeners
            arrayOf(incomingChip, outgoingChip, missedChip).forEach { chip ->
                val key = when (chip.id) {
                    // Each chip maps to its own preference key; a missing key defaults to true, so
                    // on first use all three call types are selected.
                    R.id.incoming_chip -> PREF_INCOMING
                    R.id.outgoing_chip -> PREF_OUTGOING
                    R.id.missed_chip -> PREF_MISSED
                    else -> ""
                }
                chip.isChecked = prefs.getBoolean(key, true)
                // Saves the new state, then recomputes section counts and the custom total from
                // already loaded per-type tallies.
                chip.setOnCheckedChangeListener { _, checked ->
                    prefs.edit { putBoolean(key, checked) }
                    updateCounts()
                    refreshSummary()
                }
            }

            // Compute date display values from currentCalendar() and addDays()
            val today = currentCalendar().timeInMillis
            // These values only feed the date labels below and are not cut to the start of the
            // day; the row click handlers compute their own day-aligned bounds.
            val sixDaysAgo = addDays(currentCalendar(), -6).timeInMillis
            val twentyNineDaysAgo = addDays(currentCalendar(), -29).timeInMillis
            val yesterday = addDays(currentCalendar(), -1).timeInMillis

            // Static date labels -> DateUtils.formatDateTime() / formatDateRange()
            findViewById<TextView>(R.id.today_date).text = DateUtils.formatDateTime(
                this@CallLogPickerActivity, today, DateUtils.FORMAT_SHOW_YEAR
            )
            findViewById<TextView>(R.id.yesterday_date).text = DateUtils.formatDateTime(
                this@CallLogPickerActivity, yesterday, DateUtils.FORMAT_SHOW_YEAR
            )
            // Past 7 runs from six days ago through today, so today plus six earlier days make
            // seven; past 30 likewise uses -29.
            findViewById<TextView>(R.id.past7_dates).text = DateUtils.formatDateRange(
                this@CallLogPickerActivity, sixDaysAgo, today, DateUtils.FORMAT_SHOW_YEAR
            )
            findViewById<TextView>(R.id.past30_dates).text = DateUtils.formatDateRange(
                this@CallLogPickerActivity, twentyNineDaysAgo, today, DateUtils.FORMAT_SHOW_YEAR
            )

            // Custom range -> Material Design date range picker, preset with the saved range
            findViewById<View>(R.id.custom_range_pick).setOnClickListener {
                // DateValidatorPointBackward.now() makes future days unselectable in the picker.
                val builder = MaterialDatePicker.Builder.dateRangePicker()
                    .setCalendarConstraints(
                        CalendarConstraints.Builder().setValidator(DateValidatorPointBackward.now()).build()
                    )
                val prev = getCustomRange()
                // A stored value of 0 is the preference default and means no custom range was
                // saved, so the picker opens without a preset.
                if (prev.first > 0 && prev.second > 0)
                    builder.setSelection(androidx.core.util.Pair(prev.first, prev.second))
                builder.build().apply {
                    addOnPositiveButtonClickListener(dateRangeListener)
                    show(this@CallLogPickerActivity.supportFragmentManager, "range")
                }
            }

            // Section rows -> export the calls of their date range
            todayRow.setOnClickListener {
                // Every row passes a start-inclusive, end-exclusive window: today spans from
                // today's start of day to tomorrow's, so every call made today falls inside.
                selectRange(
                    startOfDay(currentCalendar()).timeInMillis,
                    startOfDay(addDays(currentCalendar(), 1)).timeInMillis
                )
            }
            yesterdayRow.setOnClickListener {
                selectRange(
                    startOfDay(addDays(currentCalendar(), -1)).timeInMillis,
                    startOfDay(currentCalendar()).timeInMillis
                )
            }
            past7Row.setOnClickListener {
                selectRange(
                    startOfDay(addDays(currentCalendar(), -6)).timeInMillis,
                    startOfDay(addDays(currentCalendar(), 1)).timeInMillis
                )
            }
            past30Row.setOnClickListener {
                selectRange(
                    startOfDay(addDays(currentCalendar(), -29)).timeInMillis,
                    startOfDay(addDays(currentCalendar(), 1)).timeInMillis
                )
            }
            // The saved end day is pushed one day forward and cut to its start so the last picked
            // day is included, matching loadCustomRangeCount. The row is only enabled when a range
            // exists and has calls, per refreshSummary.
            customRangeRow.setOnClickListener {
                val prev = getCustomRange()
                selectRange(
                    startOfDay(getCalendar(prev.first)).timeInMillis,
                    startOfDay(addDays(getCalendar(prev.second), 1)).timeInMillis
                )
            }

            // Custom range label and total from the saved range and chip filters
            refreshSummary()

            // Reattach the listener to a date range picker that is already shown
            @Suppress("UNCHECKED_CAST")
            val range = this@CallLogPickerActivity.supportFragmentManager.findFragmentByTag("range")
                // A picker shown before a configuration change is restored by the fragment manager
                // under the same tag, but its listener must be attached again for this activity
                // instance.
                as? MaterialDatePicker<androidx.core.util.Pair<Long, Long>>
            if (range != null) {
                // Clearing first leaves exactly one listener, so a positive click cannot save the
                // range twice.
                range.clearOnPositiveButtonClickListeners()
                range.addOnPositiveButtonClickListener(dateRangeListener)
            }

            // Set views observers on view model
            viewModel.viewState.observe(this@CallLogPickerActivity) {
                updateViewState(it)
            }
            // LiveData delivers its current value to a new observer once started, so after
            // recreation the panels, counts and overlay are rebuilt from the surviving view model.
            viewModel.counts.observe(this@CallLogPickerActivity) {
                onCountsChanged(it)
            }
            viewModel.selectedTotal.observe(this@CallLogPickerActivity) {
                onSelectedTotalChanged(it)
            }
            viewModel.loadState.observe(this@CallLogPickerActivity) {
                onLoadStateChanged(it)
            }
        }
    }

    /**
     * Runs on every return to the activity, including after the permission dialog or the settings
     * screen.
     */
    override fun onResume() {
        super.onResume()

        // Perform checks only if the access view is not shown
        if (viewModel.viewState.value != ViewState.ACCESS_VIEW) {
            // Without the permission, show the permission view
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) !=
                PackageManager.PERMISSION_GRANTED) viewModel.viewState.value =
                    ViewState.PERMISSION_VIEW
            else {
                // Skips reloading while a fetch runs or once counts exist, so resuming or rotating
                // does not query the call log again.
                if (viewModel.viewState.value != ViewState.COUNTS_FETCH &&
                    viewModel.counts.value == null) {
                    viewModel.loadCounts()
                    // Restore custom range count if previously selected
                    getCustomRange().let { range ->
                        if (range.first > 0 && range.second > 0)
                            // The custom total lives in its own LiveData and is refreshed together
                            // with the section counts when a range is saved.
                            viewModel.loadCustomRangeCount(range.first, range.second)
                    }
                }
            }
        }
    }

    /**
     * Exports with the current chip states; the result arrives later through loadState.
     */
    private fun selectRange(fromMs: Long, toMs: Long) {
        viewModel.exportCallLog(
            fromMs, toMs,
            incomingChip.isChecked,
            outgoingChip.isChecked,
            missedChip.isChecked
        )
    }

    private fun formatCount(n: Int): String = getString(R.string.call_count, n.toString())

    /**
     * Updates the custom range header and total. Example: a selected total of incoming 3, outgoing
     * 2, missed 1 with incoming and missed checked gives 4; with all chips off it gives 0 and the
     * row is disabled.
     */
    private fun refreshSummary() {
        val range = getCustomRange()
        val hasRange = range.first > 0 && range.second > 0
        // selectedTotal is null until a custom count has loaded, and then the total counts as 0.
        val selected = viewModel.selectedTotal.value?.sumSelected(
            incomingChip.isChecked, outgoingChip.isChecked, missedChip.isChecked
        ) ?: 0

        rangeLabel.text = if (hasRange)
            DateUtils.formatDateRange(
                this, range.first, range.second, DateUtils.FORMAT_SHOW_YEAR
            ) else "??? - ???"
        totalCount.text = formatCount(selected)
        customRangeRow.isEnabled = hasRange && selected > 0
    }

    /**
     * Returns start and end milliseconds as stored by the picker listener, with 0 for unset.
     */
    private fun getCustomRange() = Pair(
        prefs.getLong(PREF_START, 0),
        prefs.getLong(PREF_END, 0)
    )

    /**
     * Does nothing until the first loadCounts finishes, because counts is null before then.
     */
    private fun updateCounts() {
        viewModel.counts.value?.let { counts ->
            val result = counts.countsFor(
                incomingChip.isChecked, outgoingChip.isChecked, missedChip.isChecked
            )

            // Indices follow RangeCounts.countsFor order: 0 today, 1 yesterday, 2 past 7 days, 3
            // past 30 days. A row with zero calls is disabled so an empty export cannot be started
            // from it.
            todayCount.text = formatCount(result[0])
            todayRow.isEnabled = result[0] > 0

            yesterdayCount.text = formatCount(result[1])
            yesterdayRow.isEnabled = result[1] > 0

            past7Count.text = formatCount(result[2])
            past7Row.isEnabled = result[2] > 0

            past30Count.text = formatCount(result[3])
            past30Row.isEnabled = result[3] > 0
        }
    }

    /**
     * Exactly one of the four panels is visible for any state.
     */
    private fun updateViewState(state: ViewState) {
        accessView.visibility = if (state == ViewState.ACCESS_VIEW) View.VISIBLE
        else View.GONE
        countsFetchView.visibility = if (state == ViewState.COUNTS_FETCH) View.VISIBLE
        else View.GONE
        permissionView.visibility = if (state == ViewState.PERMISSION_VIEW) View.VISIBLE
        else View.GONE
        contentView.visibility = if (state == ViewState.CONTENT_VIEW) View.VISIBLE
        else View.GONE
    }

    private fun onCountsChanged(counts: RangeCounts) {
        updateCounts()
    }

    private fun onSelectedTotalChanged(total: CallTypeCounts?) {
        refreshSummary()
    }

    /**
     * The overlay covers the content while an export runs and its click listener swallows taps so
     * no second export starts.
     */
    private fun onLoadStateChanged(state: LoadState) {
        processingView.visibility = if (state == LoadState.PROCESSING) View.VISIBLE
        else View.GONE

        // setResult is given the intent whose data is the file URI; CallLogPickerContract reads it
        // back through intent.data.
        if (state == LoadState.COMPLETE && viewModel.result != null) {
            setResult(RESULT_OK, viewModel.result)
            finish()
        }
    }

    class CallLogViewModel(application: Application) : AndroidViewModel(application) {
        /**
         * Requires the Application to be App; the initial state comes from printHand and decides
         * whether the access panel is shown first.
         */
        val viewState = MutableLiveData<ViewState>(
            when {
                (application as App).printHand.isCallLogPermissionMissing() -> ViewState.ACCESS_VIEW
                else -> ViewState.CONTENT_VIEW
            }
        )
        val counts = MutableLiveData<RangeCounts>()
        /**
         * Per-type counts of the saved custom range, fetched by loadCustomRangeCount.
         */
        val selectedTotal = MutableLiveData<CallTypeCounts>()
        val loadState = MutableLiveData(LoadState.IDLE)
        /**
         * Set by exportCallLog before loadState becomes COMPLETE, so the activity sees it when
         * reacting to COMPLETE.
         */
        var result: Intent? = null
        /**
         * Rationale flag captured before the permission request and read by permissionLauncher's
         * callback.
         */
        var permissionRequested = false

        /**
         * Shows the loading panel, counts four day-aligned windows in a single call-log pass, then
         * switches to the content panel.
         */
        fun loadCounts() {
            viewModelScope.launch {
                viewState.value = ViewState.COUNTS_FETCH
                val today = startOfDay(currentCalendar()).timeInMillis
                val tomorrow = startOfDay(addDays(currentCalendar(), 1)).timeInMillis
                val yesterday = startOfDay(addDays(currentCalendar(), -1)).timeInMillis
                val sixDaysAgo = startOfDay(addDays(currentCalendar(), -6)).timeInMillis
                val twentyNineDaysAgo = startOfDay(addDays(currentCalendar(), -29)).timeInMillis
                // The list order fixes the result order: today, yesterday, past 7 days, past 30
                // days, matching the RangeCounts constructor below.
                val result = countCallsSuspend(
                    listOf(
                        Pair(today, tomorrow),
                        Pair(yesterday, today),
                        Pair(sixDaysAgo, tomorrow),
                        Pair(twentyNineDaysAgo, tomorrow)
                    )
                )
                counts.value = RangeCounts(
                    result[0], result[1], result[2], result[3]
                )
                viewState.value = ViewState.CONTENT_VIEW
            }
        }

        /**
         * Widens the picked days to whole days with an exclusive end, as customRangeRow does, and
         * publishes the single resulting count.
         */
        fun loadCustomRangeCount(fromMs: Long, toMs: Long) {
            viewModelScope.launch {
                selectedTotal.value = countCallsSuspend(
                    listOf(
                        Pair(
                            startOfDay(getCalendar(fromMs)).timeInMillis,
                            startOfDay(addDays(getCalendar(toMs), 1)).timeInMillis
                        )
                    )
                )[0]
            }
        }

        /**
         * Needs a non-empty list, since minOf and maxOf throw on an empty one. Runs one query
         * covering the union of all ranges and tallies each row into every range that contains it.
         */
        private suspend fun countCallsSuspend(ranges: List<Pair<Long, Long>>): List<CallTypeCounts> {
            val counts = arrayListOf<CallTypeCounts>()
            // The call-log query and cursor loop run on the IO dispatcher; counts is filled there
            // and returned once withContext completes.
            withContext(Dispatchers.IO) {
                // Per-range counts: initialized as [incoming, outgoing, missed] for each range
                val rangeCounts = ranges.associateWith { IntArray(3) }

                // Calculate total range from all ranges to limit the query scope
                val minFrom = ranges.minOf { it.first }
                // Ranges are map keys, so equal pairs would share one tally and produce a single
                // entry; the four windows from loadCounts are all distinct.
                val maxTo = ranges.maxOf { it.second }

                // Query only calls within the overall date range and in one pass
                getApplication<Application>().contentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    arrayOf(CallLog.Calls.TYPE, CallLog.Calls.DATE),
                    "${CallLog.Calls.DATE} >= ? AND ${CallLog.Calls.DATE} < ? AND " +
                        "${CallLog.Calls.TYPE} IN (?, ?, ?)",
                    arrayOf(
                        minFrom.toString(), maxTo.toString(),
                        CallLog.Calls.INCOMING_TYPE.toString(),
                        CallLog.Calls.OUTGOING_TYPE.toString(),
                        CallLog.Calls.MISSED_TYPE.toString()
                    ),
                    null
                )?.use { cursor ->
                    val typeCol = cursor.getColumnIndex(CallLog.Calls.TYPE)
                    val dateCol = cursor.getColumnIndex(CallLog.Calls.DATE)

                    // If the query returns null, no rows are read and every range still yields
                    // zero counts.
                    while (cursor.moveToNext()) {
                        for ((range, tally) in rangeCounts) {
                            val date = cursor.getLong(dateCol)
                            // Windows overlap, so one call can count several times. A call made
                            // today at noon adds to today, past 7 and past 30, but not yesterday.
                            if (range.first <= date && date < range.second)
                                when (cursor.getInt(typeCol)) {
                                    CallLog.Calls.INCOMING_TYPE -> tally[0]++
                                    CallLog.Calls.OUTGOING_TYPE -> tally[1]++
                                    CallLog.Calls.MISSED_TYPE -> tally[2]++
                                }
                        }
                    }
                }

                // Convert to CallTypeCounts instances
                rangeCounts.values.forEach {
                    // associateWith keeps the order of the input list, so the returned list lines
                    // up with ranges index by index.
                    counts.add(CallTypeCounts(it[0], it[1], it[2]))
                }
            }
            return counts
        }

        /**
         * Queries the call log for entries matching the given time window and call types,
         * writes them as JSON to a file in the external cache directory, and stores an
         * intent carrying the file's URI in [result].
         */
        fun exportCallLog(
            fromMs: Long,
            toMs: Long,
            includeIncoming: Boolean,
            includeOutgoing: Boolean,
            includeMissed: Boolean
        ) {
            // Work starts on the main thread; only the query and file writing move to IO, so the
            // LiveData updates around them run on the main thread.
            viewModelScope.launch {
                loadState.value = LoadState.PROCESSING
                val intent = Intent()
                // setData returns the same intent, so result is the intent with the file URI as
                // its data.
                result = intent.setData(withContext(Dispatchers.IO) {
                    val app = getApplication<Application>()
                    val resources = app.resources
                    val calls = arrayListOf<CallLogData.Call>()

                    // Only checked call types become query arguments, each bound through its own ?
                    // placeholder; joinToString uses a comma separator, so two types give "?, ?".
                    val types = arrayListOf<String>().apply {
                        if (includeIncoming) add(CallLog.Calls.INCOMING_TYPE.toString())
                        if (includeOutgoing) add(CallLog.Calls.OUTGOING_TYPE.toString())
                        if (includeMissed) add(CallLog.Calls.MISSED_TYPE.toString())
                    }
                    val placeholders = types.joinToString { "?" }

                    // The bounds are inclusive start and exclusive end, the same convention as the
                    // counting query, so an export holds exactly the calls counted for that row.
                    app.contentResolver.query(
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
                        "${CallLog.Calls.DATE} >= ? AND ${CallLog.Calls.DATE} < ? AND " +
                            "${CallLog.Calls.TYPE} IN ($placeholders)",
                        arrayOf(
                            getCalendar(fromMs).timeInMillis.toString(),
                            getCalendar(toMs).timeInMillis.toString(),
                            *types.toTypedArray()
                        ),
                        null
                    )?.use { cursor ->
                        val typeCol = cursor.getColumnIndex(CallLog.Calls.TYPE)
                        val nameCol = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)
                        val numberCol = cursor.getColumnIndex(CallLog.Calls.NUMBER)
                        val numberTypeCol =
                            cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE)
                        val numberLabelCol =
                            cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL)
                        val dateCol = cursor.getColumnIndex(CallLog.Calls.DATE)
                        val durationCol = cursor.getColumnIndex(CallLog.Calls.DURATION)

                        while (cursor.moveToNext()) {
                            // Types outside the three queried ones cannot match the IN clause; the
                            // UNKNOWN branch only keeps the when exhaustive.
                            val type = when (cursor.getInt(typeCol)) {
                                CallLog.Calls.INCOMING_TYPE ->
                                    CallLogData.CallType.INCOMING
                                CallLog.Calls.OUTGOING_TYPE ->
                                    CallLogData.CallType.OUTGOING
                                CallLog.Calls.MISSED_TYPE ->
                                    CallLogData.CallType.MISSED
                                else -> CallLogData.CallType.UNKNOWN
                            }
                            // A missing cached name is stored as an empty string, never null.
                            val name = cursor.getString(nameCol) ?: ""
                            // Special number values are replaced by the unknown_number,
                            // private_number and payphone_number strings; a null or empty number
                            // is shown as unknown too.
                            val number = cursor.getString(numberCol).let {
                                if (it.isNullOrEmpty() || it == "-1")
                                    resources.getString(R.string.unknown_number)
                                else if (it == "-2")
                                    resources.getString(R.string.private_number)
                                else if (it == "-3")
                                    resources.getString(R.string.payphone_number)
                                else it
                            }
                            val numberType = if (cursor.isNull(numberTypeCol)) null
                            else cursor.getInt(numberTypeCol)
                            // A label is produced only when a cached number type exists; for a
                            // custom type the stored label is passed to getTypeLabel, and a custom
                            // type without a stored label makes the expression fall back to an empty string.
                            val numberLabel = if (numberType == null) ""
                            else cursor.getString(numberLabelCol)
                                .let { label ->
                                    if (numberType == ContactsContract.CommonDataKinds.Phone
                                            .TYPE_CUSTOM && (cursor.isNull(numberLabelCol) ||
                                        label == null || label.isEmpty())) null else label ?: ""
                                }?.let {
                                // For standard number types getTypeLabel returns the platform's
                                // localized label and ignores the passed text; only TYPE_CUSTOM
                                // returns the stored label.
                                ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                    resources, numberType!!, it
                                ).toString()
                            } ?: ""
                            val date = cursor.getLong(dateCol)
                            val duration = cursor.getLong(durationCol)
                            calls.add(
                                CallLogData.Call(
                                    type, name, number,
                                    numberLabel, date, duration
                                )
                            )
                        }
                    }

                    // The timestamp in the file name keeps each export in its own file instead of
                    // overwriting the previous one.
                    val file = File(
                        app.externalCacheDir,
                        "call_log_${System.currentTimeMillis()}.json"
                    )
                    // toUri on a File gives a file scheme URI pointing at the external cache
                    // directory.
                    val uri = file.toUri()
                    CallLogData.save(CallLogData(calls), uri)
                    uri
                })
                // Set only after the file is saved, so the activity finishes with a complete
                // export.
                loadState.value = LoadState.COMPLETE
            }
        }
    }

    /**
     * Launches the picker without input and returns the exported file URI. The result code is not
     * checked, so any result without a data intent, such as backing out, gives null.
     */
    class CallLogPickerContract : ActivityResultContract<Void?, Uri?>() {
        override fun createIntent(context: Context, input: Void?) =
            Intent(context, CallLogPickerActivity::class.java)

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            return intent?.data
        }
    }

    /**
     * Selects which panel updateViewState shows.
     */
    enum class ViewState {
        ACCESS_VIEW,
        PERMISSION_VIEW,
        COUNTS_FETCH,
        CONTENT_VIEW
    }

    /**
     * IDLE before any export, PROCESSING while it runs, COMPLETE once result is set and the file
     * is saved.
     */
    enum class LoadState {
        IDLE,
        PROCESSING,
        COMPLETE
    }

    /**
     * Per-type counts for the four fixed windows; the constructor order must match the ranges list
     * in loadCounts.
     */
    class RangeCounts(
        private val today: CallTypeCounts,
        private val yesterday: CallTypeCounts,
        private val past7Days: CallTypeCounts,
        private val past30Days: CallTypeCounts
    ) {
        /**
         * Returns four sums in the order today, yesterday, past 7, past 30, the indices
         * updateCounts reads.
         */
        fun countsFor(
            includeIncoming: Boolean,
            includeOutgoing: Boolean,
            includeMissed: Boolean
        ) = arrayOf(
            today.sumSelected(includeIncoming, includeOutgoing, includeMissed),
            yesterday.sumSelected(includeIncoming, includeOutgoing, includeMissed),
            past7Days.sumSelected(includeIncoming, includeOutgoing, includeMissed),
            past30Days.sumSelected(includeIncoming, includeOutgoing, includeMissed)
        )
    }

    /**
     * Raw tallies for one window; filtering by chip happens only when summing.
     */
    class CallTypeCounts(
        private val incoming: Int,
        private val outgoing: Int,
        private val missed: Int
    ) {
        /**
         * Adds the counts of checked types. Example: incoming 5, outgoing 0, missed 2 with
         * outgoing and missed checked gives 2.
         */
        fun sumSelected(
            includeIncoming: Boolean,
            includeOutgoing: Boolean,
            includeMissed: Boolean
        ) =
            (if (includeIncoming) incoming else 0) +
                (if (includeOutgoing) outgoing else 0) +
                (if (includeMissed) missed else 0)
    }

    /**
     * Keys for the chip states and the custom range in the shared app preferences.
     */
    companion object {
        const val PREF_INCOMING = "call_log_picker_incoming"
        const val PREF_OUTGOING = "call_log_picker_outgoing"
        const val PREF_MISSED = "call_log_picker_missed"
        /**
         * The start and end hold the picker's raw millisecond values; 0, the read default, means
         * no range was saved.
         */
        const val PREF_START = "call_log_picker_custom_start"
        const val PREF_END = "call_log_picker_custom_end"
    }
}

/*
 * Lets the user pick a date range and print either calendar events or the call log, as chosen by
 * the "type" argument. onCreateView caches the activity and sets the default range. It also wires
 * a range dialog, two date pickers that edit fromTime and toTime, and a print button that checks
 * the range and exports it through the picker view models. When the export completes,
 * onRangeExported opens the matching preview with the file or shows a nothing-to-print toast.
 * onActivityCreated, which relies on fields set in onCreateView, either replaces the fragment when
 * calls are restricted or requests the read permission.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.widget.OptionView;
import com.hammermill.premium.R;

import java.util.Date;
import java.util.List;

import android.net.Uri;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.conversations.CalendarData;
import app.conversations.CallLogData;
import com.torrofen.printhand.CalendarPickerActivity;
import com.torrofen.printhand.CallLogPickerActivity;

import logging.ErrorLogger;
import util.PermissionHelper;

public class FragmentDetailsCalendar extends FragmentDetails {

    /**
     * Cached in onCreateView; the click handlers and onActivityCreated use it, and the print path
     * casts it to HostActivity.
     */
    Activity activity;
    View rootView;

    OptionView rangeOption, fromOption, toOption;

    String[] rangeLabels;

    /**
     * Selected range: 0–4 for the calendar and 10–14 for the call log, so each set has its own
     * cases in applyRange. 4 and 14 are the custom range; subtracting 10 from a call-log value
     * gives its position in rangeLabels and the choice dialog.
     */
    int rangeIndex;

    /**
     * todayStart and todayEnd are today at 00:00:00 and 23:59:59. fromTime and toTime are the
     * printed bounds: applyRange replaces them, and the date listeners edit them in place.
     */
    Time todayStart, todayEnd, fromTime, toTime;

    boolean isCalendar, isCallLog;


    /**
     * Only the date fields change, so fromTime keeps the 00:00:00 it copied from todayStart. Time
     * and DatePicker both count months from 0, so month passes across unchanged.
     */
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int month, int day) {
            fromTime.year = year;
            fromTime.month = month;
            fromTime.monthDay = day;
            updateOptionViews();
        }
    };

    /**
     * Likewise keeps toTime's 23:59:59, so the chosen end day is included in full.
     */
    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int month, int day) {
            toTime.year = year;
            toTime.month = month;
            toTime.monthDay = day;
            updateOptionViews();
        }
    };

    /**
     * Recomputed each time the view is created, so "today" follows the current clock; applyRange
     * copies these values and must run after this.
     */
    private void initTodayRange() {
        // Setup today range
        todayStart = new Time();
        todayStart.set(new Date().getTime());
        todayStart.minute = 0;
        todayStart.hour = 0;
        todayStart.second = 0;
        todayEnd = new Time(todayStart);
        todayEnd.hour = 23;
        todayEnd.minute = 59;
        todayEnd.second = 59;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        activity = getActivity();

        // Factories create this fragment only for calendar or call_log. With any other type both
        // flags are false, the call-log ranges are used, and exportRange does nothing.
        isCalendar = "calendar".equals(getType2());
        isCallLog = "call_log".equals(getType2());

        rootView = inflater.inflate(R.layout.fragment_details_calendar, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        rangeIndex = isCalendar ? 2 : 12;// Default range: the coming week for the calendar, the past week for the call log
        rangeLabels = getResources().getStringArray(isCalendar ? R.array.calendar_ranges : R.array.call_log_ranges);

        rangeOption = (OptionView)rootView.findViewById(R.id.option_range);
        rangeOption.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.date_range);
                // The checked position is rangeIndex for the calendar and rangeIndex minus 10 for
                // the call log; the chosen item maps back the same way, so call-log item 2 becomes
                // 12.
                builder.setSingleChoiceItems(rangeLabels, isCalendar ? rangeIndex : rangeIndex - 10, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item){
                        dialog.dismiss();

                        rangeIndex = isCalendar ? item : item + 10;

                        applyRange();
                        updateOptionViews();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        fromOption = (OptionView)rootView.findViewById(R.id.option_from);
        fromOption.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Dialog datePickerDialog = new DatePickerDialog(activity, fromDateListener, fromTime.year, fromTime.month, fromTime.monthDay);

                datePickerDialog.show();
            }
        });

        toOption = (OptionView)rootView.findViewById(R.id.option_to);
        toOption.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Dialog datePickerDialog = new DatePickerDialog(activity, toDateListener, toTime.year, toTime.month, toTime.monthDay);

                datePickerDialog.show();
            }
        });

        // This order matters: applyRange copies todayStart and todayEnd, and updateOptionViews
        // formats fromTime and toTime, which stay null until applyRange runs.
        initTodayRange();
        applyRange();
        updateOptionViews();

        View buttonPrint = rootView.findViewById(R.id.button_print);

        buttonPrint.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    ((HostActivity) activity).showProgress(getResources().getString(R.string.processing));
                    // If the end time is earlier than the start time, printing stops here with a
                    // toast and the progress is hidden before any export.
                    if (toTime.before(fromTime)) {
                        Toast.makeText(activity, R.string.incorrect_date_range, Toast.LENGTH_LONG).show();

                        ((HostActivity) activity).hideProgress();
                        return;
                    }

                    ((HostActivity) activity).showProgress(getResources().getString(R.string.processing));
                    Intent intentDetails = new Intent();
                    if (isCalendar) {
                        intentDetails.setClass(activity, ActivityPreviewCalendar.class);
                    } else if (isCallLog) {
                        intentDetails.setClass(activity, ActivityPreviewCallLog.class);
                    }
                    // The range is exported the way the calendar and call log pickers do it; the
                    // preview opens in onRangeExported, and only when there was anything to print.
                    exportRange(intentDetails, fromTime.toMillis(false), toTime.toMillis(false));

                } catch (Exception exeption) {
                    ErrorLogger.log(exeption);
                }
            }
        });

        return rootView;
    }

    /**
     * Writes the calendar events (of all calendars) or the calls (of every type) of the range to a
     * file through the pickers' view models (CalendarViewModel.exportEvents,
     * CallLogViewModel.exportCallLog), then hands the file's Uri to onRangeExported.
     */
    private void exportRange(final Intent intentDetails, final long from, final long to) {
        if (isCalendar) {
            // ViewModelProvider(this) scopes the model to this fragment, so repeated prints reuse
            // one model along with the state from earlier exports.
            final CalendarPickerActivity.CalendarViewModel model = new ViewModelProvider(this).get(CalendarPickerActivity.CalendarViewModel.class);
            model.getCalendars().observe(getViewLifecycleOwner(), new Observer<List<CalendarPickerActivity.CalendarItem>>() {
                @Override
                public void onChanged(List<CalendarPickerActivity.CalendarItem> calendars) {
                    // A null value is skipped until the calendar list is loaded; removing the
                    // observer then lets only the first list start an export.
                    if (calendars == null) {
                        return;
                    }
                    model.getCalendars().removeObserver(this);
                    // A finished earlier export must not answer for this one.
                    model.getOperationStateLiveEvent().setValue(CalendarPickerActivity.LoadState.IDLE);
                    // LiveData delivers the current value to a new observer at once, which is why
                    // the reset to IDLE has to come before this observe call.
                    model.getOperationStateLiveEvent().observe(getViewLifecycleOwner(), new Observer<CalendarPickerActivity.LoadState>() {
                        @Override
                        public void onChanged(CalendarPickerActivity.LoadState state) {
                            if (state != CalendarPickerActivity.LoadState.COMPLETE) {
                                return;
                            }
                            model.getOperationStateLiveEvent().removeObserver(this);
                            // Nothing is printed when there is no result or Uri, or when
                            // READER.read finds no days in the exported file.
                            Uri data = model.getResult() != null ? model.getResult().getData() : null;
                            boolean printFileExist = data != null
                                    && !((CalendarData) CalendarData.READER.read(data)).getDays().isEmpty();
                            onRangeExported(intentDetails, data, printFileExist);
                        }
                    });
                    model.exportEvents(from, to, calendars);
                }
            });
            // Lists the device's calendars (no counts: no custom range is given).
            model.loadCalendarsAndCounts(0, 0);
        } else if (isCallLog) {
            final CallLogPickerActivity.CallLogViewModel model = new ViewModelProvider(this).get(CallLogPickerActivity.CallLogViewModel.class);
            // Same reset-then-observe order as the calendar branch, so a COMPLETE state left by an
            // earlier export does not fire this observer immediately.
            model.getLoadState().setValue(CallLogPickerActivity.LoadState.IDLE);
            model.getLoadState().observe(getViewLifecycleOwner(), new Observer<CallLogPickerActivity.LoadState>() {
                @Override
                public void onChanged(CallLogPickerActivity.LoadState state) {
                    if (state != CallLogPickerActivity.LoadState.COMPLETE) {
                        return;
                    }
                    model.getLoadState().removeObserver(this);
                    Uri data = model.getResult() != null ? model.getResult().getData() : null;
                    boolean printFileExist = data != null
                            && !((CallLogData) CallLogData.READER.read(data)).getCalls().isEmpty();
                    onRangeExported(intentDetails, data, printFileExist);
                }
            });
            model.exportCallLog(from, to, true, true, true);
        }
    }

    /**
     * Called from the LiveData observers on the main thread; the progress shown by the print
     * button is hidden in both outcomes.
     */
    private void onRangeExported(Intent intentDetails, Uri data, boolean printFileExist) {
        try {
                    ((HostActivity) activity).hideProgress();
                    if (printFileExist) {
                        // The built previews read the exported file from the intent data, and
                        // their source from "source" (as PrintPreviewActivity.createLaunchIntent
                        // puts it).
                        intentDetails.setData(data);
                        intentDetails.putExtra("source", getType2());
                        intentDetails.putExtra("type", getType2());
                        // start and end carry the range bounds in milliseconds, taken from
                        // fromTime and toTime as they are when the export completes.
                        intentDetails.putExtra("start", fromTime.toMillis(false));
                        intentDetails.putExtra("end", toTime.toMillis(false));

                        startActivityForResult(intentDetails, 10);
                    } else {
                        ((HostActivity) activity).hideProgress();
                        Toast.makeText(getActivity(), isCalendar ? R.string.nothing_to_print__calendar_is_empty : R.string.nothing_to_print__call_log_is_empty,
                                       Toast.LENGTH_LONG).show();
                    }

        } catch (Exception exeption) {
            ErrorLogger.log(exeption);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 34556) {
            // 34556 is the request code used in onActivityCreated. If the permission is still
            // missing after the system dialog, the permission-required screen replaces this one,
            // with a message for the call log or the calendar.
            if (!PermissionHelper.hasPermissions(requireContext(), permissions)) {
                showPermissionRequest(permissions, isCallLog ? R.string.phone_access_required_to_print_call_log : R.string.calendar_access_required_to_print_calendar);
            }
        }
    }

    /**
     * Sets fromTime and toTime from todayStart and todayEnd. 10 is today, 11 yesterday, 12 the
     * last 7 days and 13 the last 30 days, each ending today. 0 is today, 1 tomorrow, 2 the next 7
     * days and 3 the next 30 days, each starting today. 4, 14 and any other value leave both
     * bounds unchanged, so a custom range starts from the previous selection.
     */
    void applyRange() {

        switch (rangeIndex) {
            case 10:
                fromTime = new Time(todayStart);
                toTime = new Time(todayEnd);
                break;
            case 11:
                fromTime = new Time(todayStart);
                fromTime.monthDay--;
                // normalize(false) moves an out-of-range monthDay into the neighbouring month: on
                // the 1st, monthDay 0 becomes the last day of the previous month.
                fromTime.normalize(false);
                toTime = new Time(todayEnd);
                toTime.monthDay--;
                toTime.normalize(false);
                return;
            case 12:
                fromTime = new Time(todayStart);
                fromTime.monthDay -= 6;
                // On day 3, monthDay 3 - 6 = -3 is normalized into a date in the previous month,
                // giving seven days inclusive up to todayEnd.
                fromTime.normalize(false);
                toTime = new Time(todayEnd);
                break;
            case 13:
                fromTime = new Time(todayStart);
                fromTime.monthDay -= 29;
                fromTime.normalize(false);
                toTime = new Time(todayEnd);
                break;
        }

        switch (rangeIndex) {
            case 0:
                fromTime = new Time(todayStart);
                toTime = new Time(todayEnd);
                break;
            case 1:
                fromTime = new Time(todayStart);
                fromTime.monthDay++;
                fromTime.normalize(false);
                toTime = new Time(todayEnd);
                toTime.monthDay++;
                toTime.normalize(false);
                break;
            case 2:
                fromTime = new Time(todayStart);
                toTime = new Time(todayEnd);
                toTime.monthDay += 6;
                toTime.normalize(false);
                break;
            case 3:
                fromTime = new Time(todayStart);
                toTime = new Time(todayEnd);
                toTime.monthDay += 29;
                toTime.normalize(false);
                break;
        }
    }

    protected void updateOptionViews() {

        // Call-log indexes are shifted back by 10 to index rangeLabels; for example, 12 shows
        // label 2.
        rangeOption.setValue(rangeLabels[isCalendar ? rangeIndex : rangeIndex - 10]);

        // The from and to pickers can be used only for the custom range (4 or 14), but their dates
        // are shown for every range.
        boolean enabled = (rangeIndex == 4 || rangeIndex == 14);

        fromOption.setValue(fromTime.format("%x"));
        fromOption.setEnabled(enabled);
        toOption.setValue(toTime.format("%x"));
        toOption.setEnabled(enabled);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // isCallLog and activity were set in onCreateView, which runs before this. super has
        // already set the host's context type, which is DEFAULT for both calendar and call_log.
        if (isCallLog && ((App) requireActivity().getApplication()).getAppConfig().isSmsAndCallsRestricted()) {
            // When the app configuration restricts calls, the fragment replaces itself with
            // FragmentDetailsSmsAndCallsRestricted in the host's details container, committing
            // only while it is attached.
            if (isAdded()) {
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                transaction.replace((activity instanceof ActivityDetails) || (activity instanceof ActivityPrinterDetails) ?
                                                                                             R.id.details_content : R.id.details,
                        new FragmentDetailsSmsAndCallsRestricted());
                transaction.commit();
            }

        } else {
            final String permission = isCallLog ? Manifest.permission.READ_CALL_LOG : Manifest.permission.READ_CALENDAR;
            Context context = requireContext();
            String[] permissions = {permission};
            // Permission is requested only when it is missing; the answer arrives in
            // onRequestPermissionsResult under the same request code.
            if (!PermissionHelper.hasPermissions(context, permissions)) {
                requestPermissions(permissions, 34556);
            }
        }
    }
}

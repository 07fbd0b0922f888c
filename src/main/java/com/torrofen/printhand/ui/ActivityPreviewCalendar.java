/*
 * Previews a calendar for printing. onCreate shows a progress indicator keyed by a random UUID and
 * runs loadCalendar on the worker, which reads CalendarData from the intent's data URI and posts
 * postResult to the main thread. postResult titles the document with the total event count, builds
 * a CalendarSection, sets its margin from the app's margin preference and hands it to setPrintJob.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torrofen.printhand.App;

import java.util.UUID;

import com.hammermill.premium.R;

import print.layout.CalendarSection;
import print.layout.PageLayout;

public class ActivityPreviewCalendar extends PrintPreviewActivity {

    private void postResult(String printerName, app.conversations.CalendarData calendarData) {
        hideProgress(printerName);
        // Sums events over every day, e.g. days holding 3 and 1 events give "4" in the title; no
        // days give "0".
        int count = 0;
        for (app.conversations.CalendarData.Day entry : calendarData.getDays()) {
            count += entry.getEvents().size();
        }
        documentName = String.format(
                getResources().getString(R.string.calendar_title_format),
                count + ""
        );
        PageLayout calendarSection = new CalendarSection(
                this.getApplication(),
                calendarData,
                getSource()
        );
        // "0" shares its branch with default, so any unrecognised margin code also becomes
        // margin_zero.
        switch (((App)getApplication()).getPrintHand().getMargin()) {
            case "0":
            default:
                calendarSection.getMarginSetting().setValue("margin_zero");
                break;
            case "1_2":
                calendarSection.getMarginSetting().setValue("margin_half");
                break;
            case "1_3":
                calendarSection.getMarginSetting().setValue("margin_third");
                break;
            case "1_4":
                calendarSection.getMarginSetting().setValue("margin_quarter");
                break;
        }
        setPrintJob(calendarSection);
    }

    private void loadCalendar(String printerName) {
        // Runs on the worker thread, so reading the URI stays off the UI thread; only the result
        // is posted back.
        final app.conversations.CalendarData calendarData = (app.conversations.CalendarData) app.conversations.CalendarData.READER.read(getIntent().getData());
        mainHandler.post(() -> postResult(printerName, calendarData));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iconRes = R.drawable.ic_calendar;
        String printerName = UUID.randomUUID().toString();
        showProgress(printerName, getString(R.string.loading));
        worker.execute(() -> loadCalendar(printerName));
    }

    public static void start(Context context, String printerName, Uri intent) {
        // The URI argument becomes the intent data that loadCalendar later reads.
        Intent start = createLaunchIntent(context, ActivityPreviewCalendar.class, printerName);
        start.setData(intent);
        context.startActivity(start);
    }
}

/*
 * Previews a call log for printing. onCreate shows a progress indicator and runs loadCallLog on
 * the worker, which reads CallLogData from the intent's data URI and posts postResult to the main
 * thread. postResult titles the document with the number of calls, builds a CallLogSection,
 * applies the margin preference and hands it to setPrintJob.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torrofen.printhand.App;

import java.util.UUID;

import com.hammermill.premium.R;

import print.layout.CallLogSection;
import print.layout.PageLayout;

public class ActivityPreviewCallLog extends PrintPreviewActivity {

    private void postResult(String printerName, app.conversations.CallLogData callLogData) {
        hideProgress(printerName);
        // The count is the number of calls, converted to a string before formatting.
        documentName = String.format(
                getResources().getString(R.string.call_log_title_format),
                callLogData.getCalls().size() + ""
        );
        PageLayout callLogSection = new CallLogSection(
                this.getApplication(),
                callLogData,
                getSource()
        );
        // Unknown margin codes fall through with "0" to margin_zero.
        switch (((App) getApplication()).getPrintHand().getMargin()) {
            case "0":
            default:
                callLogSection.getMarginSetting().setValue("margin_zero");
                break;
            case "1_2":
                callLogSection.getMarginSetting().setValue("margin_half");
                break;
            case "1_3":
                callLogSection.getMarginSetting().setValue("margin_third");
                break;
            case "1_4":
                callLogSection.getMarginSetting().setValue("margin_quarter");
                break;
        }
        setPrintJob(callLogSection);
    }

    private void loadCallLog(String printerName) {
        // Runs on the worker thread; postResult, including hideProgress, runs on the main thread
        // with the same printerName key.
        final app.conversations.CallLogData callLogData = (app.conversations.CallLogData) app.conversations.CallLogData.READER.read(getIntent().getData());
        mainHandler.post(() -> postResult(printerName, callLogData));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iconRes = R.drawable.ic_call_log;
        String printerName = UUID.randomUUID().toString();
        showProgress(printerName, getString(R.string.loading));
        worker.execute(() -> loadCallLog(printerName));
    }

    public static void start(Context context, String printerName, Uri intent) {
        // The launching intent carries the call-log URI as its data.
        Intent start = createLaunchIntent(context, ActivityPreviewCallLog.class, printerName);
        start.setData(intent);
        context.startActivity(start);
    }
}

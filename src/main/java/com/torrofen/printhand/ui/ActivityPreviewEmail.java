/*
 * Previews email messages for printing. onCreate shows a progress indicator and runs loadEmail on
 * the worker, which loads a MessageList from the intent's data URI and posts postResult to the
 * main thread. postResult builds a sender line from every message, names the document after the
 * first message, and hands an EmailPrintDocument to setPrintJob; no margin preference is applied
 * here.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.hammermill.premium.R;

import print.layout.EmailPrintDocument;

public class ActivityPreviewEmail extends PrintPreviewActivity {

    private void postResult(String printerName, app.conversations.MessageList messageList) {
        hideProgress(printerName);
        // A HashSet drops repeated senders, so each appears once but in no fixed order.
        Set<String> strings = new HashSet<>();
        for (app.conversations.MessageList.Message message : messageList.getMessages()) {
            List<app.conversations.MessageList.EmailAddress> senders = message.getFrom();
            for (app.conversations.MessageList.EmailAddress sender : senders) {
                // An empty name gives the bare address; otherwise "name <address>".
                strings.add(sender.getName().isEmpty() ? sender.getEmail() : sender.getName()+" <"+sender.getEmail()+">");
            }
        }
        String subject = TextUtils.join(", ", strings);
        // With no messages, documentName and titleText keep their inherited values and the sender
        // line goes unused.
        if (!messageList.getMessages().isEmpty()) {
            documentName = messageList.getMessages().get(0).getSubject();
            // The title joins the senders with the first message's date and time including the
            // year.
            titleText = subject + ", " + DateUtils.formatDateTime(this, messageList.getMessages().get(0).getDate(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
        }
        setPrintJob(new EmailPrintDocument(
                this.getApplication(),
                messageList,
                getSource()
        ));
    }

    private void loadEmail(String printerName) {
        // Loading runs on the worker thread; the result is posted to the main thread.
        final app.conversations.MessageList messageList = (app.conversations.MessageList) app.conversations.MessageList.Companion.load(getIntent().getData());
        mainHandler.post(() -> postResult(printerName, messageList));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iconRes = R.drawable.ic_email;
        String printerName = UUID.randomUUID().toString();
        showProgress(printerName, getString(R.string.loading));
        worker.execute(() -> loadEmail(printerName));
    }

    public static void start(Context context, String printerName, Uri intent) {
        Intent start = createLaunchIntent(context, ActivityPreviewEmail.class, printerName);
        start.setData(intent);
        context.startActivity(start);
    }

}

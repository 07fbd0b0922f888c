package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import app.conversations.SenderMessageList;
import com.hammermill.premium.R;
import print.layout.GmailPrintDocument;

/**
 * Preview screen for mail content passed as the intent data. Parsing runs on the worker, and the
 * document is built on the main thread.
 */
public class ActivityPreviewGmail extends PrintPreviewActivity {

    private void showGmailMessage(String tag, SenderMessageList messages) {
        hideProgress(tag);

        // title format: [sender 1 <email>], [sender 2 <email>], [date]
        Set<String> senders = new HashSet<>();
        for (SenderMessageList.Message message : messages.getMessages()) {
            senders.add(message.getFrom().getName().isEmpty()
                    ? message.getFrom().getAddress()
                    : (message.getFrom().getName() + " <" + message.getFrom().getAddress() + ">"));
        }
        String strSenders = TextUtils.join(", ", senders);

        // An empty list still gets a print job, but documentName and titleText keep their earlier
        // values.
        if (!messages.getMessages().isEmpty()) {
            documentName = messages.getMessages().get(0).getSubject();
            titleText = strSenders + ", " + DateUtils.formatDateTime(this, messages.getMessages().get(0).getDate(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
        }

        setPrintJob(new GmailPrintDocument(getApplication(), messages, getSource()));
    }

    private void loadGmailMessage(String tag) {
        SenderMessageList messages = SenderMessageList.Companion.parse(getIntent().getData());
        mainHandler.post(() -> showGmailMessage(tag, messages));
    }

    public static void launch(Context context, String tag, Uri uri) {
        Intent intent = createLaunchIntent(context, ActivityPreviewGmail.class, tag);
        context.startActivity(intent.setData(uri));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iconRes = R.drawable.icon_gmail;

        String tag = UUID.randomUUID().toString();
        showProgress(tag, getString(R.string.loading));
        worker.execute(() -> loadGmailMessage(tag));
    }
}

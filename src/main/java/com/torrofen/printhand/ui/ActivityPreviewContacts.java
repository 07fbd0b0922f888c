/*
 * Previews a contact list for printing. onCreate shows a progress indicator and runs loadContacts
 * on the worker, which loads a ContactList from the intent's data URI and posts postResult to the
 * main thread. postResult titles the document with the contact count, builds a ContactsCanvas,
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

import print.layout.ContactsCanvas;
import print.layout.PageLayout;

public class ActivityPreviewContacts extends PrintPreviewActivity {

    private void postResult(String printerName, app.conversations.ContactList contactList) {
        hideProgress(printerName);
        // Unlike the calendar and call-log previews, the count is passed as an int, so the format
        // string must accept a number.
        documentName = String.format(getResources().getString(R.string.contacts_title_format), contactList.getContacts().size());
        PageLayout contactsCanvas = new ContactsCanvas(
                this.getApplication(),
                contactList,
                getSource()
        );
        // "0" and any unknown code select margin_zero.
        switch (((App)getApplication()).getPrintHand().getMargin()) {
            case "0":
            default:
                contactsCanvas.getMarginSetting().setValue("margin_zero");
                break;
            case "1_2":
                contactsCanvas.getMarginSetting().setValue("margin_half");
                break;
            case "1_3":
                contactsCanvas.getMarginSetting().setValue("margin_third");
                break;
            case "1_4":
                contactsCanvas.getMarginSetting().setValue("margin_quarter");
                break;
        }
        setPrintJob(contactsCanvas);
    }

    private void loadContacts(String printerName) {
        // Loaded on the worker thread; the UI changes happen only after the post to the main
        // handler.
        final app.conversations.ContactList contactList = (app.conversations.ContactList) app.conversations.ContactList.Companion.load(getIntent().getData());
        mainHandler.post(() -> postResult(printerName, contactList));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iconRes = R.drawable.ic_contacts;
        String printerName = UUID.randomUUID().toString();
        showProgress(printerName, getString(R.string.loading));
        worker.execute(() -> loadContacts(printerName));
    }

    public static void start(Context context, String printerName, Uri intent) {
        // The contacts URI rides as intent data for loadContacts.
        Intent start = createLaunchIntent(context, ActivityPreviewContacts.class, printerName);
        start.setData(intent);
        context.startActivity(start);
    }
}

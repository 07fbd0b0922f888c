/*
 * Shows one Evernote item: on first creation it adds a browse fragment, built from the type,
 * evernote_name and evernote_content extras, to the shared conversation layout, and it always
 * titles the screen with the evernote entry.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.os.Bundle;

import com.hammermill.premium.R;

import util.DateFormatter;

public class ActivityEvernoteBrowse extends HostActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_conversation);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            getSupportFragmentManager().beginTransaction().add(R.id.conversation_holder, FragmentEvernoteBrowse.newInstance(intent.getStringExtra("type"), intent.getStringExtra("evernote_name"), intent.getStringExtra("evernote_content"))).commit();
        }
        getTitleBar().setTitle(getResources().getString(DateFormatter.titles.get("evernote").intValue()));
    }
}

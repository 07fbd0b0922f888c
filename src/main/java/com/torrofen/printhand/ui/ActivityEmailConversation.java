/*
 * Hosts a single conversation fragment, either Gmail or generic email depending on the type extra,
 * passing title, from and date plus all intent extras, and titles the screen from that type.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.hammermill.premium.R;

import util.DateFormatter;

public class ActivityEmailConversation extends HostActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_conversation);
        // On recreation the fragment manager restores the fragment, so no new one is added and the
        // title falls back to the emails key.
        String str = "emails";
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            str = intent.getStringExtra("type");
            if ("gmail".equals(str)) {
                Fragment fragmentGmailConversation = FragmentGmailConversation.newInstance(intent.getStringExtra("title"), intent.getStringExtra("from"), intent.getStringExtra("date"));
                // Arguments are set before the transaction commits, because fragment arguments
                // cannot be changed once the fragment's state is saved.
                fragmentGmailConversation.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.conversation_holder, fragmentGmailConversation).commit();
            } else {
                Fragment fragmentEmailConversation = FragmentEmailConversation.newInstance(intent.getStringExtra("title"), intent.getStringExtra("from"), intent.getStringExtra("date"));
                fragmentEmailConversation.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.conversation_holder, fragmentEmailConversation).commit();
            }
        }
        getTitleBar().setTitle(getResources().getString(DateFormatter.titles.get(str).intValue()));
    }
}

package com.torrofen.printhand.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.torrofen.printhand.App;
import com.torrofen.printhand.PrintCapabilities;

import java.util.UUID;

import com.hammermill.premium.R;

import app.conversations.ConversationList;

import print.layout.ConversationsSection;
import print.layout.PageLayout;

public class ActivityPreviewMessages extends PrintPreviewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iconRes = R.drawable.print_layout_conversation;

        String key = UUID.randomUUID().toString();
        showProgress(key, getString(R.string.loading));
        worker.execute(() -> loadMessages(key));
    }

    private void loadMessages(String key) {
        ConversationList conversationList = (ConversationList) ConversationList.serializer.deserialize(getIntent().getData());
        mainHandler.post(() -> showMessagesPreview(key, conversationList));
    }

    private void showMessagesPreview(String key, ConversationList messages) {
        hideProgress(key);

        documentName = String.format(getResources().getString(R.string.messages_print_preview_title), messages.getConversations().size());
        PageLayout conversationsSection = new ConversationsSection(getApplication(), messages, getSource());

        PrintCapabilities capabilities = ((App)getApplication()).getPrintHand();

        // margin
        switch (capabilities.getMargin()) {
            case "1_4":
                conversationsSection.getMarginOption().select("margin_quarter");
                break;

            case "1_3":
                conversationsSection.getMarginOption().select("margin_third");
                break;

            case "1_2":
                conversationsSection.getMarginOption().select("margin_half");
                break;

            case "0":
                conversationsSection.getMarginOption().select("margin_zero");
                break;

            default:
                conversationsSection.getMarginOption().select("margin_zero");
                break;
        }

        setPrintJob(conversationsSection);
    }

    public static void start(Context context, String printJobName, Uri filesUri) {
        context.startActivity(createLaunchIntent(context, ActivityPreviewMessages.class, printJobName)
                .setData(filesUri));
    }
}

/*
 * Hands a fetched batch to the message adapter on the handler's thread, along with the message
 * count known before the load.
 */
package com.torrofen.printhand.ui;

import mailclient.Message2;

class UpdateConversationListRunnable implements Runnable {

    final ConversationLoaderThread loader;
    final Message2[] messages;

    UpdateConversationListRunnable(ConversationLoaderThread loader, Message2[] messages) {
        this.loader = loader;
        this.messages = messages;
    }

    @Override
    public void run() {
        loader.emails.messageAdapter.setMessages(messages, loader.knownCount);
    }
}

/*
 * Deletes the opened message from the session, keyed by its from and message entries, then sets
 * lastRefresh 10001 ms back and rechecks messages without refresh or notification.
 */
package com.norsarix.securesend.ui;

import com.norsarix.securesend.SecureSend;

import java.util.LinkedHashMap;

final class IncomingMessageTask implements Runnable {
    private LinkedHashMap openedMessage;
    private MainFrame window;

    IncomingMessageTask(MainFrame w, LinkedHashMap m) {
        window = w;
        openedMessage = m;
    }

    @Override
    public final void run() {
        SecureSend.getSession().deleteMessage(MainFrame.session,(String)openedMessage.get("from"),(String)openedMessage.get("message"));
        MainFrame.lastRefresh = System.currentTimeMillis() - 10001L;
        window.checkForIncomingMessages(false,false);
    }
}

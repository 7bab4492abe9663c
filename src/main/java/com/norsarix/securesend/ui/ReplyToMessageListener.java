package com.norsarix.securesend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button press to replyToMessage; the event is ignored.
 */
final class ReplyToMessageListener implements ActionListener {
    private MainFrame window;

    ReplyToMessageListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        window.replyToMessage();
    }
}

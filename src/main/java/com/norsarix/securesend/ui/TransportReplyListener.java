package com.norsarix.securesend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button press to transportReply; the event is ignored.
 */
final class TransportReplyListener implements ActionListener {
    private MainFrame window;

    TransportReplyListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        window.transportReply();
    }
}

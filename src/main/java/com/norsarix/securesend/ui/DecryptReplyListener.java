package com.norsarix.securesend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button press to decryptReplyHandler; the event is ignored.
 */
final class DecryptReplyListener implements ActionListener {
    private MainFrame window;

    DecryptReplyListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        window.decryptReplyHandler();
    }
}

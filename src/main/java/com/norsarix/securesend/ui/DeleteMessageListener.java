package com.norsarix.securesend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button press to deleteMessage; the event is ignored.
 */
final class DeleteMessageListener implements ActionListener {
    private MainFrame window;

    DeleteMessageListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        window.deleteMessage();
    }
}

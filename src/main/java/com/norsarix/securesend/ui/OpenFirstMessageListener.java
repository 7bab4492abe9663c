package com.norsarix.securesend.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button press to openFirstMessage; the event is ignored.
 */
final class OpenFirstMessageListener implements ActionListener {
    private MainFrame window;

    OpenFirstMessageListener(MainFrame w) {
        window = w;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        window.openFirstMessage();
    }
}
